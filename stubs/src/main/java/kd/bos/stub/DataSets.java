// Stand-in for the platform API, written from this project's callers: builds DataSets from rows or JDBC results,
// and binds statement parameters as the store takes them.
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public final class DataSets {
    private DataSets() {
    }

    public static DataSet of(RowMeta meta, List<Object[]> rows) {
        DataSetBuilder builder = Algo.create("").createDataSetBuilder(meta);
        rows.forEach(builder::append);
        return builder.build();
    }

    /** All rows of the result, fields named by their labels. */
    public static DataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Field[] fields = new Field[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(md.getColumnLabel(i + 1), type(md.getColumnType(i + 1)));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < row.length; i++) {
                Object v = fields[i].getDataType() == DataType.StringType ? rs.getString(i + 1) : rs.getObject(i + 1);
                if (v instanceof Double || v instanceof Float) {
                    v = BigDecimal.valueOf(((Number) v).doubleValue());
                } else if (v instanceof Short || v instanceof Byte) {
                    v = ((Number) v).intValue();
                }
                row[i] = v instanceof BigDecimal && ((BigDecimal) v).scale() < 0 ? ((BigDecimal) v).setScale(0) : v;
            }
            rows.add(row);
        }
        return of(new RowMeta(fields), rows);
    }

    private static DataType type(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    /** Sets the parameters: enums by name, booleans as '1'/'0' (the store's flags), dates as timestamps. */
    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Enum) {
                v = ((Enum<?>) v).name();
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof Character) {
                v = v.toString();
            } else if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }
}
