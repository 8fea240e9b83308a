// Stand-in for the host platform: hands out cache regions, in-memory maps per JVM.
package kd.bos.cache;

import java.util.HashMap;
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
                hashes.remove(key);
            }

            private final Map<String, Object[]> hashes = new ConcurrentHashMap<>();

            @Override
            public void put(String hashKey, String field, String value, int timeoutSeconds) {
                Map<String, String> hash = getAll(hashKey);
                hash.put(field, value);
                hashes.put(hashKey, new Object[]{hash, System.currentTimeMillis() + timeoutSeconds * 1000L});
            }

            @Override
            public void remove(String[] keys) {
                for (String key : keys) {
                    remove(key);
                }
            }

            @Override
            public boolean contains(String key) {
                return get(key) != null || !getAll(key).isEmpty();
            }

            @Override
            @SuppressWarnings("unchecked")
            public Map<String, String> getAll(String hashKey) {
                Object[] entry = hashes.get(hashKey);
                if (entry == null || (long) entry[1] < System.currentTimeMillis()) {
                    hashes.remove(hashKey);
                    return new HashMap<>();
                }
                return new HashMap<>((Map<String, String>) entry[0]);
            }
        });
    }
}
