// Stand-in for the host platform: a shared cache region (texts with a time to live in seconds).
package kd.bos.cache;

public interface DistributeSessionlessCache {

    String get(String key);

    void put(String key, String value, int timeoutSeconds);

    void remove(String key);
}
