/*
 * lock and unlock both run inside PcLockFactory.runInTx, which uses a new transaction only when
 * getRequiresNew is exactly Boolean.TRUE, so a failure undoes the rows written in that call. lock
 * first reads every row for the locked data and rejects a parent row held by another entity. It
 * then replaces each holder bill's child row by deleting and inserting, so repeating lock for the
 * same bill leaves one row. unlock only deletes the holder bills' child rows and leaves parent
 * rows untouched.
 */
package kd.fi.fa.business.pclock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.pclock.enums.PcLockType;
import kd.fi.fa.business.pclock.inter.PcChildLock;
import kd.fi.fa.business.pclock.po.DetailHoldLockBill;
import kd.fi.fa.business.pclock.po.PcChildLockParameter;

/**
 * 分锁：被锁数据的总锁持有者不是持锁初始化单据时失败；否则每张持锁单据记一条分锁记录。解锁删除这些记录。
 */
class PcChildLockImpl implements PcChildLock {

    private final PcChildLockParameter parameter;

    PcChildLockImpl(PcChildLockParameter parameter) {
        this.parameter = parameter;
    }

    @Override
    public void lock() {
        // Boolean.TRUE.equals treats a null getRequiresNew as false, so the work then joins the
        // caller's transaction.
        PcLockFactory.runInTx(Boolean.TRUE.equals(parameter.getRequiresNew()), () -> {
            for (DynamicObject row : QueryServiceHelper.query(PcLockFactory.LOCK_ENTITY, PcLockFactory.LOCK_FIELDS, lockedDataFilters())) {
                // Only parent rows can block; other child rows coexist with this lock, and a
                // parent row held by the init entity passes.
                if (PcLockType.P.name().equals(row.getString("locktype"))
                        && !parameter.getInitEntityName().equals(row.getString("holdentityname"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("编码为[%1$s]的数据已被编码为[%2$s]的单据锁定，请稍后再试。",
                            "PcLockFactory_1", "fi-fa-business"), parameter.getLockedDataNum(), row.getString("holddatanum")));
                }
            }
            for (DetailHoldLockBill holdLockBill : parameter.getDetailHoldLockBillSet()) {
                // Removing this bill's existing child row first keeps one row per bill even when
                // lock is called twice.
                deleteRows(holdLockBill);
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(PcLockFactory.LOCK_ENTITY);
                row.set("locktype", PcLockType.C.name());
                row.set("lockedentityname", parameter.getLockedEntityName());
                row.set("usepurpose", parameter.getUsePurpose());
                row.set("lockeddatamasterid", parameter.getLockedDataMasterId());
                row.set("holdentityname", holdLockBill.getHoldLockEntityName());
                row.set("holddataid", holdLockBill.getHoldLockDataId());
                row.set("holddatanum", holdLockBill.getHoldLockDataNum());
                SaveServiceHelper.save(new DynamicObject[] {row});
            }
        });
    }

    @Override
    public void unlock() {
        PcLockFactory.runInTx(Boolean.TRUE.equals(parameter.getRequiresNew()), () -> {
            for (DetailHoldLockBill holdLockBill : parameter.getDetailHoldLockBillSet()) {
                deleteRows(holdLockBill);
            }
        });
    }

    private QFilter[] lockedDataFilters() {
        return PcLockFactory.lockedDataFilters(parameter.getLockedEntityName(), parameter.getUsePurpose(), parameter.getLockedDataMasterId());
    }

    /**
     * Adds locktype C and the holder's entity name and ID to the locked-data filters, so only this
     * bill's child rows are deleted; parent rows and other bills' child rows stay.
     */
    private void deleteRows(DetailHoldLockBill holdLockBill) {
        QFilter[] filters = lockedDataFilters();
        // The three extra slots after the copied filters hold the child-row conditions.
        QFilter[] rowFilters = new QFilter[filters.length + 3];
        System.arraycopy(filters, 0, rowFilters, 0, filters.length);
        rowFilters[filters.length] = new QFilter("locktype", "=", PcLockType.C.name());
        rowFilters[filters.length + 1] = new QFilter("holdentityname", "=", holdLockBill.getHoldLockEntityName());
        rowFilters[filters.length + 2] = new QFilter("holddataid", "=", holdLockBill.getHoldLockDataId());
        DeleteServiceHelper.delete(PcLockFactory.LOCK_ENTITY, rowFilters);
    }
}
