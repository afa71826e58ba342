// Stand-in for the platform API, written from this project's callers: creates the store's tables from the entity metadata.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

final class Schema {
    private Schema() {
    }

    static void create(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (Map.Entry<String, Map<String, String>> t : Meta.tables().entrySet()) {
                StringBuilder b = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.getKey()).append(" (");
                String sep = "";
                for (Map.Entry<String, String> col : t.getValue().entrySet()) {
                    b.append(sep).append(col.getKey()).append(' ').append(col.getValue());
                    sep = ", ";
                }
                st.execute(b.append(')').toString());
            }
        }
    }
}
