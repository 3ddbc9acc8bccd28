/*
 * Carries two flags for the HA variant of the distributed sessionless cache: database backup, off
 * by default, and per-tenant storage, on by default. CacheFactoryImpl passes it by reflection,
 * together with the region, to the HA adapter factory.
 */
package kd.bos.cache;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * bos分布式缓存HA备份策略
 */
@SdkPublic
@ScriptDeprecated
public class DistributeCacheHAPolicy {
    // 是否启用数据库备份
    private boolean dbBackup = false;
    // 是否启用多租户存储
    private boolean tenantable = true;

    /**
     * Keeps the defaults: dbBackup false, tenantable true.
     */
    public DistributeCacheHAPolicy() {
    }

    public DistributeCacheHAPolicy(boolean dbBackup, boolean tenantable) {
        this.dbBackup = dbBackup;
        this.tenantable = tenantable;
    }

    public boolean isDbBackup() {
        return dbBackup;
    }

    public void setDbBackup(boolean dbBackup) {
        this.dbBackup = dbBackup;
    }

    public boolean isTenantable() {
        return tenantable;
    }

    public void setTenantable(boolean tenantable) {
        this.tenantable = tenantable;
    }
}
