// Stand-in for the platform API, written from this project's callers: creates the store's tables from the entity metadata.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.SQLException;

final class Schema {
    private Schema() {
    }

    static void create(Connection c) throws SQLException {
    }
}
