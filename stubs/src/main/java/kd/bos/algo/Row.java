// Stand-in for the platform API, written from this project's callers: one DataSet row; lookup by name ignores case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
    final RowMeta meta;
    final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        return values[meta.indexOf(field)];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
    }
}
