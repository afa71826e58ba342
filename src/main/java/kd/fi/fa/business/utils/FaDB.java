package kd.fi.fa.business.utils;

import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Runs a raw query and hands its DataSet to the caller, closing it afterwards.
 */
public final class FaDB {

    private FaDB() {
    }

    public static void queryDataSet(Consumer<DataSet> consumer, String algoKey, DBRoute route, String sql,
                                    Object[] params) {
        try (DataSet ds = DB.queryDataSet(algoKey, route, sql, params)) {
            consumer.accept(ds);
        }
    }
}
