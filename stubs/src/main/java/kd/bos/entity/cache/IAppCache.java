// Stand-in for the platform API, written from this project's callers: the shared cache of one application.
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
