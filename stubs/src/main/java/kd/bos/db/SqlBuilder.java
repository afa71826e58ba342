// Stand-in for the platform API, written from this project's callers: SQL text and its parameters, built in pieces.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    final StringBuilder sql = new StringBuilder();
    final List<Object> params = new ArrayList<>();

    /** Appends a fragment, always separated from the one before by a space, and its parameters. */
    public SqlBuilder append(String part, Object... args) {
        sql.append(' ').append(part);
        if (args != null) {
            Collections.addAll(params, args);
        }
        return this;
    }

    /** Appends {@code col IN (?,…)}; with no values, {@code col IN (NULL)}, which matches no row. */
    public SqlBuilder appendIn(String col, Object[] values) {
        if (values == null || values.length == 0) {
            return append(col + " IN (NULL)");
        }
        return append(col + " IN (" + String.join(",", Collections.nCopies(values.length, "?")) + ")", values);
    }

    public SqlBuilder appendIn(String col, Collection<?> values) {
        return appendIn(col, values == null ? null : values.toArray());
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
