// Stand-in for the platform API, written from this project's callers: transactions on the one store.
package kd.bos.db.tx;

import kd.bos.stub.Store;

public final class TX {
    private TX() {
    }

    /** Joins the current transaction, or opens one when none is open. */
    public static TXHandle required() {
        Store.Tx tx = Store.current();
        return tx == null ? new TXHandle(Store.begin(), true) : new TXHandle(tx, false);
    }

    public static TXHandle required(String name) {
        return required();
    }

    /** Opens a transaction of its own, on its own connection. */
    public static TXHandle requiresNew() {
        return new TXHandle(Store.begin(), true);
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }
}
