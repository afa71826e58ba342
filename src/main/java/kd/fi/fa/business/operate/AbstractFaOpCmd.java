/*
 * Template for audit and unaudit commands on a fixed-asset bill identified by its primary key.
 * Each call first reloads the bill into the shared field. Audit then updates the real cards'
 * business status, runs the card hook, and saves the combo's before status either first or last.
 * Unaudit saves the combo's after status, runs the restore hook, and reverses the card status.
 * Subclasses supply the entity name, the status pairs and the card work, and both card hooks do
 * nothing by default.
 */
package kd.fi.fa.business.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.BillStatus;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;

public abstract class AbstractFaOpCmd implements IFaOpCmd{

    private static final String[] UPDATE_BILLSTATUS_FIELDS = new String[] {"id", "billstatus"};

    protected Object pk;

    protected DynamicObject bill;

    protected Object[] realCardPKs;

    protected Object[] finCardPKs;

    public AbstractFaOpCmd(Object pk) {
        this.pk=pk;
    }

    @Override
    public void doAudit() {
        init();
        // The hook is read twice, so with a constant return exactly one of these branches writes
        // the status: true saves it before any card work, false saves it after the cards are
        // updated.
        if (updateBillStatusBeforeBusy()) {
            updateBillStatus(getBillStatusCombo().getBefore());
        }
        auditUpdateRealBizStatus();
        updateCard();
        if (!updateBillStatusBeforeBusy()) {
            updateBillStatus(getBillStatusCombo().getBefore());
        }
    }



    @Override
    public void doUnaudit() {
        init();
        // Unlike audit, unaudit always saves the bill status before it restores cards and reverses
        // their status.
        updateBillStatus(getBillStatusCombo().getAfter());
        restoreCard();
        unAuditUpdateRealBizStatus();
    }



    private void updateBillStatus(BillStatus billStatus) {
        // Writes the pk and the new status into the loaded bill and saves the whole object, so
        // init must have run first or bill is null.
        bill.set(UPDATE_BILLSTATUS_FIELDS[0], pk);
        bill.set(UPDATE_BILLSTATUS_FIELDS[1], billStatus);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    protected boolean updateBillStatusBeforeBusy() {
        return true;
    }

    /**
     * 获取实体名称
     * @return String 实体名称
     */
    protected abstract String getEntityName();

    protected abstract BizStatusEnumCombo getBizStatusEnumCombo();

    protected abstract BillStatusCombo getBillStatusCombo();

    /**
     * 审核阶段修改实物卡片状态StateFilter
     */
    protected abstract void auditUpdateRealBizStatus();

    /**
     * 反审核阶段修改实物卡片状态StateFilter
     */
    protected abstract void unAuditUpdateRealBizStatus();

    protected void updateCard() {
    }

    protected void restoreCard() {
    }

    protected void init() {
        // The bill is reloaded on every audit or unaudit, so it reflects stored data at call time
        // rather than an earlier load.
        bill = BusinessDataServiceHelper.loadSingle(pk, MetadataServiceHelper.getDataEntityType(getEntityName()));
    }

    /**
     * An immutable before/after pair whose meaning is decided by each subclass.
     */
    public static class BizStatusEnumCombo {
        private BizStatusEnum before;
        private BizStatusEnum after;

        public BizStatusEnumCombo(BizStatusEnum before, BizStatusEnum after) {
            this.before = before;
            this.after = after;
        }

        public BizStatusEnum getBefore() {
            return before;
        }

        public BizStatusEnum getAfter() {
            return after;
        }
    }

    public static class BillStatusCombo {
        private BillStatus before;
        private BillStatus after;

        public BillStatusCombo(BillStatus before, BillStatus after) {
            this.before = before;
            this.after = after;
        }

        public BillStatus getBefore() {
            return before;
        }

        public BillStatus getAfter() {
            return after;
        }
    }
}
