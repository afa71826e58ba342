/*
 * Reverses the termination of the lease contracts whose ids are passed in, doing every change in
 * one transaction while a parent lock is held. handle() loads the contracts into contract4Update
 * and builds the lock from them. Inside the transaction it unaudits and deletes clear bills,
 * deletes renewal contracts, strips source-type B interest rows and rent settlements for contracts
 * not terminated at expiration, resets and saves the contracts, and then stamps the termination
 * records as undone. Any throwable marks the transaction for rollback and is rethrown, and the
 * lock is released in finally only if it was obtained.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.lease.InterestDetailSourceType;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.enums.lease.RentSettleSourceType;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.pclock.PcLockUtils;
import kd.fi.fa.business.pclock.inter.PcParentLock;
import kd.fi.fa.business.pclock.po.PcParentLockParameter;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁合同撤销终止处理
 */
public class LeaseUndoTerminationHandler {
    private static final Log logger = LogFactory.getLog(LeaseUndoTerminationHandler.class);
    /**
     * Ids of the contracts to restore; used to load the contracts and also as the filter for the
     * termination records.
     */
    private final List<Long> contractIds;

    /**
     * Filled by prepareContractDate and read by every later step, so it must be loaded before any
     * of them runs.
     */
    private DynamicObject[] contract4Update;

    public LeaseUndoTerminationHandler(List<Long> contractIds) {
        this.contractIds = contractIds;
    }

    public void handle() {
        prepareContractDate();
        PcParentLockParameter parentLockParameter = null;
        try {
            // The lock is built from the loaded contracts and taken before the transaction opens;
            // if this call throws, parentLockParameter stays null and nothing is unlocked.
            parentLockParameter = LeaseTerminationPcLockServiceUtils.getPcLockTryLockForNoTer(Arrays.asList(contract4Update));
            try (TXHandle h = TX.required()) {
                try {
                    // The three delete steps read clearbill, renewalcontractid and
                    // leaseterminationdate from the contracts, which updateLeaseContractBaseInfo
                    // clears, so they must run before it.
                    deleteClearBillAndRestoresCard();

                    deleteRenewalContract();

                    deleteReversalRentSettle();

                    updateLeaseContractBaseInfo();
                    // The reset contracts are saved through the "save" operation of
                    // fa_lease_contract, and the result goes to
                    // FaCommonUtils.handleOperationResult.
                    OperationResult result = OperationServiceHelper.executeOperate("save", "fa_lease_contract", contract4Update, OperateOption.create());
                    FaCommonUtils.handleOperationResult(result);

                    // Runs last, after the contracts are saved, and inside the same transaction.
                    updateTerminationRecords();
                } catch (Throwable e) {
                    // Rolls back the deletions and saves already made in this transaction before
                    // the error propagates.
                    h.markRollback();
                    logger.error("handle", e);
                    throw e;
                }
            }
        } catch (Exception e) {
            logger.error("LeaseUndoTerminationHandler", e);
            throw e;
        } finally {
            if ( parentLockParameter != null ) {
                PcParentLockParameter parentunLockParameter = LeaseTerminationPcLockServiceUtils.getPcParentUnLockParameterForNoTer(parentLockParameter);
                PcParentLock pcParentUnLock = PcLockUtils.createParentLock(parentunLockParameter);
                pcParentUnLock.unlock();
            }
        }
    }

    private void prepareContractDate() {
        contract4Update = BusinessDataServiceHelper.load(contractIds.toArray(), EntityMetadataCache.getDataEntityType("fa_lease_contract"));
    }

    /**
     * 如果有终止清算单，需要删除，
     * 先反审核终止清算单，然后再删除
     */
    private void deleteClearBillAndRestoresCard() {
        // Each contract adds at most one clear bill id.
        List<Long> clearBillIdList = new ArrayList<>(contractIds.size());
        for (DynamicObject contract : contract4Update) {
            DynamicObject clearBill = contract.getDynamicObject("clearbill");
            if (clearBill != null) {
                clearBillIdList.add(clearBill.getLong("id"));
            }
        }

        // Without clear bills, both the unaudit and the delete operation are skipped.
        if (clearBillIdList.isEmpty()) {
            return;
        }

        OperateOption operate = OperateOption.create();
        // These option variables, each set to the string "true", are passed to the fa_clearbill
        // unaudit operation.
        operate.setVariableValue("unAuditFromLease", "true");
        operate.setVariableValue("ignoreSourceFlagValidate", "true");
        operate.setVariableValue("ishasright", String.valueOf(true));

        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "fa_clearbill", clearBillIdList.toArray(new Long[0]), operate);
        FaCommonUtils.handleOperationResult(result);

        operate = OperateOption.create();
        // The delete runs only after the unaudit result has been handled.
        operate.setVariableValue("deleteClearBillByUnAudit", "true");
        operate.setVariableValue("ishasright", String.valueOf(true));
        result = OperationServiceHelper.executeOperate("delete", "fa_clearbill", clearBillIdList.toArray(new Long[0]), operate);
        FaCommonUtils.handleOperationResult(result);
    }

    /**
     * 如果有续租合同，那需要先删除
     */
    private void deleteRenewalContract() {
        List<Long> contractId4Delete = new ArrayList<>(contractIds.size());
        for (DynamicObject contract : contract4Update) {
            long renewalContractId = contract.getLong("renewalcontractid");
            // A value of 0 is treated as no renewal contract.
            if (renewalContractId != 0) {
                contractId4Delete.add(renewalContractId);
            }
        }
        if (!contractId4Delete.isEmpty()){
            OperateOption option = OperateOption.create();
            option.setVariableValue("deleteFromUndoTermination", "true");
            // The renewal contracts are deleted through the fa_lease_contract delete operation
            // with the deleteFromUndoTermination flag set.
            OperationResult result = OperationServiceHelper.executeOperate("delete", "fa_lease_contract", contractId4Delete.toArray(new Object[0]), option);
            FaCommonUtils.handleOperationResult(result);
        }
    }

    /**
     * 非到期终止
     * 删除计息明细中来源类型为B的分录
     * 删除来源类型为B的租金结算单
     */
    private void deleteReversalRentSettle() {
        List<Long> earlyTerminationContractIds = new ArrayList<>(contractIds.size());
        for (DynamicObject contract : contract4Update) {
            Date leaseEndDate = contract.getDate("leaseenddate");
            Date leaseTerminationDate = contract.getDate("leaseterminationdate");
            // Only contracts that LeaseUtil does not classify as an expiration termination get
            // their B-source data removed.
            boolean isExpiration = LeaseUtil.isExpirationTermination(leaseEndDate, leaseTerminationDate);
            if ( !isExpiration ) {
                earlyTerminationContractIds.add(contract.getLong("id"));
            }
        }

        if ( earlyTerminationContractIds.isEmpty() ) {
            return;
        }

        // 计息明细
        QFilter interestDetailsFilter = new QFilter("leasecontract", "in", earlyTerminationContractIds);
        String selectFields = Fa.comma(Fa.dot("detailentry", "sourcetype"));
        // Only detailentry.sourcetype is loaded, so the later save writes back just the pruned
        // entry collections.
        DynamicObject[] interestDetails = BusinessDataServiceHelper.load("fa_interest_detail", selectFields, interestDetailsFilter.toArray());

        // 去掉来源类型为B的分录
        for (DynamicObject detail : interestDetails) {
            DynamicObjectCollection detailEntry = detail.getDynamicObjectCollection("detailentry");
            Iterator<DynamicObject> iterator = detailEntry.iterator();
            while ( iterator.hasNext() ) {
                DynamicObject row = iterator.next();
                String sourceType = row.getString("sourcetype");
                if ( InterestDetailSourceType.B.name().equals(sourceType) ) {
                    // Removing through the iterator avoids ConcurrentModificationException while
                    // the collection is being traversed.
                    iterator.remove();
                }
            }
        }
        // Persists the removed B rows for every loaded interest detail.
        SaveServiceHelper.save(interestDetails);

        // 删除来源类型为B的租金结算单
        QFilter[] rentSettleFilters = {
                new QFilter("leasecontract", "in", earlyTerminationContractIds),
                new QFilter("sourcetype", "=", RentSettleSourceType.B.name()) };
        LeaseUtil.deleteRentSettle(rentSettleFilters, true);
    }

    private void updateLeaseContractBaseInfo() {
        for (DynamicObject contract : contract4Update) {
            // Returns each contract to status A and clears the termination date, clear bill and
            // renewal link; both liability balances become zero.
            contract.set("bizstatus", LeaseContractBizStatus.A.name());
            contract.set("leaseterminationdate", null);
            contract.set("clearbill", null);
            contract.set("renewalcontractid", null);
            contract.set("leaseliaboribalance", BigDecimal.ZERO);
            contract.set("leaseliabbalance", BigDecimal.ZERO);
        }
    }

    private void updateTerminationRecords() {
        // Only records not yet undone are picked, so records from earlier undo operations keep
        // their original user and date.
        QFilter[] filters = {
                new QFilter("leasecontract", "in", contractIds),
                new QFilter("undotermination", "=", Boolean.FALSE)
        };
        String selectFields = Fa.comma("id", Fa.id("leasecontract"), Fa.id("amortizationperiod"),
                "undotermination",
                "undotermoperuser",
                "undotermoperdate");
        DynamicObject[] recordsArr = BusinessDataServiceHelper.load("fa_lease_term_records", selectFields, filters);
        // Every record in this batch gets the same user and the same timestamp.
        Long curUserId = RequestContext.get().getCurrUserId();
        Date undoTermOperationDate = new Date();
        for (DynamicObject records : recordsArr) {
            records.set("undotermination", Boolean.TRUE);
            records.set(Fa.id("undotermoperuser"), curUserId);
            records.set("undotermoperdate", undoTermOperationDate);
        }
        SaveServiceHelper.save(recordsArr);

        // Collectors.toMap throws IllegalStateException if two selected records share a lease
        // contract.
        Map<Long, Long> termRecordsMap = Arrays.stream(recordsArr)
                        .collect(Collectors.toMap(v -> v.getLong(Fa.id("leasecontract")), v -> v.getLong(Fa.id("amortizationperiod"))));
        // The contract-to-amortization-period map is passed to
        // LeaseUtil.updateRentSettleBillStatus with status "C".
        LeaseUtil.updateRentSettleBillStatus(termRecordsMap, "C");
    }
}
