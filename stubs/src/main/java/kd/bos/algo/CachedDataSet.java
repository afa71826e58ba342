// Stand-in for the platform API, written from this project's callers: DataSet rows kept under an id for later calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CachedDataSet {
    static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();
    private final String cacheId;
    private final RowMeta meta;
    private final List<Object[]> rows;

    CachedDataSet(String cacheId, RowMeta meta, List<Object[]> rows) {
        this.cacheId = cacheId;
        this.meta = meta;
        this.rows = rows;
        CACHE.put(cacheId, this);
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public int getRowCount() {
        return rows.size();
    }

    public List<Row> getList(int start, int count) {
        List<Row> list = new ArrayList<>();
        for (int i = start; i < rows.size() && i < start + count; i++) {
            list.add(new Row(meta, rows.get(i)));
        }
        return list;
    }
}
