/*
 * Checks a batch of lease termination requests against contract data, main-book periods,
 * downstream asset cards, pending lease change bills and amortization and interest records, and
 * returns localized error messages. validate runs the required-field check first and stops there
 * if it fails, because the later checks query by contract id and compare the dates. Three
 * database-backed checks then each add messages, and all of them share the params list. Each
 * message carries a 1-based row number, which is the request's position in that list, and the
 * combined list is sorted as plain strings.
 */
package kd.fi.fa.business.validator.lease;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.enums.lease.TransitionPlan;
import kd.fi.fa.business.lease.LeaseFutureBizChecker;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.model.LeaseTerminationParam;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 终止校验器
 *
 */
public class TerminationValidator {

    /**
     * Requests in row order; index plus one is the row number used in every message. The list
     * reference is kept as given and read by every check.
     */
    private final List<LeaseTerminationParam> params;

    /**
     * Null or empty input is not rejected here; validate reports it as "no matching contract".
     */
    public TerminationValidator(List<LeaseTerminationParam> params) {
        this.params = params;
    }

    /**
     * The sort is lexicographic, so row numbers are not ordered numerically: "第10行" sorts before
     * "第2行" because '1' is less than '2'. If a contract id is not found, validateData stops, but
     * the change-bill and amortization checks still run.
     */
    public List<String> validate() {
        List<String> errorInfo = validateMustInput();
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }
        errorInfo.addAll(validateData());
        errorInfo.addAll(validateLeaseChangePush());
        errorInfo.addAll(checkAmortizationPeriodIsNull());
        return errorInfo.stream().sorted(Comparator.naturalOrder()).collect(Collectors.toList());
    }

    /**
     * Collects every missing field on every row instead of stopping at the first one. Ids are
     * primitive longs, so an id of 0 counts as missing.
     */
    private List<String> validateMustInput() {
        List<String> errorInfo = new ArrayList<>(16);
        if (params == null || params.isEmpty()) {
            errorInfo.add(ResManager.loadKDString("无符合条件的合同。", "TerminationValidator_0", "fi-fa-business", new Object[0]));
            return errorInfo;
        }
        int seq = 1;
        for (LeaseTerminationParam param : params) {
            long contractId = param.getContractId();
            if (contractId == 0) {
                String error = String.format(ResManager.loadKDString("第%s行：租赁合同不能为空。", "TerminationValidator_1", "fi-fa-business", new Object[0]), seq);
                errorInfo.add(error);
            }
            Date leaseTerminationDate = param.getTerminationDate();
            if (leaseTerminationDate == null) {
                String error = String.format(ResManager.loadKDString("第%s行：租赁终止日不能为空。", "TerminationValidator_2", "fi-fa-business", new Object[0]), seq);
                errorInfo.add(error);
            }
            long changeModeId = param.getChangeModeId();
            if (changeModeId == 0) {
                String error = String.format(ResManager.loadKDString("第%s行：减少方式不能为空。", "TerminationValidator_3", "fi-fa-business", new Object[0]), seq);
                errorInfo.add(error);
            }
            seq++;
        }
        return errorInfo;
    }

    /**
     * Row-level business rules. Contracts, main-book period end dates and non-ready cards are each
     * fetched once for the whole batch before the per-row loop.
     */
    private List<String> validateData() {
        List<String> errorInfo = new ArrayList<>(16);
        Set<Long> contractIdSet = params.stream().map(LeaseTerminationParam::getContractId).collect(Collectors.toSet());
        String contractFields = Fa.comma("id", "org", "leasetermstartdate", "leaseenddate", "sysswitchdate", "assetqtycreate", "isexempt", "transitionplan", "sourcetype", "initconfirmdate");
        DynamicObjectCollection contracts = QueryServiceHelper.query("fa_lease_contract", contractFields, new QFilter("id", "in", contractIdSet).toArray());
        Map<Long, DynamicObject> contractMap = contracts.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        // Every requested id must resolve, because the loop below reads fields from
        // contractMap.get without a null check. contractIdSet is reduced to the missing ids only
        // for the message, which is safe only because the method returns right after.
        if (!contractMap.keySet().containsAll(contractIdSet)) {
            contractIdSet.removeAll(contractMap.keySet());
            String error = String.format(ResManager.loadKDString("根据合同id找不到对应的合同数据：%s。", "TerminationValidator_4", "fi-fa-business", new Object[0]), contractIdSet.toString());
            errorInfo.add(error);
            return errorInfo;
        }

        Set<Long> orgIdSet = contracts.stream().map(v -> v.getLong("org")).collect(Collectors.toSet());
        // Gives each org's main-book current period end date, which is the upper bound for the
        // termination date.
        Map<Long, Date> endDateMap = getMainBookByOrgIds(orgIdSet);

        // Cards are traced downstream both from the contract form and from its initialization
        // form, and the two sets of card ids are merged. If neither form has cards, cardIds stays
        // empty.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("fa_lease_contract", contractIdSet.toArray(new Long[0]));
        Map<String, HashSet<Long>> initTargetBills = BFTrackerServiceHelper.findTargetBills("fa_lease_contract_init", contractIdSet.toArray(new Long[0]));
        Set<Long> cardIds = new HashSet<>(contractIdSet.size());
        if (targetBills.get("fa_card_real") != null) {
            cardIds.addAll(targetBills.get("fa_card_real"));
        }
        if (initTargetBills.get("fa_card_real") != null) {
            cardIds.addAll(initTargetBills.get("fa_card_real"));
        }
        // Finds cards whose bizstatus is anything other than READY. Their srcbillid values are
        // then compared against contract ids in the loop.
        QFilter[] filters = {new QFilter("id", "in", cardIds), new QFilter("bizstatus", "!=", BizStatusEnum.READY.name())};
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "srcbillid", filters);
        Set<Long> unReadyContractIds = realCards.stream().map(v -> v.getLong("srcbillid")).collect(Collectors.toSet());

        // Rows are numbered again from 1 and follow params order, so duplicate contract ids in the
        // input are each checked and reported under their own row.
        int seq = 1;
        for (LeaseTerminationParam param : params) {
            long contractId = param.getContractId();
            DynamicObject leaseContract = contractMap.get(contractId);
            Date leaseTermStartDate = leaseContract.getDate("leasetermstartdate");
            Date leaseEndDate = leaseContract.getDate("leaseenddate");
            long orgId = leaseContract.getLong("org");
            Date curPeriodEndDate = endDateMap.get(orgId);
            int assetQtyCreate = leaseContract.getInt("assetqtycreate");
            boolean isExempt = leaseContract.getBoolean("isexempt");
            String transitionPlan = leaseContract.getString("transitionplan");
            String sourceType = leaseContract.getString("sourcetype");
            Date initConfirmDate = leaseContract.getDate("initconfirmdate");
            Date sysSwitchDate = leaseContract.getDate("sysswitchdate");
            Date leaseTerminationDate = param.getTerminationDate();
            Date renewalEndDate = param.getRenewalEndDate();

            // Picks the lower bound. For source type A with transition plan A or C, the bound is
            // the lease term start date; every other contract uses the initial confirmation date.
            // The termination date may equal the bound, because only a negative comparison is
            // rejected.
            boolean checkLeaseTermStartDate = LeaseContractSourceType.A.name().equals(sourceType)
                    && (TransitionPlan.A.name().equals(transitionPlan) || TransitionPlan.C.name().equals(transitionPlan));
            if (checkLeaseTermStartDate) {
                if (DateUtil.compareDate(leaseTerminationDate, leaseTermStartDate) < 0) {
                    String leaseTermStartDateStr = DateUtil.getShortDate().format(leaseTermStartDate);
                    String error = String.format(ResManager.loadKDString("第%1$s行：“租赁终止日”必须在租赁期开始日[%2$s]之后。", "TerminationValidator_5", "fi-fa-business", new Object[0]), seq, leaseTermStartDateStr);
                    errorInfo.add(error);
                }
            } else {
                if (DateUtil.compareDate(leaseTerminationDate, initConfirmDate) < 0) {
                    String initConfirmDateStr = DateUtil.getShortDate().format(initConfirmDate);
                    String error = String.format(ResManager.loadKDString("第%1$s行：“租赁终止日”必须在初始确认日[%2$s]之后。", "TerminationValidator_6", "fi-fa-business", new Object[0]), seq, initConfirmDateStr);
                    errorInfo.add(error);
                }
            }

            // The termination date may fall on the main book's current period end date but not
            // after it.
            if (DateUtil.compareDate(leaseTerminationDate, curPeriodEndDate) > 0) {
                String curPeriodEndDateStr = DateUtil.getShortDate().format(curPeriodEndDate);
                String error = String.format(ResManager.loadKDString("第%1$s行：“租赁终止日”不能大于主账簿当前期间结束日[%2$s]。", "TerminationValidator_7", "fi-fa-business", new Object[0]), seq, curPeriodEndDateStr);
                errorInfo.add(error);
            }

            // Applies only to source type B. The termination date may not be before the system
            // switch date, though equal is allowed.
            if (LeaseContractSourceType.B.name().equals(sourceType) && DateUtil.compareDate(leaseTerminationDate, sysSwitchDate) < 0) {
                String sysSwitchDateStr = DateUtil.formatToString(sysSwitchDate);
                String error = String.format(ResManager.loadKDString("第%1$s行：初始化合同的“租赁终止日”不能早于系统切换日[%2$s]。", "TerminationValidator_8", "fi-fa-business", new Object[0]), seq, sysSwitchDateStr);
                errorInfo.add(error);
            }

            // A renewal end date is accepted only when LeaseUtil.isExpirationTermination judges
            // the termination against the lease end date. It must then be strictly later, so a
            // renewal end equal to the termination date is rejected by the <= 0 test.
            if (renewalEndDate != null) {
                if (!LeaseUtil.isExpirationTermination(leaseEndDate, leaseTerminationDate)) {
                    String error = String.format(ResManager.loadKDString("第%s行：提前终止的合同不能录入“续租结束日”。", "TerminationValidator_9", "fi-fa-business", new Object[0]), seq);
                    errorInfo.add(error);
                } else {
                    if (DateUtil.compareDate(renewalEndDate, leaseTerminationDate) <= 0) {
                        String error = String.format(ResManager.loadKDString("第%s行：“续租结束日”必须大于“租赁终止日”。", "TerminationValidator_10", "fi-fa-business", new Object[0]), seq);
                        errorInfo.add(error);
                    }
                }
            }

            // A row is blocked if any traced card of its contract is not READY.
            if (unReadyContractIds.contains(contractId)) {
                String error = String.format(ResManager.loadKDString("第%s行：合同下推的卡片为非就绪状态，不允许终止租赁。", "TerminationValidator_11", "fi-fa-business", new Object[0]), seq);
                errorInfo.add(error);
            }

            // The row is rejected only when the contract is not exempt and its assetqtycreate
            // value is positive.
            if (!isExempt && assetQtyCreate > 0) {
                String error = String.format(ResManager.loadKDString("第%s行：合同未下推生成卡片，不允许终止租赁。", "TerminationValidator_12", "fi-fa-business", new Object[0]), seq);
                errorInfo.add(error);
            }

            // Only later change bills that touch the discount rate or the payment rule entries
            // count as blocking; changes to other items after the termination date are ignored.
            Set<String> includeItemNumbers = new HashSet<>(4);
            includeItemNumbers.add("discountrate");
            includeItemNumbers.add("payruleentryentity");
            if (LeaseFutureBizChecker.existFutureLeaseChangeBill(null, contractId, leaseTerminationDate, includeItemNumbers)) {
                String error = String.format(ResManager.loadKDString("第%s行：合同存在后续影响财务信息的租赁变更单，不允许终止租赁。", "TerminationValidator_13", "fi-fa-business", new Object[0]), seq);
                errorInfo.add(error);
            }

            seq++;
        }
        return errorInfo;
    }

    /**
     * Uses one query for the whole batch, looking for change bills on these contracts whose
     * pushstatus is "A". Every row whose contract has such a bill gets its own message, including
     * repeated contract ids.
     */
    private List<String> validateLeaseChangePush() {
        List<String> errorInfo = new ArrayList<>(16);
        List<Long> contractIds = params.stream().map(LeaseTerminationParam::getContractId).collect(Collectors.toList());
        DynamicObjectCollection leaseChangeBills = QueryServiceHelper.query("fa_lease_change_bill", "leasecontract",
                new QFilter[]{new QFilter("leasecontract", "in", contractIds), new QFilter("pushstatus", "=", "A")});
        Set<Long> needPushContractIds = leaseChangeBills.stream().map(v -> v.getLong("leasecontract")).collect(Collectors.toSet());
        for (int i = 0; i < params.size(); i++) {
            LeaseTerminationParam param = params.get(i);
            long contractId = param.getContractId();
            if (needPushContractIds.contains(contractId)) {
                String error = String.format(ResManager.loadKDString("第%s行：合同存在未下推的租赁变更单，请先下推。", "TerminationValidator_14", "fi-fa-business", new Object[0]), i + 1);
                errorInfo.add(error);
            }
        }
        return errorInfo;
    }

    /**
     * Because queryOne is used, at most one rent-settle record and one interest-detail record are
     * examined, and at most one message is returned. The matched contract always lies in
     * contractIds, so a rent-settle hit always returns early. The interest-detail query therefore
     * runs only when no rent-settle record has amortization period 0.
     */
    private List<String> checkAmortizationPeriodIsNull() {
        List<String> errorInfo = new ArrayList<>(1);
        List<Long> contractIds = params.stream().map(LeaseTerminationParam::getContractId).collect(Collectors.toList());
        QFilter[] rentSettleFilters = {new QFilter("leasecontract", "in", contractIds),
                new QFilter("amortizationperiod", "=", 0L)};
        DynamicObject rentSettle = QueryServiceHelper.queryOne("fa_lease_rent_settle", "leasecontract", rentSettleFilters);
        if (rentSettle != null) {
            long existsNullPeriodContractId = rentSettle.getLong("leasecontract");
            // Only the first row carrying the matched contract is reported, even if the contract
            // appears on several rows.
            for (int i = 0; i < params.size(); i++) {
                LeaseTerminationParam param = params.get(i);
                long contractId = param.getContractId();
                if (contractId == existsNullPeriodContractId) {
                    String error = String.format(ResManager.loadKDString("第%s行：存在摊销与计息的“摊销期间”为空，请先维护会计期间并升级数据。", "TerminationValidator_15", "fi-fa-business", new Object[0]), i + 1);
                    errorInfo.add(error);
                    return errorInfo;
                }
            }
        }
        // The condition sits on the detailentry sub-entries, so one bad entry is enough to match
        // the whole interest-detail record.
        QFilter[] interestDetailFilters = {new QFilter("leasecontract", "in", contractIds),
                new QFilter(Fa.dot("detailentry", "amortizationperiod"), "=", 0L)};
        DynamicObject interestDetail = QueryServiceHelper.queryOne("fa_interest_detail", "leasecontract", interestDetailFilters);
        if (interestDetail != null) {
            long existsNullPeriodContractId = interestDetail.getLong("leasecontract");
            for (int i = 0; i < params.size(); i++) {
                LeaseTerminationParam param = params.get(i);
                long contractId = param.getContractId();
                if (contractId == existsNullPeriodContractId) {
                    String error = String.format(ResManager.loadKDString("第%s行：存在计息明细的“摊销期间”为空，请先维护会计期间并升级数据。", "TerminationValidator_16", "fi-fa-business", new Object[0]), i + 1);
                    errorInfo.add(error);
                    return errorInfo;
                }
            }
        }

        return errorInfo;
    }

    /**
     * Maps each org to its main book's current period end date. An org without a main book is
     * absent, so the caller gets null for it. Collectors.toMap throws IllegalStateException if one
     * org has two main-book rows.
     */
    private Map<Long, Date> getMainBookByOrgIds(Set<Long> orgIdSet) {
        QFilter[] filters = {new QFilter("ismainbook", "=", true), new QFilter("org", "in", orgIdSet)};
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", "org, curperiod.enddate enddate", filters);
        return assetBooks.stream().collect(Collectors.toMap(v -> v.getLong("org"), v -> v.getDate("enddate")));
    }

}
