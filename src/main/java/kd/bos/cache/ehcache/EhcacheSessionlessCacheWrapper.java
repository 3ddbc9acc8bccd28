/*
 * Adapts an Ehcache Cache to LocalMemoryCache for one region and type. Values are wrapped by a
 * ValueHolder on write and unwrapped on read. remove, removeMapFields and clear also send a
 * cluster sync notice. Calls that manage other types are forwarded to the owning
 * EhcacheSessionlessCache. Reads and writes do nothing, or return null or an empty result, while
 * no Cache is set.
 */
package kd.bos.cache.ehcache;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.EhcacheStoreType;
import kd.bos.cache.LocalCacheMonitorInfo;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ehcache.valueholder.NormalValueHolder;
import kd.bos.cache.ehcache.valueholder.ValueHolder;
import kd.bos.cache.ehcache.valueholder.ValueHolderFactory;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.ehcache.Cache;
import org.ehcache.core.Ehcache;
import org.ehcache.sizeof.SizeOf;
import org.ehcache.sizeof.impl.UnsafeSizeOf;

/**
 * Ehcache本地缓存的包装，变更操作会通知集群同步
 */
public class EhcacheSessionlessCacheWrapper implements LocalSessionCacheRegionManger {
	/**
	 * 本地缓存日志接口类，用于打印本地缓存日志 <br>
	 */
	private static Log log = LogFactory.getLog(EhcacheSessionlessCacheWrapper.class);

	protected Cache<String, Object> cache;
	private final EhcacheSessionlessCache ehcache;

	private String region;
	private String type;
	
	private EhcacheStoreType storeType = EhcacheStoreType.Heap;

	void setStoreType(EhcacheStoreType storeType) {
		this.storeType = storeType;
	}

	
	/**
	 * 根据存储类型选择holder
	 */
	private ValueHolder getValueHolder() {
		// storeType is tested as a bit flag: any code that includes the OffHeap bit uses a
		// NormalValueHolder, and others use the holder the factory supplies. The holder is chosen
		// per call, so reading a key depends on storeType both when it was written and when it is
		// read.
		if((storeType.getCode() & EhcacheStoreType.OffHeap.getCode()) == EhcacheStoreType.OffHeap.getCode()) {
			return new NormalValueHolder();
		} else {
			return ValueHolderFactory.get();
		}
	}
	 

	protected EhcacheSessionlessCacheWrapper(String region,
			String type,
			Cache<String, Object> cache,
			EhcacheSessionlessCache ehcache) {
		super();
		this.region = region;
		this.type = type;
		this.cache = cache;
		this.ehcache = ehcache;
	}

	protected void setCache(Cache<String, Object> cache) {
		this.cache = cache;
	}

	@Override
	public void put(String key, Object value) {
		try (TraceSpan span = Tracer.create("LocalCache", "put")) {
			if (cache == null)
				return;
			span.addTag("key", key);
			// The key is tagged on the trace span, and the stored value is the holder's wrapped
			// form, not the raw object.
			this.cache.put(key, getValueHolder().holdValue(value));
		}

	}

	 

	@Override
	public Object get(String key) {
		if (cache == null)
			return null;
		return getValueHolder().originValue(this.cache.get(key));
	}

	
	/**
	 * Removes one key locally without a cluster notice; the public varargs remove loops over this.
	 */
	void remove(String key) {
		if (cache == null)
			return;
		cache.remove(key);
	}

	@Override
	public void remove(String... keys) {
		for(String key: keys) {
			remove(key);
		}
		// The notice is sent once, after every key has been removed locally. It is sent even when
		// no Cache is set, because only the single-key remove checks for null.
		EhcacheMemoryCacheClusterNotify.notifySync("remove", region, type, keys);
	}

 	

	@Override
	public void removeMapFields(String key, String... fields) {
		
		_removeMapFields(key,fields);
		
		EhcacheMemoryCacheClusterNotify.notifySync("removeMapFields", region, type, key, fields);
	}
	/**
	 * Local-only step that removeMapFields runs before it notifies the cluster. Values that are
	 * not a Map, and missing keys, are left untouched.
	 */
	void _removeMapFields(String key, String... fields){
		
		if (cache == null)
			return;
		Object o = getValueHolder().originValue(this.cache.get(key));
		if (o instanceof Map) {
			Map m=(Map) o;
			for(String field : fields) {
				m.remove(field);
			}
			// off-heap values are copies: store the changed map again
			if((storeType.getCode() & EhcacheStoreType.OffHeap.getCode()) == EhcacheStoreType.OffHeap.getCode()) {
				this.cache.put(key, getValueHolder().holdValue(m));
			}
		}
		
	}

	@Override
	public boolean contains(String key) {
		if (cache == null)
			return false;
		// A key can be present while its unwrapped value is null. Such an entry is removed here
		// without a cluster notice and reported as absent.
		boolean isContainsKey = this.cache.containsKey(key);
		if (isContainsKey) {
			Object o = get(key);
			if(o==null)
			{
				cache.remove(key);
				return false;
			}
			else
			{
				return true;
			}
		} else {
			return false;
		}

	}

	@Override
	public Map<String, Object> get(String... keys) {
		if (cache == null)
			return Collections.emptyMap();
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Every requested key gets an entry, with null for keys that are not cached.
		for (String key : keys)
			map.put(key, getValueHolder().originValue(this.cache.get(key)));
		return map;
	}



	
	@Override
	public void destory() {
		this.ehcache.destory();
	}



	@Override
	public LocalMemoryCache getOrCreateCache(String type) {
		return this.ehcache.getOrCreateCache(type);
	}

 
	@Override
	public LocalMemoryCache getCache(String type) {
		return this.ehcache.getCache(type);
	}


	@Override
	public void removeType(String type) {
		this.ehcache.removeType(type);
	}

	@Override
	public LocalMemoryCache getOrCreateCache(String type, CacheConfigInfo cacheConfig) {
		return this.ehcache.getOrCreateCache(type, cacheConfig);
	}

	@Override
	public LocalMemoryCache createOrReplaceCache(String type, CacheConfigInfo cacheConfig) {
		return this.ehcache.createOrReplaceCache(type, cacheConfig);
	}



	@Override
	public void clear() {
		if (cache != null)
			cache.clear();
		
		// clear notifies the cluster, while clearWithOutNotify below only empties the local Cache.
		EhcacheMemoryCacheClusterNotify.notifySync("clear", region, type);
	}
	public void clearWithOutNotify() {
		if (cache != null)
			cache.clear();
	}



	@Override
	public Map<String, EhcacheSessionlessCacheWrapper> getCaches() {
		return null;
	}

	SizeOf sizeof=new UnsafeSizeOf();
    
	
	/**
	 * 获取统计信息
	 * @param cmonitor
	 */
	public void setStatics(LocalCacheMonitorInfo cmonitor) {
		Ehcache<String,Object> ech=(Ehcache<String,Object>)cache;
		AtomicInteger counts= new AtomicInteger(0);
		AtomicLong keySize= new AtomicLong(0l);
		AtomicLong valueSize= new AtomicLong(0l);
		
		Set<String> keys=new HashSet<String>();
		 
		ech.forEach(k->{
			counts.incrementAndGet();
			// Deep sizes are measured only while Instance.isPausedServiceByMonitor() is true.
			// Otherwise each entry adds 1 to both totals, so 3 entries give keysize 3 and
			// valuesize 3.
			if(Instance.isPausedServiceByMonitor()) {
				try {
				keySize.addAndGet(sizeof.deepSizeOf(k.getKey()));
				valueSize.addAndGet(sizeof.deepSizeOf(k.getValue()));
				} catch(Exception e) {
					// A sizing failure for one entry is logged, and that entry adds nothing to the
					// sizes, although it is still counted.
					log.error(e);
				}
			} else {
				//仅计数，不计算实际大小
				keySize.addAndGet(1);
				valueSize.addAndGet(1);
			}
			keys.add(k.getKey());
		});
		
		log.info("Ehcache region:{},type:{},count:{},valuesize:{}.",region,type,counts.get(),valueSize.get());
		
		cmonitor.setCounts(counts.get());
		cmonitor.setKeysize(keySize.get());
		cmonitor.setValuesize(valueSize.get());
	}
}
