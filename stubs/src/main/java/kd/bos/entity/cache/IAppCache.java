// Stand-in for the host platform: one region of the application cache.
package kd.bos.entity.cache;

public interface IAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    /**
     * Drops every value of the region.
     */
    void clear();
}
