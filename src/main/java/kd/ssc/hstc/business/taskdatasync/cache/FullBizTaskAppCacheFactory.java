package kd.ssc.hstc.business.taskdatasync.cache;

/**
 * Hands out the full-sync mark of a business task entity.
 */
public class FullBizTaskAppCacheFactory {

    private FullBizTaskAppCacheFactory() {
    }

    public static FullBizTaskAppCache getFullBizTaskAppCache(String mainEntityNumber) {
        return new FullBizTaskAppCache(mainEntityNumber);
    }
}
