/*
 * Builds the two lock kinds and holds what their implementations share: the lock entity, the
 * fields they query, the three filters that select one locked data's rows, and the transaction
 * wrapper.
 */
package kd.fi.fa.business.pclock;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.pclock.inter.PcChildLock;
import kd.fi.fa.business.pclock.inter.PcParentLock;
import kd.fi.fa.business.pclock.po.PcChildLockParameter;
import kd.fi.fa.business.pclock.po.PcParentLockParameter;

/**
 * 总分锁工厂。锁记录保存在 fa_pc_lock_n，按被锁实体、用途、被锁数据主版本ID归属于一条被锁数据：
 * 至多一条总锁记录（locktype P，记录持锁单据与被锁数据的业务状态），每张占用它的单据一条分锁记录（locktype C）。
 * 总锁与分锁互斥，分锁之间可以共存。参数已由 PcLockUtils 校验。
 */
public class PcLockFactory {

    static final String LOCK_ENTITY = "fa_pc_lock_n";

    /**
     * Holder entity name meaning "no holder": a transfer to it deletes the parent row, and a
     * transfer from it takes data that has no parent row.
     */
    static final String NO_ENTITY_NAME = "fa_noentityname";

    static final String LOCK_FIELDS = "id,locktype,holdentityname,holddataid,holddatanum,lockeddatabizstatus";

    public static PcParentLock createParentLock(PcParentLockParameter parameter) {
        // The parent lock receives its parameter through init before it is returned, while the
        // child lock takes it in its constructor.
        PcParentLock lock = new PcParentLockImpl();
        lock.init(parameter);
        return lock;
    }

    public static PcChildLock createChildLock(PcChildLockParameter parameter) {
        return new PcChildLockImpl(parameter);
    }

    static QFilter[] lockedDataFilters(String lockedEntityName, String usePurpose, Long lockedDataMasterId) {
        return new QFilter[] {
                new QFilter("lockedentityname", "=", lockedEntityName),
                new QFilter("usepurpose", "=", usePurpose),
                new QFilter("lockeddatamasterid", "=", lockedDataMasterId) };
    }

    /**
     * Runs the work in a transaction of its own when asked, else in the current one; a failure rolls
     * it back and is rethrown.
     */
    static void runInTx(boolean requiresNew, Runnable work) {
        // try-with-resources closes the handle on every path, including after the rethrow.
        try (TXHandle h = requiresNew ? TX.requiresNew() : TX.required()) {
            try {
                work.run();
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
    }
}
