/*
 * Holds string values under a session id and a key, shared by all the cluster's nodes.
 */
package kd.bos.cache;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 集群用户会话缓存
 */
@SdkPublic
@ScriptDeprecated
public interface DistributeSessionableCache {

    void put(String sessionId, String key, String value);

    String get(String sessionId, String key);

    /**
     * 删除会话的全部数据
     */
    void remove(String sessionId);
}
