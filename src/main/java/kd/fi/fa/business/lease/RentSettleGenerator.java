/*
 * Turns interest-detail rows into rent settlement bills, one per amortization period, and saves
 * each batch in a single call. generate uses source-type A rows from each contract's interest
 * detail, together with the overridable begin index and period filter. reverse first lets
 * InterestDetailGenerator add source-type B rows, then numbers the new bills after the contract's
 * existing settlements. Both paths share build, which groups the latest rows by period, sums rent
 * and interest, and takes date, end balance and rate from the period's rows.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.lease.InterestDetailSourceType;
import kd.fi.fa.business.enums.lease.RentSettleSourceType;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.po.GenInterestDetailParamPo;

/**
 * 摊销与计息（fa_lease_rent_settle）生成器：按计息明细的摊销期间汇总，每个期间一张，单据编号为 合同编号-序号
 */
public class RentSettleGenerator {

    private static final String LEASE_CONTRACT = "fa_lease_contract";

    /**
     * One entry per contract to process; generate reads only the contract ID from each entry.
     */
    private final List<GenInterestDetailParamPo> params;

    public RentSettleGenerator(List<GenInterestDetailParamPo> params) {
        this.params = params;
    }

    /**
     * 按合同的计息明细生成并保存摊销与计息
     */
    public void generate() {
        List<DynamicObject> rentSettles = new ArrayList<>(32);
        for (GenInterestDetailParamPo param : params) {
            // A contract with no interest detail is skipped, and nothing is saved when no bill was
            // built.
            DynamicObject interestDetail = InterestDetailGenerator.loadInterestDetail(param.getContractId());
            if (interestDetail == null) {
                continue;
            }
            DynamicObject leaseContract = BusinessDataServiceHelper.loadSingle(param.getContractId(), LEASE_CONTRACT);
            rentSettles.addAll(generateByInterestDetail(interestDetail, leaseContract));
        }
        if (!rentSettles.isEmpty()) {
            LeaseUtil.saveRentSettle(rentSettles.toArray(new DynamicObject[0]), true);
        }
    }

    /**
     * 提前终止：冲销终止日之后的计息（计息明细加来源为B的行），并按期间生成来源为B的摊销与计息
     */
    public void reverse() {
        List<DynamicObject> rentSettles = new ArrayList<>(32);
        for (DynamicObject interestDetail : new InterestDetailGenerator(params).reverse()) {
            long contractId = interestDetail.getLong(Fa.id("leasecontract"));
            DynamicObject leaseContract = BusinessDataServiceHelper.loadSingle(contractId, LEASE_CONTRACT);
            // Numbering continues after the settlements already stored for the contract. With 5
            // existing bills, beginIndex is 6 and the first new bill is numbered contract-6.
            int beginIndex = QueryServiceHelper.query("fa_lease_rent_settle", "id",
                    new QFilter[]{new QFilter("leasecontract", "=", contractId)}).size() + 1;
            rentSettles.addAll(build(interestDetail, leaseContract, InterestDetailSourceType.B.name(),
                    RentSettleSourceType.B.name(), beginIndex, false));
        }
        if (!rentSettles.isEmpty()) {
            LeaseUtil.saveRentSettle(rentSettles.toArray(new DynamicObject[0]), true);
        }
    }

    /**
     * 生成时的起始序号
     */
    protected int getBeginIndex4Generate() {
        // Hook for subclasses; by default generated bills are numbered from 1.
        return 1;
    }

    /**
     * 该摊销期间是否生成
     */
    protected boolean isBeginGenerate(long amortizationPeriodId) {
        // Only generate consults this hook, because reverse passes checkBegin as false. A period
        // rejected here is skipped without using up a sequence number.
        return true;
    }

    /**
     * 按计息明细中的最新数据生成摊销与计息（不保存）
     */
    protected List<DynamicObject> generateByInterestDetail(DynamicObject interestDetail, DynamicObject leaseContract) {
        return build(interestDetail, leaseContract, InterestDetailSourceType.A.name(), RentSettleSourceType.A.name(),
                getBeginIndex4Generate(), true);
    }

    private List<DynamicObject> build(DynamicObject interestDetail, DynamicObject leaseContract, String rowSourceType,
                                      String settleSourceType, int beginIndex, boolean checkBegin) {
        Map<Long, List<DynamicObject>> periodRows = new LinkedHashMap<>(64);
        // Only rows flagged as latest with the requested source type count. They are sorted by
        // date before grouping, and the LinkedHashMap keeps periods in the order of their earliest
        // row. Bills are therefore numbered in time order, and the last row of each list carries
        // the period's latest date.
        interestDetail.getDynamicObjectCollection("detailentry").stream()
                .filter(row -> row.getBoolean("latestdata") && rowSourceType.equals(row.getString("sourcetype")))
                .sorted((a, b) -> DateUtil.compareDate(a.getDate("date"), b.getDate("date")))
                .forEach(row -> periodRows.computeIfAbsent(row.getLong(Fa.id("amortizationperiod")), k -> new ArrayList<>(31)).add(row));

        List<DynamicObject> rentSettles = new ArrayList<>(periodRows.size());
        // seq grows only for bills that are actually built, so numbers have no gaps.
        int seq = beginIndex;
        for (Map.Entry<Long, List<DynamicObject>> entry : periodRows.entrySet()) {
            long periodId = entry.getKey();
            if (checkBegin && !isBeginGenerate(periodId)) {
                continue;
            }
            List<DynamicObject> rows = entry.getValue();
            BigDecimal rent = BigDecimal.ZERO;
            BigDecimal interest = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                rent = rent.add(row.getBigDecimal("leaseliabpay"));
                interest = interest.add(row.getBigDecimal("leaseliabint"));
            }
            // The first and last rows give the period's edges. For rows dated day 1 to day 31 of a
            // month, settledate and endleaseliab come from the day-31 row, irr comes from the
            // day-1 row, and interestdays is the row count, 31.
            DynamicObject lastRow = rows.get(rows.size() - 1);
            DynamicObject rentSettle = BusinessDataServiceHelper.newDynamicObject("fa_lease_rent_settle");
            rentSettle.set("billno", leaseContract.getString("number") + "-" + seq++);
            rentSettle.set("billstatus", BillStatus.C.name());
            rentSettle.set("org", leaseContract.getDynamicObject("org"));
            rentSettle.set("leasecontract", leaseContract);
            rentSettle.set("currency", leaseContract.getDynamicObject("currency"));
            rentSettle.set(Fa.id("amortizationperiod"), periodId);
            rentSettle.set("settledate", lastRow.getDate("date"));
            rentSettle.set("rent", rent);
            rentSettle.set("interest", interest);
            // 偿还的本金 = 租金 - 利息
            rentSettle.set("principal", rent.subtract(interest));
            rentSettle.set("endleaseliab", lastRow.getBigDecimal("endbalance"));
            rentSettle.set("interestdays", rows.size());
            rentSettle.set("irr", rows.get(0).getBigDecimal("realdailyrate"));
            rentSettle.set("sourcetype", settleSourceType);
            // srcid is 0 for newly built bills; the backup copy in LeaseContractAllDataCopy sets
            // it to the original bill's ID.
            rentSettle.set("srcid", 0L);
            rentSettles.add(rentSettle);
        }
        return rentSettles;
    }
}
