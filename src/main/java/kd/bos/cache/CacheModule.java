/*
 * Declares the cache package as an SDK module through annotations alone; the class has no body.
 */
package kd.bos.cache;

import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name = "kd.bos.cache", desc = "缓存服务")
@SdkDeprecated
public class CacheModule implements Module {
}
