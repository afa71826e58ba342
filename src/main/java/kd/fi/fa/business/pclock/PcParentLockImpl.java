/*
 * lock and unlock run the same transfer inside PcLockFactory.runInTx, so their effect comes
 * entirely from the parameter's from and to holders. For each locked data, transfer reads all its
 * lock rows and decides whether the from holder owns it, throwing KDBizException if not. It then
 * deletes the old parent row, writes a new one unless releasing, and may stamp the target status
 * into the base data. An exception on any item leaves runInTx after markRollback, so the loop's
 * writes share one transaction outcome.
 */
package kd.fi.fa.business.pclock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.pclock.enums.PcLockType;
import kd.fi.fa.business.pclock.inter.PcParentLock;
import kd.fi.fa.business.pclock.po.HoldLockBill;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcParentLockParameter;

/**
 * 总锁：每条被锁数据的持锁者必须是来源持锁单据（fa_noentityname 表示无人持锁），且来源业务状态列表不为空时
 * 被锁数据的当前状态须在其中；加锁时还要求没有分锁。然后持锁者改为目标持锁单据，目标为 fa_noentityname 时删除总锁记录。
 * 加锁与解锁是同一次转移，解锁参数的来源即上一次的目标。
 */
class PcParentLockImpl implements PcParentLock {

    /**
     * Set by init and read by lock and unlock, so init must come first, as
     * PcLockFactory.createParentLock does.
     */
    private PcParentLockParameter parameter;

    @Override
    public void init(PcParentLockParameter parameter) {
        this.parameter = parameter;
    }

    @Override
    public void lock() {
        PcLockFactory.runInTx(parameter.isRequiresNew(), this::transfer);
    }

    @Override
    public void unlock() {
        PcLockFactory.runInTx(parameter.isRequiresNew(), this::transfer);
    }

    private void transfer() {
        for (LockedBaseData lockedData : parameter.getLockedData()) {
            transfer(lockedData);
        }
    }

    private void transfer(LockedBaseData lockedData) {
        HoldLockBill toHoldLockBill = parameter.getToHoldLockBill();
        // Releasing means the target is the no-holder entity, so no new parent row is written.
        boolean release = PcLockFactory.NO_ENTITY_NAME.equals(toHoldLockBill.getHoldLockEntityName());
        DynamicObjectCollection rows = QueryServiceHelper.query(PcLockFactory.LOCK_ENTITY, PcLockFactory.LOCK_FIELDS,
                PcLockFactory.lockedDataFilters(lockedData.getLockedEntityName(), parameter.getUsePurpose(), lockedData.getLockedDataMasterId()));
        DynamicObject parentRow = null;
        DynamicObject childRow = null;
        // If several rows of one type exist, the last one read is kept; any child row at all is
        // enough to block a lock.
        for (DynamicObject row : rows) {
            if (PcLockType.P.name().equals(row.getString("locktype"))) {
                parentRow = row;
            } else {
                childRow = row;
            }
        }
        // With no lock row, the locked data's own status must be among the from-statuses.
        boolean fromStatus = parentRow != null || parameter.getFromBizStatusList().isEmpty() || StringUtils.isEmpty(parameter.getStatusCode())
                || parameter.getFromBizStatusList().contains(BusinessDataServiceHelper.loadSingle(lockedData.getLockedDataId(),
                        lockedData.getLockedEntityName()).getString(parameter.getStatusCode()));
        // Releasing data that nobody holds leaves it free, in its own status unless that is a from-status.
        if (release && parentRow == null) {
            // fromStatus loads the base data only when there is no parent row, the from-status
            // list is non-empty and a status code is set; otherwise it is true. When releasing
            // free data, e.g. with list {A} and current status B, nothing is written.
            if (fromStatus) {
                updateBaseData(lockedData, toHoldLockBill);
            }
            return;
        }
        // Dereferenced below whenever a parent row exists, so it must be set in that case.
        String fromEntityName = parameter.getFromHoldLockEntityName();
        boolean isHolder;
        if (parentRow == null) {
            // Free data counts as held only when the from holder is the no-holder entity and the
            // data's own status passes the check.
            isHolder = PcLockFactory.NO_ENTITY_NAME.equals(fromEntityName) && fromStatus;
        } else {
            // Both entity name and holder ID must match, and the holder number is not compared; a
            // null from ID never matches.
            isHolder = fromEntityName.equals(parentRow.getString("holdentityname"))
                    && Long.valueOf(parentRow.getLong("holddataid")).equals(parameter.getFromHoldLockDataId());
            String bizStatus = parentRow.getString("lockeddatabizstatus");
            // The stored status narrows the check only when both it and the from list are
            // non-empty; e.g. list {A, B} passes a stored B and fails a stored C.
            if (isHolder && !parameter.getFromBizStatusList().isEmpty() && !StringUtils.isEmpty(bizStatus)) {
                isHolder = parameter.getFromBizStatusList().contains(bizStatus);
            }
        }
        // A lock fails on any child row even for the rightful holder, because parent and child
        // locks exclude each other; a release ignores child rows.
        if (!isHolder || (!release && childRow != null)) {
            DynamicObject occupant = parentRow != null ? parentRow : childRow;
            // No rows at all means the data is free but the from holder or status check failed,
            // reported as not locked by this bill.
            if (occupant == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("编码为[%s]的数据未被当前单据锁定，不能变更锁。",
                        "PcLockFactory_0", "fi-fa-business"), lockedData.getLockedDataNum()));
            }
            // Otherwise the parent holder, or else a child holder, is named as the blocker.
            throw new KDBizException(String.format(ResManager.loadKDString("编码为[%1$s]的数据已被编码为[%2$s]的单据锁定，请稍后再试。",
                    "PcLockFactory_1", "fi-fa-business"), lockedData.getLockedDataNum(), occupant.getString("holddatanum")));
        }
        if (parentRow != null) {
            // The old parent row is deleted by ID and a new one inserted, rather than the row
            // being edited in place.
            DeleteServiceHelper.delete(PcLockFactory.LOCK_ENTITY, new QFilter[] {new QFilter("id", "=", parentRow.getLong("id"))});
        }
        if (!release) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(PcLockFactory.LOCK_ENTITY);
            row.set("locktype", PcLockType.P.name());
            row.set("lockedentityname", lockedData.getLockedEntityName());
            row.set("usepurpose", parameter.getUsePurpose());
            row.set("lockeddatamasterid", lockedData.getLockedDataMasterId());
            row.set("holdentityname", toHoldLockBill.getHoldLockEntityName());
            row.set("holddataid", toHoldLockBill.getHoldLockDataId());
            row.set("holddatanum", toHoldLockBill.getHoldLockDataNum());
            row.set("lockeddatabizstatus", toHoldLockBill.getLockedDataBizStatus());
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
        // Runs for releases as well, so the base data takes the target status whether the lock is
        // kept or dropped.
        updateBaseData(lockedData, toHoldLockBill);
    }

    /**
     * With "update base data" set, the status control code names the status field of the locked
     * data, which takes the target status.
     */
    private void updateBaseData(LockedBaseData lockedData, HoldLockBill toHoldLockBill) {
        // Skipped unless base-data update is enabled, a status field code is given and the target
        // status is non-empty.
        if (!parameter.isUpdateBaseData() || StringUtils.isEmpty(parameter.getStatusCode())
                || StringUtils.isEmpty(toHoldLockBill.getLockedDataBizStatus())) {
            return;
        }
        DynamicObject baseData = BusinessDataServiceHelper.loadSingle(lockedData.getLockedDataId(), lockedData.getLockedEntityName());
        baseData.set(parameter.getStatusCode(), toHoldLockBill.getLockedDataBizStatus());
        SaveServiceHelper.update(baseData);
    }
}
