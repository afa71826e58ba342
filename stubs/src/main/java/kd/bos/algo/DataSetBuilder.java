// Stand-in for the platform API, written from this project's callers: collects rows into a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object... values) {
        rows.add(values.clone());
        return this;
    }

    public DataSetBuilder append(Row row) {
        Object[] values = new Object[meta.size()];
        for (int i = 0; i < values.length; i++) {
            int j = row.meta.find(meta.getFields()[i].getName());
            values[i] = j < 0 ? row.values[i] : row.values[j];
        }
        return append(values);
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
