// Stand-in for the platform API, written from this project's callers: turns each row of a DataSet into a new row.
package kd.bos.algo;

public abstract class MapFunction {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
