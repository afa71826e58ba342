// Stand-in for the platform API, written from this project's callers: ids from the store's per-table sequences.
package kd.bos.servicehelper;

import kd.bos.stub.Store;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long[] genLongIds(String table, int count) {
        return Store.ids(table, count);
    }

    public static long genLongId(String table) {
        return Store.ids(table, 1)[0];
    }
}
