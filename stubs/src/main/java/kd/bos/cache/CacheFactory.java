// Stand-in for the host platform: hands out cache regions, in-memory maps per JVM.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache() {
            private final Map<String, Object[]> values = new ConcurrentHashMap<>();

            @Override
            public String get(String key) {
                Object[] entry = values.get(key);
                if (entry == null || (long) entry[1] < System.currentTimeMillis()) {
                    values.remove(key);
                    return null;
                }
                return (String) entry[0];
            }

            @Override
            public void put(String key, String value, int timeoutSeconds) {
                values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        });
    }
}
