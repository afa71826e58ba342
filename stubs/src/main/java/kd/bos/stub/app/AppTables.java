// Stand-in for the platform API, written from this project's callers: creates, when missing, a table that belongs to
// a stand-in of another application (not to this product's metadata).
package kd.bos.stub.app;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.stub.Store;

public final class AppTables {
    private AppTables() {
    }

    /** Runs "create table if not exists ..." on a connection of its own: DDL would end the caller's transaction. */
    public static void create(String ddl) {
        try (Connection c = Store.newConnection(); Statement s = c.createStatement()) {
            s.execute(ddl);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
