// Stand-in for the platform API, written from this project's callers: the one embedded H2 store behind DB, TX and the ORM.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Store {
    private static final String URL = "jdbc:h2:mem:fa;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private static boolean opened;
    private static final Map<String, Long> SEQ = new HashMap<>();
    private static final ThreadLocal<Deque<Tx>> STACK = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Connection> AUTO = new ThreadLocal<>();

    private Store() {
    }

    /** One open transaction: its own connection, committed or rolled back when its root handle closes. */
    public static final class Tx {
        public final Connection conn;
        public boolean rollbackOnly;
        public final java.util.List<Runnable> afterCommit = new java.util.ArrayList<>();

        Tx(Connection conn) {
            this.conn = conn;
        }
    }

    public static synchronized void open() {
        if (opened) {
            return;
        }
        opened = true;
        try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
            Schema.create(c);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Connection newConnection() {
        open();
        try {
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The connection of the current transaction, or this thread's auto-commit connection. */
    public static Connection connection() {
        Tx tx = STACK.get().peek();
        if (tx != null) {
            return tx.conn;
        }
        Connection c = AUTO.get();
        try {
            if (c == null || c.isClosed()) {
                c = newConnection();
                AUTO.set(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return c;
    }

    public static Tx current() {
        return STACK.get().peek();
    }

    /** Opens a new transaction on its own connection and makes it current. */
    public static Tx begin() {
        Connection c = newConnection();
        try {
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Tx tx = new Tx(c);
        STACK.get().push(tx);
        return tx;
    }

    /** Ends the given transaction: commits unless marked for rollback, then runs its after-commit work. */
    public static void end(Tx tx, boolean commit) {
        Deque<Tx> stack = STACK.get();
        stack.remove(tx);
        boolean committed = false;
        try {
            if (commit && !tx.rollbackOnly) {
                tx.conn.commit();
                committed = true;
            } else {
                tx.conn.rollback();
            }
            tx.conn.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        if (committed) {
            for (Runnable r : tx.afterCommit) {
                r.run();
            }
        }
    }

    /** Runs the work after the current transaction commits, or now when none is open. */
    public static void afterCommit(Runnable work) {
        Tx tx = current();
        if (tx == null) {
            work.run();
        } else {
            tx.afterCommit.add(work);
        }
    }

    /** Next ids of one per-table sequence, shared by the ORM, DB.genLongIds and DBServiceHelper; after the table's rows. */
    public static synchronized long[] ids(String table, int n) {
        String key = table == null ? "" : table.toLowerCase(Locale.ROOT);
        long next = SEQ.getOrDefault(key, 100000L);
        String pk = Meta.pkColumn(key);
        if (pk != null) {
            try (Statement st = connection().createStatement();
                    ResultSet rs = st.executeQuery("SELECT MAX(" + pk + ") FROM " + key)) {
                next = rs.next() ? Math.max(next, rs.getLong(1)) : next;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        long[] ids = new long[n];
        for (int i = 0; i < n; i++) {
            ids[i] = ++next;
        }
        SEQ.put(key, next);
        return ids;
    }
}
