// Stand-in for the host platform: a shared cache region (texts, and hashes of texts, with a time to
// live in seconds).
package kd.bos.cache;

import java.util.Map;

public interface DistributeSessionlessCache {

    String get(String key);

    void put(String key, String value, int timeoutSeconds);

    void remove(String key);

    /**
     * Puts a field of the hash under that key.
     */
    void put(String hashKey, String field, String value, int timeoutSeconds);

    void remove(String[] keys);

    boolean contains(String key);

    /**
     * The fields of the hash under that key (empty when there is none).
     */
    Map<String, String> getAll(String hashKey);
}
