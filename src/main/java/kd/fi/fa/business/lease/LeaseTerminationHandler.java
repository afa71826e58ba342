/*
 * Terminates a batch of lease contracts in one transaction while holding a parent lock on them.
 * handle loads every contract named in params into contract4Save, then runs these steps in order:
 * clear bills for non-exempt contracts, renewal contracts for expiration terminations that have a
 * renewal end date, rent-settlement reversal for early terminations, and an update of status,
 * dates, clear bill and liability balances on the loaded contracts, which are then saved together.
 * Termination records are written last. Every helper looks contracts up in contract4Save by param
 * contract id, so prepareContractDate must run first. Any failure marks the transaction for
 * rollback and is rethrown, and the lock is released in finally.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.business.enums.lease.InterestDetailSourceType;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.lease.convert.AbstractLeaseContractConverter;
import kd.fi.fa.business.lease.convert.LeaseContract2LeaseContractConverter;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.model.LeaseTerminationParam;
import kd.fi.fa.business.pclock.PcLockUtils;
import kd.fi.fa.business.pclock.inter.PcParentLock;
import kd.fi.fa.business.pclock.po.PcParentLockParameter;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.po.GenInterestDetailParamPo;

public class LeaseTerminationHandler {

    private static final Log logger = LogFactory.getLog(LeaseTerminationHandler.class);

    /**
     * One entry per contract to terminate; every helper walks this list in its own order and reads
     * the contract id, termination date, change mode or renewal end date from it.
     */
    private final List<LeaseTerminationParam> params;

    /**
     * Contracts loaded once and keyed by id; writeBackSrcContract and updateLeaseContractBaseInfo
     * change these same objects, which are only persisted by the single save in handle.
     */
    private final Map<Long, DynamicObject> contract4Save = new HashMap<>(16);

    /**
     * Keeps the list reference as passed in; no loading or locking happens until handle is called.
     */
    public LeaseTerminationHandler(List<LeaseTerminationParam> params) {
        this.params = params;
    }

    public void handle() {
        prepareContractDate();
        Collection<DynamicObject> collection = contract4Save.values();
        PcParentLockParameter parentLockParameter = null;
        try {
            // The lock is taken on the loaded contracts before the transaction opens; if this call
            // throws, parentLockParameter stays null and finally skips the unlock.
            parentLockParameter = LeaseTerminationPcLockServiceUtils.getPcLockTryLock(collection);
            try (TXHandle h = TX.required()) {
                // Order matters: updateLeaseContractBaseInfo reads the clear bills created just
                // before it, and generateRenewalContract writes renewal ids onto contract4Save
                // objects that only the save below persists.
                try {
                    // 生成清理单
                    generateClearBill();
                    // 退租日期为到期日期,需要生成下期租赁合同
                    generateRenewalContract();

                    // 退租日期不为到期日期,转回租金支付结转
                    generateReversalRentSettle();
                    // 更新租赁合同信息
                    updateLeaseContractBaseInfo();
                    // 校验并且保存租赁合同
                    OperationResult result = OperationServiceHelper.executeOperate(
                            "save", "fa_lease_contract",
                            contract4Save.values().toArray(new DynamicObject[0]),
                            OperateOption.create());
                    // Termination records are written only after the result of the contract save
                    // has been handled; anything thrown up to here lands in the catch and rolls
                    // the batch back.
                    FaCommonUtils.handleOperationResult(result);

                    // 单据全部生成成功,生成退租记录
                    generateTerminationRecords();
                } catch (Throwable e) {
                    // Marking rollback undoes everything generated in this transaction, including
                    // bills and renewal contracts, before the same throwable is rethrown to the
                    // outer catch.
                    h.markRollback();
                    logger.error("handle", e);
                    throw e;
                }
            }
        } catch (Exception e) {
            // Logs failures from lock acquisition as well as the rethrown transaction failure,
            // then passes the exception on unchanged.
            logger.error("PcLockOperationServiceHelper", e);
            throw e;
        } finally {
            if (parentLockParameter != null) {
                // The unlock uses a parameter derived from the lock parameter, so it runs only
                // when locking returned one.
                PcParentLockParameter parentunLockParameter = LeaseTerminationPcLockServiceUtils.getPcParentUnLockParameter(parentLockParameter);
                PcParentLock pcParentUnLock = PcLockUtils.createParentLock(parentunLockParameter);
                pcParentUnLock.unlock();
            }
        }
    }

    private void prepareContractDate() {
        Object[] contractIds = params.stream().map(LeaseTerminationParam::getContractId).toArray();
        // One bulk load for all ids; repeated contract ids in params end up as a single map entry
        // because the map is keyed by id.
        DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIds, EntityMetadataCache.getDataEntityType("fa_lease_contract"));
        Stream.of(contracts).forEach(v -> {
            DynamicObject object = contract4Save.put(v.getLong("id"), v);
        });
    }

    /**
     * 生成清理单
     */
    private void generateClearBill() {
        // Exempt contracts are skipped; each other param makes one facade call with its contract
        // id, change mode and termination date.
        for (LeaseTerminationParam param : params) {
            long contractId = param.getContractId();
            DynamicObject leaseContract = contract4Save.get(contractId);
            boolean isExempt = leaseContract.getBoolean("isexempt");
            // 不适用准则,无法生成清理单
            if (isExempt) {
                continue;
            }

            Date leaseTerminationDate = param.getTerminationDate();
            long changeModeId = param.getChangeModeId();
            new ClearBillGenerateFacade().generateClearBillByLease(contractId, changeModeId, leaseTerminationDate);
        }
    }

    /**
     * 生成下期租赁合同
     */
    private void generateRenewalContract() {
        // Collects contract id to renewal end date only for terminations that
        // LeaseUtil.isExpirationTermination reports as at expiration and that carry a renewal end
        // date; early terminations and expirations without renewal add nothing.
        Map<Object, Date> contractDateMap = new HashMap<>(params.size());
        for (LeaseTerminationParam param : params) {
            long contractId = param.getContractId();
            DynamicObject leaseContract = contract4Save.get(contractId);
            Date leaseEndDate = leaseContract.getDate("leaseenddate");
            Date leaseTerminationDate = param.getTerminationDate();
            boolean isExpiration = LeaseUtil.isExpirationTermination(leaseEndDate, leaseTerminationDate);
            // 非期满退租,无需生成下期租赁合同
            if (!isExpiration) {
                continue;
            }

            Date renewalEndDate = param.getRenewalEndDate();
            // 无续租,无需生成下期租赁合同
            if (renewalEndDate != null) {
                contractDateMap.put(contractId, renewalEndDate);
            }
        }

        // With no qualifying contract, no converter is built and no save runs.
        if (contractDateMap.isEmpty()) {
            return;
        }

        AbstractLeaseContractConverter converter = new LeaseContract2LeaseContractConverter(contractDateMap);
        LeaseContractGenerator generator = new LeaseContractGenerator(converter);
        List<DynamicObject> newContractList = generator.generate(true);
        // 回写源合同的续租合同id
        writeBackSrcContract(newContractList);
        // 标识为续租保存
        OperateOption option = OperateOption.create();
        // This save carries save4Renewal=true, while the contract save in handle uses a bare
        // option.
        option.setVariableValue("save4Renewal", "true");
        OperationResult result = OperationServiceHelper.executeOperate(
                "save", "fa_lease_contract",
                newContractList.toArray(new DynamicObject[0]), option);
        FaCommonUtils.handleOperationResult(result);
    }

    /**
     * 转回租金支付结转
     */
    private void generateReversalRentSettle() {
        // 查询存在租金支付结转的合同
        Set<Object> contractIds = params.stream().map(LeaseTerminationParam::getContractId).collect(Collectors.toSet());
        // Reads only the leasecontract column of fa_lease_rent_settle for all param contracts; the
        // set keeps each contract id once however many settlement rows it has.
        QFilter rentSettleFilter = new QFilter("leasecontract", "in", contractIds);
        Set<Long> hasRentSettleContractIds = new HashSet<>(contractIds.size());
        try (DataSet rentSettleDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                "fa_lease_rent_settle", "leasecontract",
                rentSettleFilter.toArray(), null)) {
            for (Row row : rentSettleDataSet) {
                Long contractId = row.getLong("leasecontract");
                hasRentSettleContractIds.add(contractId);
            }
        }

        // A contract gets a reversal entry only if it has at least one rent settlement and is
        // terminated early. For example, contract A with settlements ended before its end date is
        // included with its termination date, and contract B without settlements is skipped even
        // if early.
        List<GenInterestDetailParamPo> paramPos = new ArrayList<>(params.size());
        for (LeaseTerminationParam param : params) {
            long contractId = param.getContractId();
            if (!hasRentSettleContractIds.contains(contractId)) {
                continue;
            }
            DynamicObject leaseContract = contract4Save.get(contractId);
            Date leaseEndDate = leaseContract.getDate("leaseenddate");
            Date leaseTerminationDate = param.getTerminationDate();
            boolean isExpiration = LeaseUtil.isExpirationTermination(leaseEndDate, leaseTerminationDate);
            // 非期满退租,需转回租金支付结转
            if (!isExpiration) {
                paramPos.add(new GenInterestDetailParamPo(contractId)
                        .buildTerminationDate(leaseTerminationDate));
            }
        }

        // All qualifying contracts go to a single RentSettleGenerator reverse call.
        if (!paramPos.isEmpty()) {
            new RentSettleGenerator(paramPos).reverse();
        }
    }

    private void updateLeaseContractBaseInfo() {
        // Balances are computed before the loop so they can be copied onto each contract.
        Map<Long, Tuple<BigDecimal, BigDecimal>> balanceMap = getLeaseLiabBalance();
        // 获取当前的清理单,回写租赁合同
        Set<Object> contractIds = params.stream().map(LeaseTerminationParam::getContractId)
                .collect(Collectors.toSet());
        QFilter clearBillFilter = new QFilter("srcbill", "in", contractIds);
        // Loads clear bills whose srcbill is one of the param contracts, keyed by srcbill.
        Map<Object, DynamicObject> clearBillMap = BusinessDataServiceHelper.loadFromCache(
                "fa_clearbill", "srcbill",
                clearBillFilter.toArray());
        // Collectors.toMap throws IllegalStateException if two clear bills have the same srcbill.
        Map<Long, DynamicObject> contractClearMap = clearBillMap.values().stream()
                .collect(Collectors.toMap(v -> v.getLong("srcbill"), v -> v));

        for (LeaseTerminationParam param : params) {
            long contractId = param.getContractId();
            DynamicObject leaseContract = contract4Save.get(contractId);
            Date leaseTerminationDate = param.getTerminationDate();
            // Every param contract gets status B and its termination date; clearbill is set to
            // null when no bill exists, such as for exempt contracts.
            leaseContract.set("bizstatus", LeaseContractBizStatus.B.name());
            leaseContract.set("leaseterminationdate", leaseTerminationDate);
            leaseContract.set("clearbill", contractClearMap.get(contractId));
            // Only early, non-exempt contracts with an interest detail appear in balanceMap; the
            // others keep their stored liability balances.
            if (balanceMap.containsKey(contractId)) {
                Tuple<BigDecimal, BigDecimal> tuple = balanceMap.get(contractId);
                leaseContract.set("leaseliaboribalance", tuple.item1);
                leaseContract.set("leaseliabbalance", tuple.item2);
            }
        }
    }

    /**
     * Copies each new contract's pk onto its source contract as renewalcontractid.
     */
    private void writeBackSrcContract(List<DynamicObject> newContract) {
        for (DynamicObject dyn : newContract) {
            DynamicObject srcContract = dyn.getDynamicObject("srccontract");
            if (srcContract == null) {
                logger.info(String.format("renewal contract【%s】: srcContract is null。",
                        dyn.getPkValue()));
                continue;
            }
            long srcContractId = srcContract.getLong("id");
            // The write goes onto the instance in contract4Save, not the srccontract reference
            // held by the new contract, so it is persisted by handle's save.
            srcContract = contract4Save.get(srcContractId);
            srcContract.set("renewalcontractid", dyn.getPkValue());
        }
    }

    /**
     * Builds contract id to (initial liability balance, liability balance) for early, non-exempt
     * terminations, using the latest interest-detail entries dated on or after the termination
     * date.
     */
    private Map<Long, Tuple<BigDecimal, BigDecimal>> getLeaseLiabBalance() {
        // 以退租日期为基准,更新租赁合同上的租赁初始负债和租赁负债金额
        Map<Long, Date> terminationDateMap = new HashMap<>(params.size());
        for (LeaseTerminationParam param : params) {
            long contractId = param.getContractId();
            DynamicObject leaseContract = contract4Save.get(contractId);
            Date leaseEndDate = leaseContract.getDate("leaseenddate");
            Date terminationDate = param.getTerminationDate();
            boolean isExpiration = LeaseUtil.isExpirationTermination(leaseEndDate, terminationDate);
            boolean isExempt = leaseContract.getBoolean("isexempt");
            // 期满退租和不适用准则的租赁合同,不更新租赁负债余额
            if (isExpiration || isExempt) {
                continue;
            }
            terminationDateMap.put(contractId, terminationDate);
        }

        Map<Long, Tuple<BigDecimal, BigDecimal>> balanceMap = new HashMap<>(terminationDateMap.size());
        if (terminationDateMap.isEmpty()) {
            return balanceMap;
        }

        // 查询计息明细
        QFilter interestDetailFilter = new QFilter("leasecontract", "in", terminationDateMap.keySet());
        String selectFields = Fa.comma("leasecontract",
                Fa.dot("detailentry", "date"), Fa.dot("detailentry", "leaseliabint"),
                Fa.dot("detailentry", "endbalance"), Fa.dot("detailentry", "beginbalance"),
                Fa.dot("detailentry", "sourcetype"), Fa.dot("detailentry", "latestdata")
        );
        DynamicObject[] interestDetails = BusinessDataServiceHelper.load("fa_interest_detail",
                selectFields, interestDetailFilter.toArray());

        // If a contract has more than one interest detail, the later one in the loaded array
        // overwrites the earlier map entry.
        for (DynamicObject detail : interestDetails) {
            DynamicObject leaseContract = detail.getDynamicObject("leasecontract");
            Date terminationDate = terminationDateMap.get(leaseContract.getLong("id"));

            BigDecimal leaseLiabOriBalance = BigDecimal.ZERO;
            BigDecimal leaseLiabBalance = BigDecimal.ZERO;
            DynamicObjectCollection detailEntry = detail.getDynamicObjectCollection("detailentry");
            // Worked example with termination on day T: a row on T with begin 1000 and interest 5
            // gives 1005 and 1000; later rows with interest 4 and 3 raise the first value to 1012.
            // The same-day row replaces any sum built so far, so the result depends on rows being
            // in date order. Without a same-day row, the liability balance stays zero and the
            // initial balance is only the later interest.
            for (DynamicObject row : detailEntry) {
                Date date = row.getDate("date");
                // 跳过退租日期之前的分录
                if (DateUtil.compareDate(date, terminationDate) < 0) {
                    continue;
                }

                // 跳过来源类型为B的分录
                String sourceType = row.getString("sourcetype");
                if (InterestDetailSourceType.B.name().equals(sourceType)) {
                    continue;
                }

                // 跳过非最新数据
                boolean latestData = row.getBoolean("latestdata");
                if (!latestData) {
                    continue;
                }

                // 退租当日:初始负债余额 = 期初余额 + 租赁负债利息
                // 退租当日:负债余额 = 期初余额
                if (DateUtil.isSameDay(date, terminationDate)) {
                    BigDecimal beginBalance = row.getBigDecimal("beginbalance");
                    leaseLiabOriBalance = beginBalance.add(row.getBigDecimal("leaseliabint"));
                    leaseLiabBalance = beginBalance;
                    continue;
                }

                BigDecimal leaseLiabInt = row.getBigDecimal("leaseliabint");
                leaseLiabOriBalance = leaseLiabOriBalance.add(leaseLiabInt);
            }

            balanceMap.put(leaseContract.getLong("id"),
                    new Tuple<>(leaseLiabOriBalance, leaseLiabBalance));
        }

        return balanceMap;
    }

    /**
     * Writes one fa_lease_term_records row per param, then marks the related rent settle bills
     * with status D.
     */
    private void generateTerminationRecords() {
        List<DynamicObject> termRecordsList = new ArrayList<>(params.size());
        // 获取租赁初始化信息
        Collection<DynamicObject> contracts = contract4Save.values();
        Set<Long> orgIdSet = contracts.stream().map(v -> v.getLong(Fa.id("org"))).collect(Collectors.toSet());
        QFilter leaseInitFilter = new QFilter("org", "in", orgIdSet);
        String selectFields = Fa.comma("org", "curperiod", "periodtype");
        // Loads lease init data for the contracts' orgs and re-keys it by org id so each contract
        // finds its current period.
        Map<Object, DynamicObject> leaseInitMap = BusinessDataServiceHelper.loadFromCache("fa_lease_init", selectFields,
                leaseInitFilter.toArray());
        leaseInitMap = leaseInitMap.values().stream().collect(Collectors.toMap(v -> v.getLong(Fa.id("org")), v -> v));

        // The user and timestamp are read once, so all records in the batch share them.
        Long curUserId = RequestContext.get().getCurrUserId();
        Date termOperationDate = new Date();
        for (LeaseTerminationParam param : params) {
            long contractId = param.getContractId();
            DynamicObject contract = contract4Save.get(contractId);
            long orgId = contract.getLong(Fa.id("org"));

            DynamicObject leaseInit = leaseInitMap.get(orgId);
            DynamicObject curPeriod = leaseInit.getDynamicObject("curperiod");
            // 摊销日期=当前期间的期初日期;如果退租日期在（期初日期，期末日期）的闭区间，则为退租日期
            Date beginDate = curPeriod.getDate("begindate");
            Date endDate = curPeriod.getDate("enddate");
            Date terminationDate = param.getTerminationDate();
            Date amortizationDate;
            // Both bounds are inclusive. For a period running from the 1st to the 30th, a
            // termination on the 15th gives amortization date 15th; one on the previous month's
            // 20th gives the 1st.
            if (DateUtil.compareShortDate(terminationDate, beginDate) >= 0
                    && DateUtil.compareShortDate(terminationDate, endDate) <= 0) {
                amortizationDate = terminationDate;
            } else {
                amortizationDate = beginDate;
            }

            DynamicObject records = BusinessDataServiceHelper.newDynamicObject(
                    "fa_lease_term_records");
            records.set(Fa.id("leasecontract"), contractId);
            // 退租日期
            records.set("leaseterminationdate", terminationDate);
            // 退租方式
            records.set(Fa.id("changemode"), param.getChangeModeId());
            // 续租止日
            records.set("renewalenddate", param.getRenewalEndDate());
            // 摊销日期
            records.set("amortizationdate", amortizationDate);
            // 摊销期间
            records.set("amortizationperiod", curPeriod);
            // 退租操作人
            records.set(Fa.id("termoperuser"), curUserId);
            // 退租操作日期
            records.set("termoperdate", termOperationDate);
            // 已撤消退租
            records.set("undotermination", Boolean.FALSE);
            // 撤消退租操作人
            records.set("undotermoperuser", null);
            // 撤消退租操作日期
            records.set("undotermoperdate", null);
            // Undo fields start as not undone with no user or date, ready for a later undo of the
            // termination.
            termRecordsList.add(records);
        }
        // 保存退租记录
        SaveServiceHelper.save(termRecordsList.toArray(new DynamicObject[0]));

        // Maps contract id to amortization period id for the status update; a repeated contract id
        // in params makes toMap throw.
        Map<Long, Long> termRecordsMap = termRecordsList.stream().collect(
                Collectors.toMap(v -> v.getLong(Fa.id("leasecontract")), v -> v.getLong(Fa.id("amortizationperiod"))));
        LeaseUtil.updateRentSettleBillStatus(termRecordsMap, "D");
    }
}
