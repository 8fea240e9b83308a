package kd.ssc.hstc.business.taskdatasync.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Marks a business task entity whose full task-data sync is running.
 */
public class FullBizTaskAppCache {

    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ssc-task");

    /**
     * A full sync that dies is forgotten after two hours.
     */
    private static final int TIMEOUT_SECONDS = 60 * 60 * 2;

    private final String key;

    FullBizTaskAppCache(String mainEntityNumber) {
        this.key = "fullbiztaskapp:" + mainEntityNumber;
    }

    /**
     * Non-empty while a full sync of the entity runs.
     */
    public String queryCache() {
        return CACHE.get(key);
    }

    public void addCache(String batchNumber) {
        CACHE.put(key, batchNumber, TIMEOUT_SECONDS);
    }

    public void removeCache() {
        CACHE.remove(key);
    }
}
