/*
 * Decides whether an operation, or its reversal, may run on fixed-asset bills and cards. Each
 * check first finds the org, either from the bill itself or from a real card. It then asks the
 * org's main asset book whether depreciation is audited or vouchered. Reverse checks also require
 * the bill to be in its audited status, and then run an extra check for dispatch-in and clear
 * bills. A failed check adds a localized message to the caller's error list and returns false, so
 * callers should read the list only after a false result.
 */
package kd.fi.fa.business.operate;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.dao.factory.FaClearBillDaoFactory;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;

public class FaOpCmdUtils {
    private static final Log logger = LogFactory.getLog(FaOpCmdUtils.class);
    public static final int OPRT_REALCARD = 99;
    public static final int OPRT_FINCARD = 100;
    public static final int OPRT_CHG_ORIGINALVAL = 0;
    public static final int OPRT_CHG_USEDEPT = 1;
    public static final int OPRT_CLEAR_ALL = 2;
    public static final int OPRT_DISPATCH = 3;
    private static final boolean[][] OPERATE =
            {{false, false, false, false},
                    {false, false, false, false},
                    {false, false, false, false},
                    {false, false, false, false}};

    /**
     * Takes the org from the entity's own org property when it has one; otherwise it loads the
     * first real card, so realCardPKs must then hold at least one key. Example: if the
     * summary-voucher parameter is off and depreciation is audited, the result is false and a
     * message is added; if the parameter is on, the result is true.
     */
    public static boolean isDoOperable(DynamicObject dataEntity, Object[] realCardPKs, List<String> errorList) {
        Object orgPK;
        if (dataEntity.containsProperty("org")) {
            orgPK = dataEntity.getDynamicObject("org").getPkValue();
        } else {
            DynamicObject realCard = FaRealCardDaoFactory.getInstance().queryOne(realCardPKs[0]);
            orgPK = realCard.getDynamicObject("org").getPkValue();
        }

        // Because of short-circuit evaluation, the main-book depreciation query runs only when the
        // org's summary multiple-voucher parameter is off.
        if (!isEnableSumMultipleVoucher(orgPK) && isDepreAorVByOrg(orgPK)) {
            errorList.add(ResManager.loadKDString("折旧已审核或已生成凭证，不能进行当前操作", "FaOpCmdUtils_0", "fi-fa-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Always takes the org from the first real card and never reads the summary-voucher parameter,
     * so a depreciated book blocks the operation whatever that parameter is set to.
     */
    @Deprecated
    public static boolean isDoOperable(Object[] realCardPKs, String entityName, List<String> errorList) {
        DynamicObject realCard = FaRealCardDaoFactory.getInstance().queryOne(realCardPKs[0]);
        if (isDepreAorVByOrg(realCard.getDynamicObject("org").getPkValue())) {
            errorList.add(ResManager.loadKDString("折旧已审核或已生成凭证，不能进行当前操作", "FaOpCmdUtils_0", "fi-fa-business", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * The checks run in order: the depreciation lock, then the bill status, then the
     * entity-specific check. Each of the first two returns at once with its own message, and clear
     * bills add their message inside isBalnceStrike.
     */
    public static boolean isUndoOperable(Object bizPK, String entityName, List<String> errorList) {
        DynamicObject bill = FaBillDaoFactory.getInstance(entityName).queryOne(bizPK);
        Object orgPK = bill.getDynamicObject("org").getPkValue();
        if (!isEnableSumMultipleVoucher(orgPK) && isDepreAorVByOrg(orgPK)) {
            errorList.add(ResManager.loadKDString("折旧已审核或已生成凭证，不能进行当前操作", "FaOpCmdUtils_0", "fi-fa-business", new Object[0]));
            return false;
        }
        boolean isBizAandNV = isBizAandNV(bizPK, entityName);
        if (!isBizAandNV) {
            errorList.add(ResManager.loadKDString("审核且未生成凭证的单据才能进行反操作", "FaOpCmdUtils_1", "fi-fa-business", new Object[0]));
            return false;
        }

        boolean isOther = true;
        if ("fa_dispatch_in".equals(entityName)) {
            isOther = isUndoOperable4Dispatch(bizPK);
            if (!isOther) {
                errorList.add(ResManager.loadKDString("生成的实物卡片非暂存状态，不允许反确认。", "FaOpCmdUtils_2", "fi-fa-business", new Object[0]));
            }
        } else if ("fa_clearbill".equals(entityName)) {
            isOther = isBalnceStrike(bizPK, errorList);
        }
        // isBizAandNV is already known to be true here, so the result equals isOther.
        return isBizAandNV && isOther;
    }

    /**
     * Returns true only when no audited financial card exists for the given real card.
     */
    public static boolean isUndoOperable4RealCard(final Object realCardPK) {
        return !FaFinCardDaoFactory.getInstance().isExistAuditedByRealCard(realCardPK);
    }


    /**
     * Each returned row is one dispatch entry, so the receiving unit and bill number are read from
     * the first row. Returns false when the bill is not found. It returns true when every real
     * card in the receiving unit whose flag isbak is "0", whose source bill number matches this
     * bill and whose number is among the entry card numbers has status "A", and also when no card
     * matches.
     */
    private static boolean isUndoOperable4Dispatch(Object dispatchPK) {
        QFilter dispatchFilter = new QFilter("id", "=", dispatchPK);
        String selectFields = Fa.comma("inassetunit", "billno", Fa.dot("dispatchentry", "realcard", "number"));
        DynamicObjectCollection dispatchBills = QueryServiceHelper.query("fa_dispatch_in", selectFields, dispatchFilter.toArray());
        if (dispatchBills == null || dispatchBills.isEmpty()) {
            return false;
        }

        // Collects one realcard number per entry row and uses them for the "in" filter below.
        List<Object> realCardNumbers = (List<Object>) dispatchBills.stream().map(v -> v.get(Fa.dot("dispatchentry", "realcard", "number"))).collect(Collectors.toList());
        long inAssetUnitId = ((DynamicObject) dispatchBills.get(0)).getLong("inassetunit");
        String billNo = ((DynamicObject) dispatchBills.get(0)).getString("billno");
        QFilter[] realCardFilters = new QFilter[]{new QFilter("org", "=", inAssetUnitId),
                new QFilter("isbak", "=", "0"),
                new QFilter("srcbillnumber", "=", billNo),
                new QFilter("number", "in", realCardNumbers)};
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "billstatus", realCardFilters);

        // 生成的实物卡片须全部为暂存状态
        boolean allStaging = true;
        for (DynamicObject re : realCards) {
            String billStatus = re.getString("billstatus");
            if (!"A".equals(billStatus)) {
                allStaging = false;
                break;
            }
        }

        return allStaging;
    }

    // 清理日期所在期间早于主账簿当前期间（已结账）时不允许反审核
    private static boolean isBalnceStrike(Object clearPk, List<String> errorList) {
        // Example: if the clear date falls in main-book period id 10 and the book's current period
        // id is 12, then 10 < 12, so the reversal is refused and the message is added.
        boolean isUndoOperable = true;

        DynamicObject clearBill = FaClearBillDaoFactory.getInstance().queryOne(clearPk);
        long clearPeriodId = PeriodUtil.getMainBookBizPeriodPK(clearBill.getLong("org_id"), clearBill.getDate("cleardate"));
        Long assbookPeriod =
                FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(clearBill.getLong("org_id")).getLong("curperiod_id");
        if (clearPeriodId < assbookPeriod) {
            isUndoOperable = false;
            errorList.add(ResManager.loadKDString("已结账期间的清理单不允许反审核。", "FaOpCmdUtils_3", "fi-fa-business", new Object[0]));
        }

        return isUndoOperable;
    }

    private static boolean isDepreAorVByBizPK(Object bizPK, String entityName) {
        DynamicObject bill = FaBillDaoFactory.getInstance(entityName).queryOne(bizPK);
        return isDepreAorVByOrg(bill.getDynamicObject("org").getPkValue());
    }

    private static boolean isDepreAorVByOrg(Object orgPK) {
        return FaAssetBookDaoFactory.getInstance().isExistDepredMainBook(orgPK);
    }

    /**
     * Reads the org's boolean system parameter, with false as the default when it is not set;
     * orgPK must be a Long because of the cast.
     */
    private static boolean isEnableSumMultipleVoucher(Object orgPK) {
        return SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", (Long) orgPK, false);
    }


    /**
     * Checks that a bill with this id exists in the required status: D for dispatch-in bills and C
     * for every other entity.
     */
    private static boolean isBizAandNV(Object bizPK, String entityName) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", bizPK), new QFilter("billstatus", "=", BillStatus.C.toString())};
        if ("fa_dispatch_in".equals(entityName)) {
            filters = new QFilter[]{new QFilter("id", "=", bizPK), new QFilter("billstatus", "=", BillStatus.D.toString())};
        }
        return FaBillDaoFactory.getInstance(entityName).isExist(filters);
    }
}
