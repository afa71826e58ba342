// Stand-in for the platform API, written from this project's callers: raw SQL on the one H2 store.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.stub.DataSets;
import kd.bos.stub.Store;

/**
 * Each method here ignores its route argument, and queryDataSet also ignores its algorithm key, so
 * all SQL runs on the single H2 store that Store provides, unlike the platform, where the route
 * chooses which database the statement goes to.
 */
public final class DB {
    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSets::of);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.toString(), sql.params.toArray());
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.toString(), sql.params.toArray(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw failed(sql, e);
        }
    }

    /** Runs a statement; true when it returned rows or changed at least one. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute() || ps.getUpdateCount() > 0;
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.toString(), sql.params.toArray());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return update(route, sql.toString(), sql.params.toArray());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        try (PreparedStatement ps = prepare(sql, null)) {
            for (Object[] params : paramsList) {
                DataSets.bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    public static long genLongId(String table) {
        return Store.ids(table, 1)[0];
    }

    public static long[] genLongIds(String table, int count) {
        return Store.ids(table, count);
    }

    public static long[] genGlobalLongIds(int count) {
        return Store.ids("$global", count);
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return query(route, "select count(1) from information_schema.tables where upper(table_name) = upper(?)",
                new Object[]{table}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    /** Prepares the given SQL, rewriting only the form H2 refuses: {@code top n,0} (n rows from the first). */
    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = Store.connection().prepareStatement(sql.replaceAll("(?i)\\btop\\s+(\\d+)\\s*,\\s*0\\b", "top $1"));
        DataSets.bind(ps, params);
        return ps;
    }

    private static RuntimeException failed(String sql, Exception e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
    }
}
