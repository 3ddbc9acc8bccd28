package kd.bos.cache;

import java.io.InputStream;
import java.util.Map;

import kd.sdk.annotation.ScriptDeprecated;

/**
 * 临时文件缓存接口
 */
@ScriptDeprecated
public interface TempFileCache {
	/**
	 * 临时文件缓存，并返回内网url（相对路径）
	 * @param name 文件名（含路径）
	 * @param inputStream 文件流
	 * @param minute url有效时长
	 */
	 String saveAsUrl(String name, InputStream inputStream, int minute);

	 /**
	  * 缓存文件，并返回内网url（相对路径）
	  * @param name 文件名（含路径）
	  * @param bytes 文件数据
	  * @param minute url有效时长
	  */
	 String saveAsUrl(String name, byte[] bytes, int minute);

	 /**
	  * 缓存文件，并返回外网url
	  * @param name 文件名（含路径）
	  * @param inputStream 文件流
	  * @param minute url有效时长
	  */
	 String saveAsFullUrl(String name, InputStream inputStream, int minute);

	 /**
	  * 缓存文件，并返回外网url
	  * @param name 文件名（含路径）
	  * @param bytes 文件数据
	  * @param minute url有效时长
	  */
	 String saveAsFullUrl(String name, byte[] bytes, int minute);

	 /**
	  * 缓存文件
	  * @param name 文件名（含路径）
	  * @param inputStream 文件流
	  * @param minute
	  */
	 Map<String, String> save(String name, InputStream inputStream, int minute);

	 /**
	  * 缓存文件
	  * @param name 文件名（含路径）
	  * @param bytes 文件数据
	  * @param minute
	  */
	 Map<String, String> save(String name, byte[] bytes, int minute);

	 /**
	  * 获取文件流
	  * @param url
	  */
	 InputStream getInputStream(String url);

	 /**
	  * 文件是否存在
	  * @param url
	  */
	 boolean exists(String url);

	 /**
	  * 删除文件
	  * @param url
	  */
	 void remove(String url);

    /**
     * 获取文件输出流
     * @deprecated
     * @param path 文件路径
     * @param minute
     */
    @Deprecated
	TempFileOutput newOutput(String path, int minute);

	 /**
	  * 文件目录，然后压缩
	  * @deprecated 改为compress
	  * @param dir
	  * @param includeDir
	  * @param minute
	  * @return 临时url
	  */
	@Deprecated
	 String filesZip(String dir, String[] includeDir, int minute);

	/**
	 * 文件目录，然后压缩
	 * @param dir
	 * @param includeDir
	 * @param minute
	 * @return 临时url
	 */
	String compress(String dir, String[] includeDir, int minute);

	/**
	 * 临时文件类型
	 */
	@ScriptDeprecated
	default String type() {
		// Implementations that do not override this report an empty type, so callers cannot use it
		// to tell implementations apart.
		return "";
	}

	/**
	 * 支持tempToData
	 *
	 * @param tempFileUrl
	 */
	@ScriptDeprecated
	default boolean supportTempToData(String tempFileUrl) {
		// By default no URL is supported, so callers must check this before attempting a
		// temp-to-data conversion on any implementation that does not override it.
		return false;
	}

	/**
	 * 支持mock文件输出流
	 */
	@ScriptDeprecated
	default boolean supportMock() {
		// Returns false unless an implementation overrides it.
		return false;
	}
}
