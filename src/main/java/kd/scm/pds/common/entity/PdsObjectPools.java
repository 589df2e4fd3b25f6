/*
 * Keeps process-wide singletons in a static concurrent map under string keys: null keys are
 * ignored and a null value means removal. It also hands out a distributed cache region per tenant,
 * for data that must be shared beyond this process.
 */
package kd.scm.pds.common.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 对象池：进程内按键缓存单例对象（插件实例、预置数据、元数据映射等），以及按租户划分的分布式缓存。
 */
@SdkPublic
public class PdsObjectPools {

    /**
     * Static and never cleared by this class, so entries live until they are removed or the JVM
     * exits. Pooled objects are shared by all threads.
     */
    private static final Map<String, Object> POOL = new ConcurrentHashMap<>();

    private PdsObjectPools() {
    }

    /**
     * Returns null when nothing is pooled under the key; the caller's variable type decides E.
     */
    @SuppressWarnings("unchecked")
    public static <E> E getInstance(String key) {
        if (null == key) {
            return null;
        }
        // A wrong E shows up as a ClassCastException where the caller uses the result, not here.
        return (E) POOL.get(key);
    }

    /**
     * A null value (e.g. a query that found nothing) removes the key instead, since the pool
     * cannot hold nulls.
     */
    public static void putInstance(String key, Object value) {
        if (null == key) {
            return;
        }
        if (null == value) {
            POOL.remove(key);
        } else {
            POOL.put(key, value);
        }
    }

    public static void removeInstance(String key) {
        if (null != key) {
            POOL.remove(key);
        }
    }

    /**
     * The region is named per tenant, so cached maps of different tenants never collide.
     */
    public static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(RequestContext.get().getTenantId() + "_pds_objectpools");
    }
}
