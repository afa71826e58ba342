// Stand-in for the platform API, written from this project's callers: entry to DataSet building and the DataSet cache.
package kd.bos.algo;

public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    /** The cached DataSet of that id, or null. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.CACHE.get(cacheId);
    }
}
