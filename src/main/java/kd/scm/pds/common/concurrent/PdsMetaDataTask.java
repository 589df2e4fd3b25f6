/*
 * Loads one base entity's metadata on a worker thread and records each property name with its
 * localized display name in a map shared by all tasks of the lookup. A caller creates one task per
 * entity, giving each the same ConcurrentHashMap and a CountDownLatch sized to the task count. It
 * submits the tasks and awaits the latch before reading the map. A failure is logged rather than
 * thrown, and it leaves that entity out of the map.
 */
package kd.scm.pds.common.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.BizLog;

/**
 * 多线程获取基础资料元数据：属性标识与显示名称的映射
 */
public class PdsMetaDataTask implements Runnable {

    String baseEntityId;
    /**
     * Shared by all tasks of one lookup, keyed by base entity id.
     */
    ConcurrentHashMap<String, Map<String, String>> entityProMap;
    /**
     * Counted down once per task in a finally block, so the waiting thread is released even when
     * the metadata cannot be loaded.
     */
    CountDownLatch countDownLatch;

    public PdsMetaDataTask(String baseEntityId, ConcurrentHashMap<String, Map<String, String>> entityProMap,
            CountDownLatch countDownLatch) {
        this.baseEntityId = baseEntityId;
        this.entityProMap = entityProMap;
        this.countDownLatch = countDownLatch;
    }

    @Override
    public void run() {
        try {
            doLoad();
        } catch (Exception e) {
            BizLog.log("PdsMetaDataTask run error, baseEntityId:" + baseEntityId + ", " + e.getMessage());
        } finally {
            countDownLatch.countDown();
        }
    }

    /**
     * Properties without a display name are left out, so callers find no caption for them.
     */
    private void doLoad() {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(baseEntityId);
        // An unknown entity id yields no entry at all, rather than an empty map.
        if (null == entityType) {
            return;
        }
        // Sized to the property count, because at most one entry per property is added.
        Map<String, String> proMap = new HashMap<>(entityType.getProperties().size());
        for (IDataEntityProperty property : entityType.getProperties()) {
            LocaleString displayName = property.getDisplayName();
            if (null == displayName || null == displayName.getLocaleValue()) {
                continue;
            }
            proMap.put(property.getName(), displayName.getLocaleValue());
        }
        // The map is put only once it is complete, so a reader never sees a half-filled map for
        // this entity.
        entityProMap.put(baseEntityId, proMap);
    }
}
