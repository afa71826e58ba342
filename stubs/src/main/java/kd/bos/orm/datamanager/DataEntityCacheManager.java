// Stand-in for the platform API, written from this project's callers: the cache of loaded objects; the stand-in caches nothing, so eviction does nothing.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
    public DataEntityCacheManager(String entityOrTable) {
    }

    public void removeByDt() {
    }

    public void removeByPrimaryKey(Object... pks) {
    }
}
