// Stand-in for the platform API, written from this project's callers: a handle on a transaction; closing the handle
// that opened it commits, unless rollback was marked.
package kd.bos.db.tx;

import kd.bos.stub.Store;

public class TXHandle implements AutoCloseable {
    private final Store.Tx tx;
    private final boolean owner;
    private boolean ended;

    TXHandle(Store.Tx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        tx.rollbackOnly = true;
    }

    public void commit() {
        if (owner && !ended) {
            ended = true;
            Store.end(tx, true);
        }
    }

    @Override
    public void close() {
        if (owner && !ended) {
            ended = true;
            Store.end(tx, true);
        }
    }
}
