/*
 * Validates a lease change bill at save, submit, audit, push and unaudit time; each public entry
 * point returns a list of localized error messages, and an empty list means the bill passes.
 * validate4Submit runs validate4Save first and returns at once if that fails; otherwise it
 * resolves the changed contract and appends every business sub-check in a fixed order without
 * stopping early. Most checks compare the original contract, taken from the bill's "leasecontract"
 * and often reloaded from cache, with the changed contract. Checks on vouchers and pay plans run
 * only when the bill's change fields include an item from EFFECTIVE_FIN_ITEMS. validate4Push can
 * also throw KDBizException instead of returning an error.
 */
package kd.fi.fa.business.validator.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.enums.lease.InterestAmortizeSchema;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.enums.lease.LeaseContractRentSettleStatus;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.enums.lease.PayFrequency;
import kd.fi.fa.business.lease.LeaseContractCal;
import kd.fi.fa.business.lease.LeaseFutureBizChecker;
import kd.fi.fa.business.lease.model.PayRuleCompareResult;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

public class LeaseChangeBillValidator {

    private static final Log logger = LogFactory.getLog(LeaseChangeBillValidator.class);
    /**
     * Change fields treated as affecting financial data; isEffectiveFinInfo intersects the bill's
     * change fields with this set, and that result gates the voucher and pay-plan checks on
     * submit, audit and unaudit.
     */
    private static final Set<String> EFFECTIVE_FIN_ITEMS = new HashSet<String>() {{
        add("payruleentryentity");
        add("leaseenddate");
        add("discountrate");
        add("leaser");
    }};

    /**
     * Collects every save-time error rather than stopping at the first, so one call can report a
     * blank bill number, a missing or abnormal contract, empty change items and removed change
     * items together.
     */
    public static List<String> validate4Save(DynamicObject bill) {
        /*单据编号不能为空校验*/
        List<String> errorInfo = new ArrayList<>(2);
        String billNo = bill.getString("billno");
        if (StringUtils.isBlank(billNo)) {
            errorInfo.add(ResManager.loadKDString("“单据编号”不能为空。", "LeaseChangeBillValidator_0", "fi-fa-business"));
        }

        /*原合同非空校验*/
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        if (leaseContract == null) {
            errorInfo.add(ResManager.loadKDString("“原合同”不能为空。", "LeaseChangeBillValidator_1", "fi-fa-business"));
        } else {
            /*原合同业务状态校验*/
            String bizStatus = leaseContract.getString("bizstatus");
            // The business-status check applies only to bills not loaded from the database, so a
            // bill that is already saved can be saved again after its contract's status has moved
            // away from "A".
            Boolean fromDatabase = bill.getDataEntityState().getFromDatabase();
            if (!fromDatabase && !LeaseContractBizStatus.A.name().equals(bizStatus)) {
                errorInfo.add(ResManager.loadKDString("“原合同”业务状态不是“正常”，不允许变更。", "LeaseChangeBillValidator_2", "fi-fa-business"));
            }
        }

        /*变更项目非空校验*/
        DynamicObjectCollection changeItems = bill.getDynamicObjectCollection("changeitems");
        if (changeItems.isEmpty()) {
            errorInfo.add(ResManager.loadKDString("“变更项目”不能为空。", "LeaseChangeBillValidator_3", "fi-fa-business"));
        }
        // 变更项目删除校验
        vadateChangeItemInDbIsChanged(bill, errorInfo);
        return errorInfo;
    }

    // 已保存的变更单不能删除变更项校验
    private static void vadateChangeItemInDbIsChanged(DynamicObject bill, List<String> errorInfo) {
        if (bill == null) {
            return;
        }
        Object id = bill.getPkValue();
        // The key is cast to Long, so this path expects a Long primary key; zero counts as an
        // unsaved bill.
        if (id == null || (Long) id == 0) {
            return;
        }
        // 判断如果数据库中不存在则不需要校验
        boolean isExistedBill = QueryServiceHelper.exists("fa_lease_change_bill", id);
        if (!isExistedBill) {
            return;
        }
        // 变更单的分录中已选的基础信息变更项
        DynamicObject changeBillInDb = BusinessDataServiceHelper.loadSingle(id, "fa_lease_change_bill",
                "changeitems");
        Set<Object> itemsSetInDb = new HashSet<>(8);
        DynamicObjectCollection itemsInDb = changeBillInDb.getDynamicObjectCollection("changeitems");
        for (DynamicObject changeItemInDb : itemsInDb) {
            DynamicObject item = changeItemInDb.getDynamicObject("fbasedataid");
            itemsSetInDb.add(item.getPkValue());
        }
        DynamicObjectCollection items = bill.getDynamicObjectCollection("changeitems");
        Set<Object> itemsSet = new HashSet<>(8);
        for (DynamicObject changeItem : items) {
            DynamicObject item = changeItem.getDynamicObject("fbasedataid");
            itemsSet.add(item.getPkValue());
        }
        // 保存前移除后剩余的就是被删除的变更项
        itemsSetInDb.removeAll(itemsSet);
        if (itemsSetInDb.size() > 0) {
            // 获取变更项
            Map<Object, DynamicObject> changItemsDyMap = BusinessDataServiceHelper.loadFromCache(itemsSetInDb.toArray(new Object[1]), "fa_change_item");
            Set<String> alsterSet = changItemsDyMap.values().stream().map(dynamicItem ->
                    dynamicItem.getString("name")).collect(Collectors.toSet());
            errorInfo.add(String.format(ResManager.loadKDString("已保存的变更单不能删除变更项%1$s。", "LeaseChangeBillValidator_4", "fi-fa-business"), alsterSet.toString()));
        }
    }

    /**
     * Callers may pass a null aftContract but must pass a non-null oriLeaseContract, because
     * checkExemptPropertyError reads it directly. The sub-check results are all appended even when
     * an earlier one reports errors, so a single submit can return messages from several groups.
     */
    public static List<String> validate4Submit(DynamicObject bill, DynamicObject aftContract, DynamicObject oriLeaseContract) {
        //1.数据合法性校验
        List<String> errorInfo = validate4Save(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        //合同
        if (aftContract == null) {
            // With no changed contract supplied, the bill's "changebakcontract" is reloaded from
            // cache by its key, so the checks below see the full stored contract rather than the
            // reference held on the bill.
            aftContract = bill.getDynamicObject("changebakcontract");
            aftContract = reloadContractFromCache(aftContract.getPkValue());
        }

        //2.业务规则校验(子规则)
        //0.系统初始化是否启用校验
        errorInfo.addAll(checkLeaseInitEnable(bill));

        //1.合同初始条件校验
        errorInfo.addAll(checkLeaseContactAllowsChange(bill));

        //2.合同变更信息校验
        errorInfo.addAll(checkContractChangeInfo(bill, aftContract, oriLeaseContract));

        //3.变更项影响的财务数据变更校验
        errorInfo.addAll(checkForFinChanged(bill));

        //4.会计期间是否为空校验
        errorInfo.addAll(checkAmortizationPeriodIsNull(bill));


        errorInfo.addAll(checkAmortizeDateAftEffectiveDate(bill));

        return errorInfo;
    }

    /**
     * Audit repeats only the initialization check and the financial-impact check; the contract and
     * change-info checks of submit are not rerun here.
     */
    public static List<String> validate4Audit(DynamicObject bill) {
        /*单据审核前业务规则校验*/
        //1.系统初始化是否启用校验
        List<String> errorInfo = checkLeaseInitEnable(bill);

        //2.变更项影响的财务数据变更校验
        errorInfo.addAll(checkForFinChanged(bill));

        return errorInfo;
    }

    /*变更单下推前校验：
     * 同一合同不存在审核日期更早且未下推的变更单，
     * 主账簿已启用且财务卡片不是未来期间入账，
     * 变更生效日不超过主账簿下一期间结束日*/
    public static List<String> validate4Push(DynamicObject bill) {
        // Checks run in order and several return early: an unaudited bill returns no errors, and a
        // push status of "C" or "B", a missing or disabled main book, or a future-period financial
        // card ends validation with that single error.
        List<String> errorInfo = new ArrayList<>(8);
        String leaseChangeBillNo = bill.getString("billno");

        String billStatus = bill.getString("billstatus");
        // Only bills with status "C" are checked; any other status gives an empty list, which lets
        // the caller proceed as far as this validator is concerned.
        if (!"C".equals(billStatus)) {
            // 单据未审核，不做下推校验
            return errorInfo;
        }


        String pushStatus = bill.getString("pushstatus");
        if ("C".equals(pushStatus)) {
            errorInfo.add(String.format(ResManager.loadKDString("租赁变更单编号：%s 存在关联单据，不能重复下推。", "LeaseChangeBillValidator_5", "fi-fa-business"), leaseChangeBillNo));
            return errorInfo;
        } else if ("B".equals(pushStatus)) {
            errorInfo.add(String.format(ResManager.loadKDString("租赁变更单编号：%s 下推标识为无需下推，不能下推。", "LeaseChangeBillValidator_6",
                    "fi-fa-business"), leaseChangeBillNo));
            return errorInfo;
        }
        // 判断生效日期上期未下推租赁变更单
        long leaseContractId = bill.getLong(Fa.id("leasecontract"));
        Date effectiveDate = bill.getDate("effectivedate");
        Date audiDate = bill.getDate("auditdate");
        // Looks for another change bill on the same contract with an earlier audit date and push
        // status "A"; the strict "<" excludes this bill itself, and ordering is by audit date, not
        // by effective date.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("leasecontract", "=", leaseContractId),
                // 不走生效日期判断
                new QFilter("auditdate", "<", audiDate),
                new QFilter("pushstatus", "=", "A")
        };
        boolean existsNeedPush = QueryServiceHelper.exists("fa_lease_change_bill", qFilters);
        if (existsNeedPush) {
            errorInfo.add(String.format(ResManager.loadKDString("租赁变更单编号：%s 对应的合同存在历史变更生效的租赁变更单未下推。",
                    "LeaseChangeBillValidator_7", "fi-fa-business"), leaseChangeBillNo));
        }
        // 变更后合同的核算组织对应的主账簿
        DynamicObject aftContract = bill.getDynamicObject("aftcontract");
        // The main book is found through the org of the changed contract ("aftcontract"), not the
        // original contract.
        Long orgId = aftContract.getLong(Fa.id("org"));
        DynamicObject mainBookByOrg = FaUtils.getMainBookByOrg(orgId);
        if (mainBookByOrg == null) {
            errorInfo.add(ResManager.loadKDString("请先创建核算组织对应的主账簿。", "LeaseChangeBillValidator_8", "fi-fa-business"));
            return errorInfo;
        }
        if ("B".equals(mainBookByOrg.get("status"))) {
            errorInfo.add(ResManager.loadKDString("核算组织对应的主账簿未启用。", "LeaseChangeBillValidator_9",
                    "fi-fa-business"));
            return errorInfo;
        }

        // 存在当前期间时，校验财务卡片是否为未来期间入账
        Long periodId = mainBookByOrg.getLong("curperiod");
        // The card check runs only when the main book has a current period id above zero; with
        // zero the check is skipped and the neighbour-period lookup below still receives that id.
        if (periodId > 0) {
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "enddate",
                    new QFilter("id", "=", periodId).toArray());
            long leaseContractMasterId = aftContract.getLong("masterid");

            // The real card is matched on srcbillid equal to the changed contract's masterid and
            // excludes backup rows; if none exists the method throws instead of adding a message.
            DynamicObject realCard = QueryServiceHelper.queryOne("fa_card_real", "masterid", new QFilter[]{
                    new QFilter("isbak", "in", Boolean.FALSE),
                    new QFilter("srcbillid", "=", leaseContractMasterId)
            });
            // 要求：租赁合同变成失效以前租赁合同是有租赁资产卡片的
            if (realCard == null) {
                throw new KDBizException(ResManager.loadKDString("租赁合同关联的资产卡片丢失，请联系系统管理员。",
                        "LeaseChangeBillValidator_10", "fi-fa-business"));
            }

            Long masterId = realCard.getLong("masterid");
            Date endDate = period.getDate("enddate");
            // A financial card whose finaccountdate falls after the current period's end date is a
            // future-period entry, and its presence blocks the push.
            QFilter[] qFinFilter = new QFilter[]{
                    new QFilter("finaccountdate", ">", endDate),
                    new QFilter("realcardmasterid", "=", masterId)
            };

            boolean exists = QueryServiceHelper.exists("fa_card_fin", qFinFilter);
            if (exists) {
                errorInfo.add(String.format(ResManager.loadKDString("租赁变更单编号：%s 对应的财务卡片是未来期间入账卡片，不能下推。",
                        "LeaseChangeBillValidator_11", "fi-fa-business"), leaseChangeBillNo));
                return errorInfo;
            }
        }

        // 生效日期不超过主账簿的下一期间结束日
        DynamicObject mainBookNext = FaBizUtils.queryNeighborPeriod(periodId, 1);
        if (mainBookNext == null) {
            errorInfo.add(ResManager.loadKDString("未找到主账簿的下一期间，请先维护期间数据。", "LeaseChangeBillValidator_12", "fi-fa-business"));
            return errorInfo;
        }

        Date mainBookEndDateNext = mainBookNext.getDate("enddate");
        if (mainBookEndDateNext.before(effectiveDate)) {
            errorInfo.add(String.format(ResManager.loadKDString("租赁变更单编号：%s 变更生效日超过主账簿的下期结束日，不能下推。", "LeaseChangeBillValidator_13", "fi-fa-business")
                    , leaseChangeBillNo));
        }

        return errorInfo;
    }

    /**
     * All four checks run and their messages accumulate; none of them returns early.
     */
    public static List<String> validate4UnAudit(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>(4);

        // 合同业务状态校验
        if (!checkContractBizStatus(bill)) {
            errorInfo.add(ResManager.loadKDString("合同业务状态不是“正常”，不允许反审核。", "LeaseChangeBillValidator_14", "fi-fa-business"));
        }

        // 变更单存在下游不允许反审核
        if (checkLeaseChangeBillIsPush(bill)) {
            errorInfo.add(ResManager.loadKDString("存在下游单据，不允许反审核。", "LeaseChangeBillValidator_15", "fi-fa-business"));
        }

        // When the change touches financial items, vouchers are checked from the bill's
        // "amortizationdate" rather than from the current period used on submit, and pay plans on
        // or after the effective date must be neither pushed nor paid.
        if (isEffectiveFinInfo(bill)) {
            // 变更生效日后存在摊销与计息凭证
            if (checkRentSettleHasVoucherAfterAmortizationDate(bill)) {
                errorInfo.add(ResManager.loadKDString("变更生效日后摊销与计息已经生成凭证，不允许反审核。",
                        "LeaseChangeBillValidator_16", "fi-fa-business"));
            }
            // 变更生效日后存在下游单据或实际付款金额不为0
            errorInfo.addAll(checkPayPlanIsPushOrPaid(bill));
        }


        //1.未来生效的变更单校验
        if (checkFutureLeaseChange(bill)) {
            errorInfo.add(ResManager.loadKDString("已存在未来生效的租赁变更单，不允许反审核。", "LeaseChangeBillValidator_17", "fi-fa-business"));
        }

        return errorInfo;
    }

    /**
     * Groups the checks on whether the original contract may be changed: effective-date range,
     * allowed change items, any change bill already effective that day or later, and the existence
     * and audit status of the contract's cards.
     */
    private static List<String> checkLeaseContactAllowsChange(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>(8);
        //1.生效日期范围校验
        errorInfo.addAll(checkEffectiveDateRange(bill));
        //1.变更项是否允许变更校验
        errorInfo.addAll(checkChangeItems(bill));
        //1.已存在当天或未来生效的变更单校验
        if (checkFutureLeaseChange(bill)) {
            errorInfo.add(ResManager.loadKDString("已存在当天或未来生效的租赁变更单，不允许变更。", "LeaseChangeBillValidator_18", "fi-fa-business"));
        }
        //2.原合同是否生成财务卡片校验
        errorInfo.addAll(checkContractIsPushAndCardStatus(bill));
        return errorInfo;
    }

    /**
     * The exemption checks run first. The remaining checks run only when LeaseContractValidator
     * accepts the changed contract; otherwise its messages are wrapped into one error and the
     * rent-settle status, pay-rule and unchanged-field checks are skipped.
     */
    private static List<String> checkContractChangeInfo(DynamicObject bill, DynamicObject aftContract, DynamicObject oriLeaseContract) {
        List<String> errorInfo = new ArrayList<>(8);
        //1.合同豁免是否发生变化校验
        if (checkIsExemptChanged(bill, aftContract)) {
            errorInfo.add(ResManager.loadKDString("合同是否豁免发生变化，不允许变更。", "LeaseChangeBillValidator_19", "fi-fa-business"));
        }

        // 原合同为豁免合同时，变更后的合同须仍满足豁免条件
        if (checkExemptPropertyError(aftContract, oriLeaseContract)) {
            errorInfo.add(ResManager.loadKDString("原合同为豁免合同，不能变更为适用租赁期(月)大于12个月。",
                    "LeaseChangeBillValidator_43", "fi-fa-business"));
        }


        //2.校验合同信息是否可以提交
        List<String> contractSubmitValidateResult = LeaseContractValidator.validateContractForSubmit(aftContract);
        if (!contractSubmitValidateResult.isEmpty()) {
            // The submit-validation messages are joined with an empty separator, so each of them
            // must carry its own punctuation to stay readable.
            errorInfo.add(String.format(ResManager.loadKDString("变更后的合同信息存在以下问题，请修改：%s",
                    "LeaseChangeBillValidator_20", "fi-fa-business"), String.join("", contractSubmitValidateResult)));
        } else {
            //3.校验合同计息状态
            DynamicObject leaseContract = bill.getDynamicObject("leasecontract");

            String rentStatus = leaseContract.getString("rentsettlestatus");
            // A rent settle status of "A" on the original contract blocks the change, whatever
            // other fields were changed.
            if (LeaseContractRentSettleStatus.A.name().equals(rentStatus)) {
                errorInfo.add(ResManager.loadKDString("合同未计息，不允许变更。",
                        "LeaseChangeBillValidator_21", "fi-fa-business"));
            }

            //生成付款计划
            if (LeaseChangeUtil.isEffectPayPlan(bill)) {
                // Pay plan generation and amount calculation run on aftContract before the
                // pay-rule and rent-settle comparisons, so those comparisons see the changed
                // contract as recalculated; they run only when LeaseChangeUtil reports that the
                // change affects the pay plan.
                LeaseUtil.generatePayPlan4Chg(aftContract, oriLeaseContract);
                LeaseUtil.calLeaseContractAmount4Submit(aftContract);
                //4.校验变更生效日前是否存在付款规则变化校验
                errorInfo.addAll(isPayRuleChangedBeforeEffectiveDate(bill, aftContract, oriLeaseContract));

                // 5.校验是否从需要计息变更为无需计息
                errorInfo.addAll(checkRentSettleStatusChanged(bill, aftContract));
            }

            // 6.校验主要字段是否发生变化
            errorInfo.addAll(checkHasChanged(bill, aftContract));
        }
        return errorInfo;
    }


    /**
     * Returns an empty list when no change field is financial; otherwise it combines the voucher
     * check from the current period (or the effective date) with the pay-plan check.
     */
    private static List<String> checkForFinChanged(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>(4);
        if (!isEffectiveFinInfo(bill)) {
            return errorInfo;
        }
        //1.计息与摊销是否已生成凭证校验
        errorInfo.addAll(checkRentSettleHasVoucher4Submit(bill));
        //2.变更生效日之后的付款计划是否存在下游单据或实际付款金额不为0
        errorInfo.addAll(checkPayPlanIsPushOrPaid(bill));
        return errorInfo;
    }

    // 是否影响到财务信息
    private static boolean isEffectiveFinInfo(DynamicObject bill) {
        Set<String> changeFields = LeaseChangeUtil.getChangeFields(bill);
        changeFields.retainAll(EFFECTIVE_FIN_ITEMS);
        return !changeFields.isEmpty();
    }

    /**
     * Reports pay plans paid before the effective date whose monthly amortization slices have pay
     * dates on or after it, and suggests moving the effective date past the latest such date. It
     * does nothing when the org's "interest_amortize_schema" parameter is "A", which is also the
     * default when the parameter is not set.
     */
    private static List<String> checkAmortizeDateAftEffectiveDate(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>(1);
        Date effectiveDate = bill.getDate("effectivedate");
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        // Reloaded from cache so the full pay plan and pay rule entries are available; the bill's
        // contract reference is not used directly.
        leaseContract = BusinessDataServiceHelper.loadSingleFromCache(leaseContract.getPkValue(), "fa_lease_contract");
        DynamicObject org = leaseContract.getDynamicObject("org");
        String interestAmortizeSchema = SystemParamHelper.getStringParam("interest_amortize_schema",
                (Long) org.getPkValue(), InterestAmortizeSchema.A.name());
        if (InterestAmortizeSchema.A.name().equals(interestAmortizeSchema)) {
            return errorInfo;
        }

        List<Date> payDateList = new ArrayList<>();

        DynamicObjectCollection payPlanEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");
        for (DynamicObject row : payPlanEntry) {
            Date planPayDate = row.getDate("planpaydate");
            // 过滤计划付款日期在变更生效日之后的付款计划
            if (DateUtil.compareDate(planPayDate, effectiveDate) >= 0) {
                continue;
            }
            DynamicObject payItem = row.getDynamicObject("plan_payitem");
            // 过滤流程付款
            String acctClass = payItem.getString("accountingclass");
            // Only pay items whose accounting class is "A" go on; rows of any other class are
            // skipped.
            if (!"A".equals(acctClass)) {
                continue;
            }
            Date planStartDate = row.getDate("plan_startdate");
            Date planEndDate = row.getDate("plan_enddate");
            DynamicObject payRuleRow = LeaseUtil.getPayRuleRow(leaseContract, payItem.getLong("id"), planStartDate);
            String frequency = payRuleRow.getString("frequency");
            // 过滤一次付款 一次付款摊销期间为同一期间
            if (PayFrequency.F.name().equals(frequency)) {
                continue;
            }

            String payPoint = payRuleRow.getString("paypoint");
            int relativePayDate = payRuleRow.getInt("relativepaydate");
            Date startDate = planStartDate;
            // Splits the plan span into natural-month slices: each slice ends one natural month
            // minus one day after its start, clipped to the plan end, and the next slice starts
            // the day after. Example: a span of 1 Jan to 15 Mar yields 1–31 Jan, 1–28 Feb
            // (non-leap year) and 1–15 Mar, after which the loop ends.
            while (DateUtil.compareDate(startDate, planEndDate) <= 0) {
                Date endDate = DateUtil.addNaturalMonth(startDate, 1);
                endDate = DateUtil.addDay(endDate, -1);
                // 计划结束日期则为本期结束日
                if (DateUtil.compareDate(endDate, planEndDate) > 0) {
                    endDate = planEndDate;
                }

                // Each slice gets its own pay date from the rule's pay point and relative-day
                // setting; only dates on or after the effective date are kept.
                Date payDate = LeaseUtil.calPlanPayDate(startDate, endDate, payPoint, relativePayDate);
                startDate = DateUtil.addDay(endDate, 1);
                // 过滤付款日期在变更生效日之前的摊销期间
                if (DateUtil.compareDate(payDate, effectiveDate) < 0) {
                    continue;
                }
                payDateList.add(payDate);
            }

        }
        if (!payDateList.isEmpty()) {
            // Reports only the latest collected date. Example: if slice pay dates fall on 31 Jan,
            // 28 Feb and 15 Mar and the effective date is 15 Feb, 28 Feb and 15 Mar are kept and
            // the message names 15 Mar.
            Date lastAmortizeDate = payDateList.stream().max(DateUtil::compareDate).get();
            errorInfo.add(String.format(ResManager.loadKDString("存在计划付款日在变更生效日之前，但摊销到变更生效日之后的付款计划，请调整变更生效日到[%s]之后。",
                    "LeaseChangeBillValidator_22", "fi-fa-business"), DateUtil.getShortDate().format(lastAmortizeDate)));
        }
        return errorInfo;
    }


    /*系统初始化是否启用校验*/
    private static List<String> checkLeaseInitEnable(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>(1);
        DynamicObject leaseInit = getLeaseInitFromCache(bill);
        /*说明没有创建对应的租赁初始化*/
        if (leaseInit == null) {
            errorInfo.add(ResManager.loadKDString("请先创建核算组织对应的租赁初始化。", "LeaseChangeBillValidator_23",
                    "fi-fa-business"));
            return errorInfo;
        }
        String status = leaseInit.getString("status");
        Boolean enable = leaseInit.getBoolean("enable");
        if (!BillStatus.C.name().equals(status) || !enable) {
            errorInfo.add(ResManager.loadKDString("请先启用核算组织的租赁初始化。", "LeaseChangeBillValidator_24",
                    "fi-fa-business"));

        }
        return errorInfo;
    }


    /*生效日期范围校验（按原合同来源类型）*/
    private static List<String> checkEffectiveDateRange(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>(1);
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        String sourceType = leaseContract.getString("sourcetype");
        Date sysSwitchDate = leaseContract.getDate("sysswitchdate");
        Date initConfirmDate = leaseContract.getDate("initconfirmdate");
        Date leaseEndDate = leaseContract.getDate("leaseenddate");
        Date effectiveDate = bill.getDate("effectivedate");
        if (LeaseContractSourceType.A.name().equals(sourceType)) {
            // Date.compareTo includes the time of day, so a time component on either date shifts
            // the boundary.
            if ((effectiveDate.compareTo(initConfirmDate) < 0) || (effectiveDate.compareTo(leaseEndDate) > 0)) {
                errorInfo.add(ResManager.loadKDString("“变更生效日”必须大于等于原合同“初始确认日”且小于等于原合同“租赁结束日”。", "LeaseChangeBillValidator_25",
                        "fi-fa-business"));
            }
        } else {
            if ((effectiveDate.compareTo(sysSwitchDate) < 0) || (effectiveDate.compareTo(leaseEndDate) > 0)) {
                errorInfo.add(ResManager.loadKDString("“变更生效日”必须大于等于原合同“系统切换日”且小于等于原合同“租赁结束日”。", "LeaseChangeBillValidator_26",
                        "fi-fa-business"));
            }
        }
        return errorInfo;
    }

    /*变更项是否允许变更校验*/
    private static List<String> checkChangeItems(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>(1);
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        boolean isExempt = leaseContract.getBoolean("isexempt");
        Set<String> changeFields = LeaseChangeUtil.getChangeFields(bill);
        if (isExempt && changeFields.contains("discountrate")) {
            errorInfo.add(ResManager.loadKDString("豁免合同不允许变更年折现率。", "LeaseChangeBillValidator_27",
                    "fi-fa-business"));
        }
        return errorInfo;
    }

    /*已存在当天或未来生效的变更单*/
    private static boolean checkFutureLeaseChange(DynamicObject bill) {
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        Date effectiveDate = bill.getDate("effectivedate");
        return LeaseFutureBizChecker.existFutureLeaseChangeBill(bill.getPkValue(), leaseContract.getPkValue(),
                effectiveDate);
    }

    /*原合同是否下推生成了财务卡片校验*/
    private static List<String> checkContractIsPushAndCardStatus(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>(1);
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        boolean isExempt = leaseContract.getBoolean("isexempt");
        if (isExempt) {
            return errorInfo;
        }
        QFilter[] realCardFilters = new QFilter[]{
                new QFilter("srcbillid", "=", leaseContract.getPkValue()),
                new QFilter("isbak", "=", Boolean.FALSE)
        };
        DynamicObject realCard = QueryServiceHelper.queryOne("fa_card_real", "id", realCardFilters);
        /*说明没有生成实物卡片*/
        if (realCard == null) {
            errorInfo.add(ResManager.loadKDString("合同未下推生成卡片，不允许变更。",
                    "LeaseChangeBillValidator_28", "fi-fa-business"));
            return errorInfo;
        }
        // Only one financial card is read per real card; its billstatus alone decides the audit
        // check.
        QFilter finCardFilter = new QFilter("realcard", "=", realCard.getLong("id"));
        DynamicObject finCard = QueryServiceHelper.queryOne("fa_card_fin", "billstatus", finCardFilter.toArray());
        /*说明没有生成财务卡片*/
        if (finCard == null) {
            errorInfo.add(ResManager.loadKDString("合同下推的实物卡片未生成财务卡片，不允许变更。",
                    "LeaseChangeBillValidator_29", "fi-fa-business"));
            return errorInfo;
        }

        /*财务卡片是否已审核*/
        String billStatus = finCard.getString("billstatus");
        if (!BillStatus.C.name().equals(billStatus)) {
            errorInfo.add(ResManager.loadKDString("合同下推的财务卡片未审核，不允许变更。",
                    "LeaseChangeBillValidator_30", "fi-fa-business"));
            return errorInfo;

        }
        return errorInfo;
    }

    /*是否豁免发生变化校验*/
    private static boolean checkIsExemptChanged(DynamicObject bill, DynamicObject aftContract) {
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        boolean isExempt = leaseContract.getBoolean("isexempt");
        boolean aftIsExempt = aftContract.getBoolean("isexempt");
        return isExempt ^ aftIsExempt;
    }

    /* 检测主要字段是否发生变化 */
    private static List<String> checkHasChanged(DynamicObject bill, DynamicObject aftContract) {
        List<String> errorInfo = new ArrayList<>(1);
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        leaseContract = reloadContractFromCache(leaseContract.getPkValue());

        //变更项字段
        Set<String> changeFields = LeaseChangeUtil.getChangeFields(bill);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("fa_lease_contract");
        //字段值未发生变化的字段列表
        List<String> noChangedFields = new ArrayList<>(changeFields.size());

        for (String field : changeFields) {
            DynamicProperty property = entityType.getProperty(field);
            if (property instanceof EntryProp) {
                continue;
            }
            boolean isDiff = false;
            if (property instanceof DateProp) {
                Date befDate = leaseContract.getDate(field);
                Date aftDate = aftContract.getDate(field);
                isDiff = DateUtil.compareDate(befDate, aftDate) == 0;
            } else if (property instanceof BasedataProp) {
                // Basedata fields are compared through their "_id" key values, so two references
                // to the same record count as equal.
                long befPropId = leaseContract.getLong(field + "_id");
                long aftPropId = aftContract.getLong(field + "_id");
                isDiff = befPropId == aftPropId;
            } else if (property instanceof TextProp) {
                String befString = leaseContract.getString(field);
                String aftString = aftContract.getString(field);
                isDiff = Objects.equals(befString, aftString);
            } else if (property instanceof DecimalProp) {
                BigDecimal befDecimal = leaseContract.getBigDecimal(field);
                // A null decimal is treated as zero on either side, so null before and 0 after
                // count as unchanged.
                befDecimal = befDecimal == null ? BigDecimal.ZERO : befDecimal;
                BigDecimal aftDecimal = aftContract.getBigDecimal(field);
                aftDecimal = aftDecimal == null ? BigDecimal.ZERO : aftDecimal;
                isDiff = befDecimal.compareTo(aftDecimal) == 0;
            } else if (property instanceof LongProp) {
                long bef = leaseContract.getLong(field);
                long aft = aftContract.getLong(field);
                isDiff = bef == aft;
            }

            if (isDiff) {
                noChangedFields.add(property.getDisplayName().getLocaleValue());
            }
        }

        // The pay rule entry is judged as a whole: when comparePayRule finds no changed pay item
        // ids from the effective date onward, "付款规则" is listed as unchanged.
        if (changeFields.contains("payruleentryentity")) {
            Date effectiveDate = bill.getDate("effectivedate");
            PayRuleCompareResult compareResult = LeaseChangeUtil.comparePayRule(leaseContract, aftContract, effectiveDate);
            if (compareResult.getChangedPayItemIds().isEmpty()) {
                noChangedFields.add(ResManager.loadKDString("付款规则", "LeaseChangeBillValidator_31",
                        "fi-fa-business"));
            }
        }

        if (!noChangedFields.isEmpty()) {
            errorInfo.add(String.format(ResManager.loadKDString("以下变更项没有发生变更，请修改对应的字段或移除该变更项：%s。",
                    "LeaseChangeBillValidator_32", "fi-fa-business"), String.join(", ", noChangedFields)));
        }

        return errorInfo;
    }

    /*检测变更生效日之前的付款规则是否发生变化*/
    private static List<String> isPayRuleChangedBeforeEffectiveDate(DynamicObject bill, DynamicObject aftContract, DynamicObject oriLeaseContract) {
        List<String> errorInfo = new ArrayList<>(1);
        Date effectiveDate = bill.getDate("effectivedate");
        PayRuleCompareResult compareResult = LeaseChangeUtil.comparePayRule(oriLeaseContract, aftContract, effectiveDate);
        if (compareResult.isChangedBeforeEffective()) {
            Set<String> planNumberSet = compareResult.getChangedPlanNumberBeforeEffective();
            String planNumbers = planNumberSet.stream().sorted(Comparator.naturalOrder()).collect(Collectors.joining(", "));
            errorInfo.add(String.format(ResManager.loadKDString("变更生效日之前的付款规则发生变化，不允许变更，请核对具体的付款计划：%s。",
                    "LeaseChangeBillValidator_33", "fi-fa-business"), planNumbers));
        }
        return errorInfo;
    }

    /*校验是否从需要计息变更为无需计息*/
    private static List<String> checkRentSettleStatusChanged(DynamicObject bill, DynamicObject aftContract) {
        List<String> errorInfo = new ArrayList<>(1);
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        leaseContract = reloadContractFromCache(leaseContract.getPkValue());
        boolean befNeedRentSettle = LeaseUtil.isNeedRentSettle(leaseContract);
        boolean aftNeedRentSettle = LeaseUtil.isNeedRentSettle(aftContract);
        if (befNeedRentSettle && !aftNeedRentSettle) {
            errorInfo.add(ResManager.loadKDString("变更前合同需要计息，不能变更为无需计息的合同。",
                    "LeaseChangeBillValidator_34", "fi-fa-business"));
        }
        return errorInfo;
    }

    /*提交前校验当前期间（或未来生效时变更生效日）起的计息与摊销是否已生成凭证*/
    private static List<String> checkRentSettleHasVoucher4Submit(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>(1);
        DynamicObject leaseInit = getLeaseInitFromCache(bill);
        if (leaseInit == null) {
            return errorInfo;
        }
        Date endDate = leaseInit.getDate("curperiod.enddate");
        Date beginDate = leaseInit.getDate("curperiod.begindate");
        Date effectiveDate = bill.getDate("effectivedate");
        //变更生效日大于主账簿当前期间结束日期，需要校验变更生效日所在会计期间
        boolean isFutureEffective = DateUtil.compareShortDate(effectiveDate, endDate) > 0;
        Date checkStartDate = isFutureEffective ? effectiveDate : beginDate;
        long leaseContractId = bill.getLong(Fa.id("leasecontract"));
        boolean hasVoucher = checkRentSettleHasVoucherAfterDate(leaseContractId, checkStartDate);
        if (hasVoucher) {
            if (isFutureEffective) {
                errorInfo.add(ResManager.loadKDString("变更生效日所在期间及后续期间的计息与摊销已生成凭证，不允许变更。",
                        "LeaseChangeBillValidator_36", "fi-fa-business"));
            } else {
                errorInfo.add(ResManager.loadKDString("主账簿当前期间及后续期间的计息与摊销已生成凭证，不允许变更。",
                        "LeaseChangeBillValidator_37", "fi-fa-business"));
            }
        }
        return errorInfo;
    }

    /*校验指定日期后的租赁计提与租赁计提摊销凭证*/
    private static boolean checkRentSettleHasVoucherAfterDate(long leaseContractId, Date date) {
        QFilter[] filters = new QFilter[]{
                new QFilter("leasecontract", "=", leaseContractId),
                new QFilter("settledate", ">=", date)
        };
        DynamicObjectCollection rentSettle = QueryServiceHelper.query("fa_lease_rent_settle", "id", filters);
        List<Object> rentSettleIds = rentSettle.stream().map(row -> row.get("id")).collect(Collectors.toList());
        return FaDepreUtil.hashVouncherV2(rentSettleIds, "fa_lease_rent_settle");
    }

    /*变更生效日之后的付款计划是否存在下游单据或实际付款金额不为0*/
    private static List<String> checkPayPlanIsPushOrPaid(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>(1);
        Date effectiveDate = bill.getDate("effectivedate");
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        // Reloaded from cache so the pay plan entry rows are present on the contract.
        leaseContract = reloadContractFromCache(leaseContract.getPkValue());
        DynamicObjectCollection planEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");
        boolean findErrData = false;
        for (DynamicObject row : planEntry) {
            Date planPayDate = row.getDate("planpaydate");
            if (DateUtil.compareDate(planPayDate, effectiveDate) < 0) {
                continue;
            }
            BigDecimal realPayAmount = row.getBigDecimal("realpayamount");
            if (BigDecimal.ZERO.compareTo(realPayAmount) != 0) {
                findErrData = true;
                break;
            }
            boolean isPush = BFTrackerServiceHelper.isPush("fa_lease_pay_plan", (Long) row.getPkValue());
            if (isPush) {
                findErrData = true;
                break;
            }
        }
        if (findErrData) {
            errorInfo.add(ResManager.loadKDString("变更生效日后付款计划存在下游单据或实际付款金额不为0。",
                    "LeaseChangeBillValidator_38", "fi-fa-business"));
        }
        return errorInfo;
    }

    /*原合同业务状态校验*/
    private static boolean checkContractBizStatus(DynamicObject bill) {
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        String bizStatus = leaseContract.getString("bizstatus");
        return LeaseContractBizStatus.A.name().equals(bizStatus);
    }

    /*变更单存在下游不允许反审核*/
    private static boolean checkLeaseChangeBillIsPush(DynamicObject bill) {
        // A push status of "C" means the bill has downstream bills, which blocks unaudit.
        return "C".equals(bill.getString("pushstatus"));
    }

    /*变更生效日后摊销与计息已经生成凭证，不允许反审核*/
    private static boolean checkRentSettleHasVoucherAfterAmortizationDate(DynamicObject bill) {
        // Uses the bill's stored "amortizationdate" as the inclusive start of the voucher search.
        Date amortizationDate = bill.getDate("amortizationdate");
        long leaseContractId = bill.getLong(Fa.id("leasecontract"));
        return checkRentSettleHasVoucherAfterDate(leaseContractId, amortizationDate);
    }

    /**
     * Looks first for rent settle rows of the contract with a zero amortization period, then for
     * interest-detail entries with one; it returns after the first hit, so at most one error is
     * added.
     */
    private static List<String> checkAmortizationPeriodIsNull(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>(1);
        long leaseContractId = bill.getLong(Fa.id("leasecontract"));
        // 判断摊销与计息中的摊销期间为空
        QFilter[] rentSettleFilters = new QFilter[]{
                new QFilter("leasecontract", "=", leaseContractId),
                new QFilter("amortizationperiod", "=", 0L)
        };
        boolean existsRentSettle = QueryServiceHelper.exists("fa_lease_rent_settle", rentSettleFilters);
        if (existsRentSettle) {
            errorInfo.add(ResManager.loadKDString("存在摊销与计息的“摊销期间”为空，请先维护会计期间并升级数据。",
                    "LeaseChangeBillValidator_39", "fi-fa-business"));
            return errorInfo;
        }
        // 判断计息明细中的摊销期间为空
        QFilter[] interestDetailFilters = new QFilter[]{
                new QFilter("leasecontract", "=", leaseContractId),
                new QFilter(Fa.dot("detailentry", "amortizationperiod"), "=", 0L)
        };
        boolean existsInterestDetail = QueryServiceHelper.exists("fa_interest_detail", interestDetailFilters);
        if (existsInterestDetail) {
            errorInfo.add(ResManager.loadKDString("存在计息明细的“摊销期间”为空，请先维护会计期间并升级数据。",
                    "LeaseChangeBillValidator_40", "fi-fa-business"));
            return errorInfo;
        }
        return errorInfo;
    }

    /*从缓存中获取租赁初始化*/
    private static DynamicObject getLeaseInitFromCache(DynamicObject bill) {
        // 核算组织为同租赁合同
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        long orgId = leaseContract.getLong(Fa.id("org"));
        QFilter[] filter = new QFilter[]{new QFilter("org", "=", orgId)};
        String fields = Fa.comma("enable", "status", "curperiod.begindate", "curperiod.enddate");
        return BusinessDataServiceHelper.loadSingleFromCache("fa_lease_init", fields, filter);
    }

    /**
     * Loads the full contract object by key from cache, so entry rows such as pay plans and pay
     * rules are available.
     */
    private static DynamicObject reloadContractFromCache(Object pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "fa_lease_contract");
    }

    // 原合同为豁免合同时，变更后的合同是否不再满足豁免条件
    private static boolean checkExemptPropertyError(DynamicObject aftContract, DynamicObject oriLeaseContract) {
        // 原合同是否为豁免
        boolean oriLeaseIsExempt = oriLeaseContract.getBoolean("isexempt");
        if (oriLeaseIsExempt) {
            DynamicObjectWrapper wrapper = new DynamicObjectWrapper(aftContract);
            Boolean isExempt4Cal = LeaseContractCal.getIsExempt(wrapper);
            if (!isExempt4Cal) {
                return true;
            }
        }
        return false;
    }

}
