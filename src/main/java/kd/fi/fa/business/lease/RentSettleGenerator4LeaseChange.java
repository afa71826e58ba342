/*
 * Rebuilds a lease contract's rent settlements from the current period onward after a lease
 * change. regenerate reads all of the contract's settlements in ascending amortization-period
 * order and picks the sequence number to restart from. It then deletes every settlement at or
 * after the current period, calls the parent's generateByInterestDetail with the stored interest
 * detail and contract, and saves what comes back. The parent reads the restart number through
 * getBeginIndex4Generate and the period cut-off through isBeginGenerate, so both must be settled
 * before generation starts. Normal generation and reversal are refused with a business exception.
 */
package kd.fi.fa.business.lease;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * 用于租赁变更的租金结算生成器
 */
public class RentSettleGenerator4LeaseChange extends RentSettleGenerator {
    private final DynamicObject leaseContract;
    private final DynamicObject interestDetail;
    /**
     * Period id that marks the first period deleted and regenerated; it is compared numerically
     * with amortization period ids.
     */
    private final long curPeriodId;
    // 重新生成租金结算时的起始序号
    private int beginIndex4Generate = 0;

    public RentSettleGenerator4LeaseChange(DynamicObject leaseContract, DynamicObject interestDetail, long curPeriodId) {
        super(null);
        this.leaseContract = leaseContract;
        this.interestDetail = interestDetail;
        this.curPeriodId = curPeriodId;
    }

    @Override
    public void reverse() {
        throw new KDBizException(ResManager.loadKDString("用于租赁变更的租金结算生成器不支持反冲。", "RentSettleGenerator4LeaseChange_4", "fi-fa-business"));
    }

    @Override
    public void generate() {
        throw new KDBizException(ResManager.loadKDString("用于租赁变更的租金结算生成器不支持正常生成。", "RentSettleGenerator4LeaseChange_1", "fi-fa-business"));
    }

    @Override
    protected int getBeginIndex4Generate() {
        return beginIndex4Generate;
    }

    @Override
    protected boolean isBeginGenerate(final long amortizationPeriodId) {
        // Restricts the parent to the same periods that deleteSubsequentRentSettle removed, so
        // regenerated records replace exactly the deleted range.
        return amortizationPeriodId >= this.curPeriodId;
    }

    /**
     * The order is required: the begin index is computed from the records before they are deleted,
     * and the deletion happens before generation so old and new settlements for the same periods
     * never coexist.
     */
    public void regenerate() {
        List<DynamicObject> rentSettleList = new ArrayList<>(32);

        // 重新计算之前删除
        DynamicObjectCollection allRentSettles = queryAllRentSettle();
        deleteRentSettleAndSetBeginIndex(allRentSettles);
        // 重新生成
        rentSettleList.addAll(super.generateByInterestDetail(interestDetail, leaseContract));

        LeaseUtil.saveRentSettle(rentSettleList.toArray(new DynamicObject[0]), true);
    }

    /**
     * Relies on allRentSettles being sorted by period ascending, so the first match is the
     * earliest settlement at or after the current period. Example: bills ending -1, -2, -3 for the
     * previous, current and next periods give beginIndex4Generate 2.
     */
    private void deleteRentSettleAndSetBeginIndex(DynamicObjectCollection allRentSettles) {
        DynamicObject rentSettle = null;
        // 查询当前期间及以后的第一个租金结算
        for (DynamicObject dyn : allRentSettles) {
            final long amortizationPeriodId = dyn.getLong("amortizationperiod");
            if (amortizationPeriodId >= curPeriodId) {
                rentSettle = dyn;
                break;
            }
        }

        if (rentSettle != null) {
            // 单据编号最后一段为序号，从该序号开始重新生成
            final Tuple<String, String> billNoTuple = splitBillNo(rentSettle.getString("billno"));
            // parseInt throws NumberFormatException if the text after the last hyphen is not a
            // plain integer.
            beginIndex4Generate = Integer.parseInt(billNoTuple.item2);
        } else {
            // No settlement reaches the current period, so numbering continues after the existing
            // ones: 3 existing settlements give 4.
            beginIndex4Generate = allRentSettles.size() + 1;
        }

        deleteSubsequentRentSettle();
    }

    private void deleteSubsequentRentSettle() {
        QFilter[] filters = new QFilter[]{
                new QFilter("leasecontract", "=", leaseContract.getLong("id")),
                new QFilter("amortizationperiod", ">=", this.curPeriodId)
        };
        LeaseUtil.deleteRentSettle(filters, true);
    }

    private DynamicObjectCollection queryAllRentSettle() {
        QFilter[] filters = new QFilter[]{
                new QFilter("leasecontract", "=", leaseContract.getLong("id"))
        };
        String selectFields = Fa.comma("id", "billno", "amortizationperiod");
        return QueryServiceHelper.query("fa_lease_rent_settle", selectFields, filters, "amortizationperiod ASC");
    }

    private Tuple<String, String> splitBillNo(String billNo) {
        // Splits at the last hyphen, so "A-B-07" yields ("A-B", "07"); a bill number without a
        // hyphen makes substring(0, -1) throw.
        int index = billNo.lastIndexOf("-");
        String contractNumber = billNo.substring(0, index);
        String seq = billNo.substring(index + 1);
        return new Tuple<>(contractNumber, seq);
    }

}
