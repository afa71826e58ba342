/*
 * Checks an asset devaluation bill at save, submit, audit, unaudit and import and returns
 * localized error messages, where an empty list means the bill passes. Each public entry point
 * runs a chain of private checks over the bill's org, depreuse, devalueperiod and changebillentry
 * rows, and returns as soon as one step reports errors. Submit repeats all of save before its own
 * row, uniqueness and voucher checks, and import simply reuses submit. Audit and unaudit compare
 * the values recorded in each row's compfieldsv against the linked financial card, then check
 * depreciation-summary vouchers and future real-card business. All members are static and share no
 * mutable state; each check builds its own list.
 */
package kd.fi.fa.business.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.depreciation.DepreBook;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.enums.assetpolicy.DevaluePolicy;
import kd.fi.fa.business.model.CompFieldsValuesPo;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;
import kd.fi.fa.common.util.Tuple;

/**
 * 资产减值单的单据校验工具类
 */
public class AssetDeValueValidator {

    /**
     * Used only by validateEntryRow, to log the figures behind a rejected reversal under the
     * net-worth policy.
     */
    private static final Log logger = LogFactory.getLog(AssetDeValueValidator.class);

    /**
     * Resource group passed to each ResManager.loadKDString call in this class, so every message
     * key is looked up in the same group.
     */
    private static final String FI_FA_BUSINESS = "fi-fa-business";

    /**
     * 保存时的校验
     *
     * @param bill
     *     资产减值单
     * @return 错误数据集合
     */
    public static List<String> validateForSave(final DynamicObject bill, Boolean enableSumMutilVoucher) {

        // 先校验必录和必填
        List<String> errorInfo = validateMustInput(bill);
        // Returning here matters: every later step dereferences org, depreuse, devalueperiod and
        // each row's realcard without null checks, so a missing header field or card would
        // otherwise raise an exception instead of a message.
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // 减值明细不能为空
        final DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        int entrySize = entry.size();
        // An empty entry collection passes validateMustInput because its row loop never runs, so
        // this separate check is what rejects a bill with no rows.
        if (entrySize == 0) {
            errorInfo.add(ResManager.loadKDString("减值明细不能为空。", "AssetDeValueValidator_0", FI_FA_BUSINESS, new Object[0]));
            return errorInfo;
        }

        // 同一单据内资产编码不能重复
        errorInfo = validateRealCardNumberRepeat(bill);
        // Each step replaces errorInfo with a fresh list from the next check, so only the first
        // failing check's messages are ever returned.
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // 当期存在追溯调整变更业务的卡片不能进行减值业务
        errorInfo = validateChangeBusiness(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // 相同期间下不能出现两个相同卡片的减值单据
        errorInfo = validateAssetUniqueness(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // 校验当期折旧调整单及折旧调整后的清理业务
        errorInfo = validateClearBusinessAndDevalueBizDate(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }
        // validateFutureRealChange returns at most one message or null; adding it works because
        // errorInfo is now the fresh mutable ArrayList returned by
        // validateClearBusinessAndDevalueBizDate, which has just been checked empty.
        String fuGenVouErrorInfo = validateFutureRealChange(bill);
        if (fuGenVouErrorInfo != null)
            errorInfo.add(fuGenVouErrorInfo);

        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // Returns the shared immutable empty list, so callers must not add to the result of a
        // passing validation.
        return Collections.emptyList();
    }

    /**
     * Reports only repeated occurrences, keyed by card number: for rows with numbers A, B, A it
     * yields one message for row 3, and rows 1 and 2 pass. realcard is non-null here because
     * validateMustInput ran first in validateForSave.
     */
    private static List<String> validateRealCardNumberRepeat(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>();
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        Set<String> realCardNumbers = new HashSet<>(entry.size());
        int rowIndex = 0;
        for (DynamicObject row : entry) {
            DynamicObject realCard = row.getDynamicObject("realcard");
            String realCardNumber = realCard.getString("number");
            boolean addRes = realCardNumbers.add(realCardNumber);
            if (!addRes) {
                errorInfo.add(String.format(
                    ResManager.loadKDString("减值明细第%s行：资产编码重复。", "AssetDeValueValidator_1", FI_FA_BUSINESS, new Object[0]),
                    (rowIndex + 1)));
            }
            rowIndex++;
        }
        return errorInfo;
    }

    // 当期存在折旧调整单或折旧调整后的清理业务时的校验
    private static List<String> validateClearBusinessAndDevalueBizDate(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>();
        Object orgId = bill.getDynamicObject("org").getPkValue();
        Object depreUseId = bill.getDynamicObject("depreuse").getPkValue();
        DynamicObject devaluePeriod = bill.getDynamicObject("devalueperiod");
        Object devaluePeriodId = devaluePeriod.getPkValue();
        DynamicObjectCollection devalueEntry = bill.getDynamicObjectCollection("changebillentry");
        // Card ids taken from the rows drive the in filters of both queries, which restricts
        // results to cards on this bill.
        Set<Long> realCardIds =
            devalueEntry.stream().map(v -> v.getLong(Fa.id("realcard"))).collect(Collectors.toSet());
        // 查询当期存在折旧调整单的卡片
        DynamicObjectCollection depreAdjustCardIds = QueryServiceHelper.query("fa_depreadjustbill",
            Fa.dot("entryentity", "realcard"),
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("period", "=", devaluePeriodId),
                new QFilter(Fa.dot("entryentity", "realcard"), "in", realCardIds)});
        // Card ids that appear on a depreciation adjustment bill of the same org, depreuse and
        // period.
        Set<Long> hasDepreAdjustIds =
            depreAdjustCardIds.stream().map(v -> v.getLong(Fa.dot("entryentity", "realcard"))).collect(Collectors.toSet());
        // 存在折旧调整单时，只能做业务日期晚于期间结束日（影响下期）的减值
        if (!hasDepreAdjustIds.isEmpty()) {
            // Period end date used as the cut-off: a row counts as affecting the next period only
            // when its bizdate is strictly after it.
            Date endDate = (Date)devaluePeriod.getDate("enddate");
            StringBuilder sb = new StringBuilder();
            for (DynamicObject entry : devalueEntry) {
                long cardId = entry.getLong(Fa.id("realcard"));
                if (hasDepreAdjustIds.contains(cardId)) {
                    Date bizDate = entry.getDate("bizdate");
                    // A bizdate on or before the end date falls inside the devaluation period,
                    // which is rejected for an adjusted card; a bizdate one day after the end date
                    // passes.
                    if (bizDate.compareTo(endDate) <= 0) {
                        String cardNumber = entry.getDynamicObject("realcard").getString("number");
                        // Each number is prefixed with the separator, and substring(1) below drops
                        // the leading one, so numbers X and Y become "X、Y".
                        sb.append("、").append(cardNumber);
                    }
                }
            }
            String cardNumbers = sb.toString();
            // The string stays empty when every adjusted card has a later bizdate, so no message
            // is added in that case.
            if (!cardNumbers.isEmpty()) {
                errorInfo.add(String.format(ResManager.loadKDString("卡片编码【%s】当期存在折旧调整单，只能做影响下期的减值单。",
                    "AssetDeValueValidator_2", FI_FA_BUSINESS, new Object[0]), cardNumbers.substring(1)));
            }
        }
        // 查询是否存在折旧调整后的清理业务，如果存在不允许减值
        DynamicObjectCollection depreAdjustClearRealCardIds = QueryServiceHelper.query("fa_clearbill",
            Fa.dot("detail_entry", "realcardmasterid"),
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("clearperiod", "=", devaluePeriodId),
                new QFilter(Fa.dot("detail_entry", "depreuse"), "=", depreUseId),
                new QFilter(Fa.dot("detail_entry", "realcardmasterid"), "in", realCardIds),
                new QFilter(Fa.dot("detail_entry", "isadjustdepre"), "=", true)});
        // Clear bills whose detail entry is flagged isadjustdepre in this period; any matching
        // card is rejected whatever its bizdate, unlike the adjustment-bill case above.
        Set<Long> hasAdjustClearCardIds = depreAdjustClearRealCardIds.stream()
            .map(v -> v.getLong(Fa.dot("detail_entry", "realcardmasterid"))).collect(Collectors.toSet());
        if (!hasAdjustClearCardIds.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Walks the bill's rows rather than the query result, so the message lists card
            // numbers in entry order.
            for (DynamicObject entry : devalueEntry) {
                long cardId = entry.getLong(Fa.id("realcard"));
                if (hasAdjustClearCardIds.contains(cardId)) {
                    String cardNumber = entry.getDynamicObject("realcard").getString("number");
                    sb.append("、").append(cardNumber);
                }
            }
            String cardNumbers = sb.toString();
            if (!cardNumbers.isEmpty()) {
                errorInfo.add(String.format(ResManager.loadKDString("卡片编码【%s】当期存在折旧调整后的清理业务，不允许做减值。",
                    "AssetDeValueValidator_3", FI_FA_BUSINESS, new Object[0]), cardNumbers.substring(1)));
            }
        }
        return errorInfo;
    }

    /**
     * Looks for fa_change_dept bills in the same depreuse whose changedate lies within the
     * devaluation period, inclusive at both ends, and whose financial entry is not flagged
     * isadjustdepre, for any card on this bill.
     */
    private static List<String> validateChangeBusiness(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>();
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        Set<String> cardNumberSet = new HashSet<>(entry.size());
        for (DynamicObject cardEntry : entry) {
            DynamicObject realCard = cardEntry.getDynamicObject("realcard");
            String number = realCard.getString("number");
            cardNumberSet.add(number);
        }
        // The period's begin and end dates bound the changedate filter, so change bills dated in
        // other periods never block this bill.
        DynamicObject bizPeriod = bill.getDynamicObject("devalueperiod");
        Date beginDate = bizPeriod.getDate("begindate");
        Date endDate = bizPeriod.getDate("enddate");
        // 查询变更单
        DynamicObjectCollection changeBillCards =
            QueryServiceHelper.query("fa_change_dept", "billno, realentry.realcard.number cardnumber",
                new QFilter[] {new QFilter("realentry.finentry.isadjustdepre", "=", false),
                    new QFilter("realentry.realcard.number", "in", cardNumberSet),
                    new QFilter("realentry.finentry.depreuse.id", "=", bill.getLong("depreuse_id")),
                    new QFilter("changedate", ">=", beginDate),
                    new QFilter("changedate", "<=", endDate)});
        for (DynamicObject changeCard : changeBillCards) {
            String cardNumber = changeCard.getString("cardnumber");
            // One message is added per returned query row, so a card found on several change bills
            // or change rows is reported more than once.
            if (cardNumberSet.contains(cardNumber)) {
                errorInfo.add(String.format(
                    ResManager.loadKDString("卡片“%s”当期存在追溯调整变更业务，不能进行减值业务。", "AssetDeValueValidator_4",
                        FI_FA_BUSINESS, new Object[0]),
                    cardNumber));
            }
        }
        return errorInfo;
    }

    /**
     * 提交时的校验
     *
     * @param bill
     *     资产减值单
     * @return 错误数据集合
     */
    public static List<String> validateForSubmit(final DynamicObject bill, Boolean enableSumMutilVoucher) {

        // 1.校验保存时的要求
        // 2.校验明细行
        // 3.校验同一期间是否已存在相同卡片的其他减值单
        // 4.校验折旧汇总是否已生成凭证
        List<String> errorInfo = validateForSave(bill, enableSumMutilVoucher);
        // Save checks come first so the later steps can rely on non-null header fields and cards,
        // a non-empty entry list and no repeated card numbers.
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // 校验明细行
        errorInfo = validateEntry(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // 相同期间同一卡片不能存在多张减值单
        errorInfo = validateAssetUniqueness(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // 根据参数决定是否包含当期，校验折旧汇总是否已生成凭证
        String msg = null;
        boolean include;
        // enableSumMutilVoucher is unboxed here, so a null argument throws NullPointerException.
        // When it is true only later periods count, and a voucher in the current period itself
        // does not block submit.
        if (enableSumMutilVoucher) {
            include = false;
            msg = ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "AssetDeValueValidator_5", FI_FA_BUSINESS,
                new Object[0]);
        } else {
            include = true;
            msg = ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "AssetDeValueValidator_6", FI_FA_BUSINESS,
                new Object[0]);
        }

        // Passes the org, depreuse and devaluation period ids with the include flag chosen above;
        // the message text matches that flag's scope.
        if (FaDepreUtil.hasVoucher(bill.getDynamicObject("org").getLong("id"),
            bill.getDynamicObject("depreuse").getLong("id"), bill.getDynamicObject("devalueperiod").getLong("id"),
            include)) {
            // errorInfo is the empty ArrayList returned by validateAssetUniqueness at this point,
            // so the add succeeds.
            errorInfo.add(msg);
        }

        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        return Collections.emptyList();
    }

    /**
     * 审核时的校验：卡片数据一致性、折旧汇总凭证及未来实物业务
     *
     * @param bill
     * @return
     */
    public static List<String> validateForAudit(final DynamicObject bill, Boolean enableSumMutilVoucher) {
        // Value comparison comes first and returns early, so voucher and future-business messages
        // appear only when every compared row matches its financial card.
        List<String> errorInfo = compareFieldValuesForAudit(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }
        String msg = null;
        boolean include;
        // Same include rule as in validateForSubmit: true for the flag means only vouchers in
        // later periods block audit.
        if (enableSumMutilVoucher) {
            include = false;
            msg = ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "AssetDeValueValidator_5", FI_FA_BUSINESS,
                new Object[0]);
        } else {
            include = true;
            msg = ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "AssetDeValueValidator_6", FI_FA_BUSINESS,
                new Object[0]);
        }
        if (FaDepreUtil.hasVoucher(bill.getDynamicObject("org").getLong("id"),
            bill.getDynamicObject("depreuse").getLong("id"), bill.getDynamicObject("devalueperiod").getLong("id"),
            include)) {
            errorInfo.add(msg);
        }
        // 后续业务校验方法
        String fuGenVouErrorInfo = validateFutureRealChange(bill);
        if (fuGenVouErrorInfo != null)
            errorInfo.add(fuGenVouErrorInfo);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }
        return Collections.emptyList();
    }

    /**
     * 反审核时的校验：后续业务引用、期间、卡片状态、卡片数据一致性、折旧汇总凭证及未来实物业务
     *
     * @param bill
     * @return
     */
    public static List<String> validateForUnAudit(final DynamicObject bill, Boolean enableSumMutilVoucher) {

        // 后续有未生效的实物变动不可操作
        List<DynamicObject> realCards = bill.getDynamicObjectCollection("changebillentry").stream()
            .map(v -> v.getDynamicObject("realcard")).collect(Collectors.toList());
        // Ids of the bill's real cards, handed to FutureBizChecker together with the bill's own pk
        // and audit date.
        Set<Object> realCardIds = realCards.stream().map(v -> v.get("id")).collect(Collectors.toSet());
        // The org id is read through the dotted path org.id and boxed to Object for the checker's
        // constructor.
        Object orgId = bill.getLong("org.id");
        Optional<String> checkResult =
            new FutureBizChecker(bill.getPkValue(), orgId, realCardIds, bill.getDate("auditdate"),
                BusyTypeDetailEnum.FIN_CHG, Long.valueOf(bill.getLong("depreuse.id"))).checkWhenun();
        // Any later business that references these cards stops unaudit at once with a
        // single-message list, before the period and status checks run.
        if (checkResult.isPresent()) {
            List<String> resultList = new ArrayList<>(1);
            String result =
                String.format(ResManager.loadKDString("减值单的卡片存在后续业务引用，不允许操作：%s。", "AssetDeValueValidator_7",
                    FI_FA_BUSINESS, new Object[0]), checkResult.get());
            resultList.add(result);
            return resultList;
        }
        // 只允许对当期的减值单进行反审核
        List<String> errorInfo = validatePeriodConsistency(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // 实物卡片必须为就绪状态
        errorInfo = validateCardBizFinish(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // 校验减值后的卡片数据与财务卡片是否一致
        errorInfo = compareFieldValuesForUnAudit(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }
        String msg = null;
        boolean include;
        // Same include rule as submit and audit: the flag narrows the voucher check to later
        // periods only.
        if (enableSumMutilVoucher) {
            include = false;
            msg = ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "AssetDeValueValidator_5", FI_FA_BUSINESS,
                new Object[0]);
        } else {
            include = true;
            msg = ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "AssetDeValueValidator_6", FI_FA_BUSINESS,
                new Object[0]);
        }
        if (FaDepreUtil.hasVoucher(bill.getDynamicObject("org").getLong("id"),
            bill.getDynamicObject("depreuse").getLong("id"), bill.getDynamicObject("devalueperiod").getLong("id"),
            include)) {
            errorInfo.add(msg);
        }
        // 后续业务校验方法
        String fuGenVouErrorInfo = validateFutureRealChange(bill);
        if (fuGenVouErrorInfo != null)
            errorInfo.add(fuGenVouErrorInfo);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }
        return Collections.emptyList();
    }

    /**
     * 引入行校验
     */
    public static List<String> validateForImport(final DynamicObject bill, Boolean enableSumMutilVoucher) {
        // 引入行校验与提交一致
        List<String> errorInfo = validateForSubmit(bill, enableSumMutilVoucher);
        // Import applies exactly the submit rules; a passing submit result is mapped to the shared
        // empty list.
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        return Collections.emptyList();
    }

    /**
     * Collects every missing item instead of stopping at the first, so one call can report a
     * missing org, depreuse, period and several empty card rows together.
     */
    private static List<String> validateMustInput(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>();
        // 核算组织
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null) {
            errorInfo.add(ResManager.loadKDString("核算组织不能为空。", "AssetDeValueValidator_8", FI_FA_BUSINESS, new Object[0]));
        }

        // 折旧用途
        DynamicObject depreUse = bill.getDynamicObject("depreuse");
        if (depreUse == null) {
            errorInfo.add(ResManager.loadKDString("折旧用途不能为空。", "AssetDeValueValidator_9", FI_FA_BUSINESS, new Object[0]));
        }

        // 减值期间
        DynamicObject deValuePeriod = bill.getDynamicObject("devalueperiod");
        // A null devaluation period is reported as a failure to obtain the period; the message
        // points to the asset book not being enabled or lacking a current period.
        if (deValuePeriod == null) {
            errorInfo.add(ResManager.loadKDString("获取减值期间失败，请检查资产账簿是否启用、是否维护当前期间。",
                "AssetDeValueValidator_10", FI_FA_BUSINESS, new Object[0]));
        }
        // 校验减值明细行
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        for (int i = 0; i < entry.size(); i++) {
            // Row numbers in messages are 1-based, matching what the user sees in the entry grid.
            int seq = i + 1;
            DynamicObject row = (DynamicObject)entry.get(i);
            DynamicObject realCard = row.getDynamicObject("realcard"); // 必录
            if (realCard == null) {
                errorInfo.add(String.format(
                    ResManager.loadKDString("减值明细第%s行：资产编码不能为空。", "AssetDeValueValidator_11", FI_FA_BUSINESS, new Object[0]),
                    seq));
            }
        }
        return errorInfo;
    }

    /**
     * Rejects cards that already appear on another devaluation bill with the same org, depreuse
     * and devaluation period.
     */
    private static List<String> validateAssetUniqueness(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>();
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject depreUse = bill.getDynamicObject("depreuse");
        DynamicObject deValuePeriod = bill.getDynamicObject("devalueperiod");
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        List<DynamicObject> realCards =
            entry.stream().map(v -> v.getDynamicObject("realcard")).collect(Collectors.toList());
        // Ids are de-duplicated, so seq below counts positions in this distinct list; it equals
        // the entry row number only when no card id repeats on the bill.
        List<Long> realCardIds =
            realCards.stream().map(v -> v.getLong("id")).distinct().collect(Collectors.toList());
        // 这里已经验证了资产卡片必录
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", org.getPkValue()),
            new QFilter("depreuse", "=", depreUse.getPkValue()),
            new QFilter("devalueperiod", "=", deValuePeriod.getPkValue()),
            new QFilter("id", "!=", bill.getPkValue()),
            new QFilter(Fa.dot("changebillentry", "realcard"), "in", realCardIds)};

        DynamicObjectCollection deValueCard =
            QueryServiceHelper.query("fa_asset_devalue", "changebillentry.realcard", filters);
        // Card ids found on other bills; distinct collapses repeats when one card appears on
        // several such bills.
        List<Long> exists = deValueCard.stream().map(v -> v.getLong("changebillentry.realcard")).distinct()
            .collect(Collectors.toList());
        if (!exists.isEmpty()) {
            // Example: ids [7, 8, 9] with 8 found on another bill gives one message for row 2.
            int seq = 1;
            for (Long realCardId : realCardIds) {
                if (exists.contains(realCardId)) {
                    errorInfo.add(String.format(ResManager.loadKDString("减值明细第%s行已存在同一期间其他减值单。",
                        "AssetDeValueValidator_12", FI_FA_BUSINESS, new Object[0]), seq));
                }
                seq++;
            }
        }
        return errorInfo;
    }

    /**
     * 校验明细行
     *
     * @param bill
     * @return
     */
    private static List<String> validateEntry(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>(5);
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        Tuple<String, Set<Object>> checkFutureResult = checkFutureBiz(bill);
        // Defaults to an empty set so the contains calls below need no null check when no future
        // business is found.
        Set<Object> hasFutureBizCardIds = Collections.EMPTY_SET;
        if (checkFutureResult != null) {
            // 存在后续业务的卡片不再做分录校验
            errorInfo.add(
                String.format(ResManager.loadKDString("实物卡片存在后续业务：%s", "AssetDeValueValidator_13", FI_FA_BUSINESS, new Object[0]),
                    checkFutureResult.item1));
            hasFutureBizCardIds = checkFutureResult.item2;
        }

        // The enabled asset book for this org and depreuse supplies the currency, the policy
        // lookup and the prediction inputs; the prediction step dereferences it without a null
        // check.
        DynamicObject assetBook = queryAssetBook(bill);
        // 业务日期晚于减值期间结束日的卡片，需要预测下期财务数据
        DynamicObject devaluePeriod = bill.getDynamicObject("devalueperiod");
        // Collects numbers of every row whose bizdate is strictly after the period end; these are
        // the cards whose next-period depreciation is predicted below.
        Set<String> needPredictCards = entry.stream()
            .filter(row -> row.getDate("bizdate").compareTo(devaluePeriod.getDate("enddate")) > 0)
            .map(row -> row.getDynamicObject("realcard").getString("number")).collect(Collectors.toSet());
        for (int i = 0; i < entry.size(); i++) {
            int seq = i + 1;
            DynamicObject row = (DynamicObject)entry.get(i);
            DynamicObject realCard = row.getDynamicObject("realcard");
            String bizStatus = realCard.getString("bizstatus");
            // The READY check applies only when the bill was not loaded from the database, so a
            // stored bill's rows go on to validateEntryRow whatever the card's bizstatus.
            boolean fromDatabase = bill.getDataEntityState().getFromDatabase();
            if (!"READY".equals(bizStatus) && !fromDatabase) {
                errorInfo.add(String.format(
                    ResManager.loadKDString("减值明细第%s行：卡片为非就绪状态。", "AssetDeValueValidator_14", FI_FA_BUSINESS, new Object[0]),
                    seq));
            } else {
                if (!hasFutureBizCardIds.contains(realCard.getPkValue())) {
                    List<String> rowErrorInfo = validateEntryRow(seq, row, assetBook, devaluePeriod);
                    if (!rowErrorInfo.isEmpty()) {
                        errorInfo.addAll(rowErrorInfo);
                    }
                    boolean hasInfluenceNext = row.getDate("bizdate").compareTo(devaluePeriod.getDate("enddate")) > 0;// 判断是否影响后续期间
                    if (hasInfluenceNext) {
                        // The target is a Set, so adding a number already collected above has no
                        // effect.
                        needPredictCards.add(realCard.getString("number"));
                    }
                }
            }
        }
        // 批量预测下期财务数据
        if (needPredictCards.size() > 0) {
            // Predicts depreciation for all collected cards in one call, using the book's org,
            // depreuse and current period rather than the bill's period.
            Map<String, Map<String, Map<String, Object>>> cardPredictData = new DailyDepreImpl(Boolean.TRUE,
                "fa_depreadjustbill", Long.valueOf(assetBook.getLong("org_id"))).predictPeriodDepe(
                    Long.valueOf(assetBook.getLong("org_id")), Long.valueOf(assetBook.getLong(Fa.id("depreuse"))),
                    assetBook.getDynamicObject("curperiod"), false, false, needPredictCards);
            // The result is keyed first by org, depreuse and current period ids joined with
            // underscores, for example ids 1, 2 and 3 give "1_2_3", then by card number.
            Map<String, Map<String, Object>> cardMap = cardPredictData.get(assetBook.getLong("org_id") + "_"
                + assetBook.getLong(Fa.id("depreuse")) + "_" + assetBook.getLong(Fa.id("curperiod")));
            // 基于下期预测结果做校验
            for (int i = 0; i < entry.size(); i++) {
                int seq = i + 1;
                DynamicObject row = (DynamicObject)entry.get(i);
                DynamicObject realCard = row.getDynamicObject("realcard");
                DynamicObject finCard = row.getDynamicObject("fincard");
                if (!hasFutureBizCardIds.contains(realCard.getPkValue())) {
                    boolean hasInfluenceNext = row.getDate("bizdate").compareTo(devaluePeriod.getDate("enddate")) > 0;// 判断是否影响后续期间
                    if (hasInfluenceNext) {
                        // A card missing from the prediction gives null here, and the financial
                        // card's own accumulated depreciation is used instead.
                        Map<String, Object> cardData = cardMap.get(realCard.getString("number"));
                        BigDecimal finCardDevalue = finCard.getBigDecimal("decval");

                        BigDecimal finCardOriginVal = finCard.getBigDecimal("originalval");
                        BigDecimal finCardPreResidualVal = finCard.getBigDecimal("preresidualval");

                        // The row's decval is this bill's amount for the card, as opposed to the
                        // financial card's existing devaluation reserve read above.
                        BigDecimal entryDevalue = row.getBigDecimal("decval"); // 本期发生额

                        // 有预测数据时使用预测的累计折旧
                        BigDecimal predictaccumdepre = finCard.getBigDecimal("accumdepre");
                        if (cardData != null) {
                            predictaccumdepre = (BigDecimal)cardData.get("accumdepre");
                        }

                        // 最大可减值金额 = 原值 - 累计折旧 - 减值准备 - 预计净残值
                        BigDecimal maxDevalue =
                            finCardOriginVal.subtract(predictaccumdepre).subtract(finCardDevalue).subtract(finCardPreResidualVal);
                        if (entryDevalue.compareTo(maxDevalue) > 0) {
                            errorInfo.add(String.format(ResManager.loadKDString(
                                "减值明细第%1$s行：业务日期为下期，本期可录入最大可减值金额为%2$s。", "AssetDeValueValidator_15", FI_FA_BUSINESS,
                                new Object[0]), seq, maxDevalue));
                        }
                    }
                }
            }
        }
        return errorInfo;
    }

    /**
     * Applies the category's devaluation policy and the current-period amount limit to one row;
     * seq is the 1-based row number used in every message.
     */
    private static List<String> validateEntryRow(int seq, DynamicObject row, DynamicObject assetBook,
        DynamicObject devaluePeriod) {
        List<String> errorInfo = new ArrayList<>();
        DynamicObject realCard = row.getDynamicObject("realcard");
        DynamicObject finCard = row.getDynamicObject("fincard");
        // A row without a financial card cannot be checked further, so the method returns at once
        // with one message asking for the bill to be recreated.
        if (finCard == null) {
            errorInfo.add(String.format(
                ResManager.loadKDString("减值明细第%s行：财务卡片数据已发生变化，请重新制单。", "AssetDeValueValidator_16", FI_FA_BUSINESS,
                    new Object[0]),
                seq));
            return errorInfo;
        }
        BigDecimal finCardDevalue = finCard.getBigDecimal("decval");
        BigDecimal finCardNetAmount = finCard.getBigDecimal("netamount");
        BigDecimal finCardPreResidualVal = finCard.getBigDecimal("preresidualval");
        BigDecimal monthDepre = finCard.getBigDecimal("monthdepre");

        // A negative row amount is a reversal of earlier devaluation, which the policy branches
        // below restrict.
        BigDecimal entryDevalue = row.getBigDecimal("decval");

        // 本币精度
        DynamicObject baseCurrency = assetBook.getDynamicObject("basecurrency");

        // The policy entry is looked up by asset book and the card's asset category, and its
        // decpolicy value selects the branches below.
        DynamicObject policyEntry = AssetPolicyUtil.getByBookAndCat(assetBook.getPkValue(), realCard.get("assetcat_id"));
        String devaluePolicy = policyEntry.getString("decpolicy");

        // 校验是否存在历史减值,必须是按照减值期间查询
        boolean existHisDevalue =
            existHisDevalue(realCard.getPkValue(), assetBook.getPkValue(), devaluePeriod.getPkValue());

        // NOT_DEVALUE ends the row check immediately, so a zero amount or an amount over the limit
        // is not reported for such a row.
        if (DevaluePolicy.NOT_DEVALUE.getValue().equals(devaluePolicy)) {
            errorInfo.add(String.format(ResManager.loadKDString(
                "减值明细第%s行：根据减值政策，该类别的卡片不允许减值。", "AssetDeValueValidator_17", FI_FA_BUSINESS, new Object[0]),
                seq));
            // 如果存在不允许减值的,后续的校验没必要再去校验了
            return errorInfo;
        } else if (DevaluePolicy.NOT_REVERSAL.getValue().equals(devaluePolicy)
            && entryDevalue.compareTo(BigDecimal.ZERO) < 0) {
            errorInfo.add(String.format(ResManager.loadKDString(
                "减值明细第%s行：根据减值政策，该类别的卡片不允许转回。", "AssetDeValueValidator_18", FI_FA_BUSINESS, new Object[0]),
                seq));
        }

        if (DevaluePolicy.LESS_EQUALS_ACCUM_DEVALUE.getValue().equals(devaluePolicy)
            && entryDevalue.compareTo(BigDecimal.ZERO) < 0) {
            // A reversal needs a financial card version valid in this period with a positive
            // reserve, as found by existHisDevalue.
            if (!existHisDevalue) {
                errorInfo.add(String.format(
                    ResManager.loadKDString("减值明细第%s行：没有历史减值，不能转回。", "AssetDeValueValidator_19", FI_FA_BUSINESS, new Object[0]),
                    seq));
            } else {
                // 转回后减值准备>=0，即转回的金额不能大于累计减值
                if (finCardDevalue.add(entryDevalue).compareTo(BigDecimal.ZERO) < 0) {
                    errorInfo.add(String.format(ResManager.loadKDString("减值明细第%1$s行：根据减值政策，本期转回的减值不能超过%2$s。",
                        "AssetDeValueValidator_20", FI_FA_BUSINESS, new Object[0]), seq,
                        FaCurrencyUtil.parseByCurAmtPrecision(baseCurrency, finCardDevalue.abs())));
                }
            }
        }
        if (DevaluePolicy.LESS_EQUALS_NET_WORTH.getValue().equals(devaluePolicy)
            && entryDevalue.compareTo(BigDecimal.ZERO) < 0) {
            if (!existHisDevalue) {
                errorInfo.add(String.format(
                    ResManager.loadKDString("减值明细第%s行：没有历史减值，不能转回。", "AssetDeValueValidator_19", FI_FA_BUSINESS, new Object[0]),
                    seq));
            } else {
                // 转回的金额不能超过不含减值的净额与上期净额之差
                // 先找到首次减值的期间
                Map<Object, Object> cardMap = new HashMap<>(4);
                // Earliest devaluation period before this one for the card; it stays null when no
                // earlier devaluation bill exists.
                Object firstDevaluePeriodId =
                    queryFirstDevaluePeriod(realCard.getPkValue(), devaluePeriod.getPkValue());

                cardMap.put(realCard.getLong("masterid"), firstDevaluePeriodId);
                DepreBook bookBox = new DepreBook(assetBook);
                // Net amount without devaluation is computed per card master id, starting from the
                // first devaluation period mapped above.
                Map<Object, BigDecimal> returnCardMap = bookBox.calcNetAmountWithoutDecval(cardMap);
                // 不含减值的净额
                BigDecimal preNetAmountNoDevalue = returnCardMap.get(realCard.get("masterid"));
                long bizPeriodId = finCard.getLong("bizperiod_id");
                BigDecimal preNetAmount;
                // When the financial card belongs to the devaluation period itself, its netamount
                // already includes this period, so the net amount of the version that ended at
                // that period is used instead.
                if (bizPeriodId == (Long)devaluePeriod.getPkValue()) {
                    // 财务卡片为本期卡片时，查询上期财务卡片
                    String assetNumber = finCard.getString("number");
                    DynamicObject preFinCard = queryPreFinCard(assetBook, bizPeriodId, assetNumber);
                    preNetAmount = preFinCard.getBigDecimal("netamount");
                } else {
                    preNetAmount = finCard.getBigDecimal("netamount");
                }
                // 再用净值减以前期间的不含减值的净值
                BigDecimal devalueLimit = preNetAmountNoDevalue.subtract(preNetAmount);
                if (entryDevalue.abs().compareTo(devalueLimit.abs()) > 0) {
                    logger.info(String.format(
                        "财务卡片编码: %s, 上期没有确认减值损失时的净额: %s, 上期确认了减值损失的净额: %s, 按账面净值计算的最高限额: %s。",
                        finCard.getString("number"), preNetAmountNoDevalue, preNetAmount, devalueLimit));
                    errorInfo.add(String.format(ResManager.loadKDString("减值明细第%1$s行：根据减值政策，本期转回的减值不能超过%2$s。",
                        "AssetDeValueValidator_20", FI_FA_BUSINESS, new Object[0]), seq,
                        FaCurrencyUtil.parseByCurAmtPrecision(baseCurrency, devalueLimit.abs())));
                }
            }
        }

        // A zero amount is rejected under every policy except NOT_DEVALUE, which has already
        // returned.
        if (entryDevalue.compareTo(BigDecimal.ZERO) == 0) {
            errorInfo
                .add(String.format(ResManager.loadKDString("减值明细第%s行：本期减值不能为0。", "AssetDeValueValidator_21", FI_FA_BUSINESS,
                    new Object[0]), seq));
        }

        // Rows dated after the period end are skipped by the net-amount check below; validateEntry
        // checks them against the predicted limit instead.
        boolean hasInfluenceNext = row.getDate("bizdate").compareTo(devaluePeriod.getDate("enddate")) > 0;// 判断是否影响后续期间

        // 财务卡片业务期间早于减值期间时，不计入本期折旧额
        long cardBizPeriod = finCard.getLong("bizperiod_id");
        long devaluePeriodId = devaluePeriod.getLong("id");
        // Compares period ids numerically; when the card's business period id is lower than the
        // devaluation period's id, this period's depreciation is not added back to the net amount.
        if (cardBizPeriod < devaluePeriodId) {
            monthDepre = BigDecimal.ZERO;
        }

        // The rule is row amount plus preresidualval at most netamount plus monthdepre. Example:
        // net 500, month depreciation 20 and residual 50 allow at most 470.
        if (!hasInfluenceNext && entryDevalue.add(finCardPreResidualVal)
            .compareTo(finCardNetAmount.add(monthDepre/* 本期折旧额 */)) > 0) {
            errorInfo.add(String.format(ResManager.loadKDString(
                "减值明细第%s行：本期减值应小于或等于净额减净残值。", "AssetDeValueValidator_22", FI_FA_BUSINESS, new Object[0]),
                seq));
        }

        return errorInfo;
    }

    /**
     * Unaudit is limited to bills whose devaluation period is the current period of the enabled
     * asset book for the bill's org and depreuse.
     */
    private static List<String> validatePeriodConsistency(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>();
        DynamicObject devaluePeriod = bill.getDynamicObject("devalueperiod");
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject depreUse = bill.getDynamicObject("depreuse");
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", org.getPkValue()),
            new QFilter("depreuse", "=", depreUse.getPkValue()),
            new QFilter("status", "=", BillStatus.C.toString())};
        DynamicObject assetBooks = FaAssetBookDaoFactory.getInstance().queryOne(filters);
        // Without an enabled book there is no current period to compare, so the method returns
        // this single message.
        if (assetBooks == null) {
            errorInfo.add(ResManager.loadKDString("未找到已启用的资产账簿。", "AssetDeValueValidator_23", FI_FA_BUSINESS, new Object[0]));
            return errorInfo;
        }
        // 只允许对当期的减值单进行反审核
        DynamicObject currentPeriod = assetBooks.getDynamicObject("curperiod");
        if (devaluePeriod.getLong("id") != currentPeriod.getLong("id")) {
            errorInfo.add(ResManager.loadKDString("只允许对当期的减值单进行反审核。", "AssetDeValueValidator_24", FI_FA_BUSINESS,
                new Object[0]));
        }
        return errorInfo;
    }

    /**
     * 实物卡片为非就绪状态时不允许反审核
     *
     * @param bill
     * @return
     */
    private static List<String> validateCardBizFinish(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>();
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        // Unlike validateEntry, this check has no database-state exception: every non-READY card
        // blocks unaudit.
        for (int i = 0; i < entry.size(); i++) {
            int seq = i + 1;
            DynamicObject row = (DynamicObject)entry.get(i);
            DynamicObject realCard = row.getDynamicObject("realcard"); // 必录
            String bizStatus = realCard.getString("bizstatus");
            if (!"READY".equals(bizStatus)) {
                errorInfo.add(String.format(ResManager.loadKDString(
                    "减值明细第%s行：实物卡片为非就绪状态，不能反审核，请先完成相关业务。", "AssetDeValueValidator_25", FI_FA_BUSINESS,
                    new Object[0]),
                    seq));
            }
        }
        return errorInfo;
    }

    /**
     * Each row's compfieldsv string is converted into recorded original value, reserve and
     * residual value, which must still equal the linked financial card's values before the bill is
     * audited.
     */
    private static List<String> compareFieldValuesForAudit(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("changebillentry");
        for (DynamicObject entryEntity : entries) {
            String compfieldsv = entryEntity.getString("compfieldsv");
            CompFieldsValuesPo compFieldsValuesPo = CompFieldsValuesUtils.convert(compfieldsv);
            // 只比对S1类型记录的减值前数据
            if (compFieldsValuesPo == null || !compFieldsValuesPo.getStyle().equals("S1")) {
                continue;
            }
            BigDecimal originalval = compFieldsValuesPo.getOriginalval();
            BigDecimal decval = compFieldsValuesPo.getDecval();
            BigDecimal preresidualval = compFieldsValuesPo.getPreresidualval();

            BigDecimal originalval_db = entryEntity.getBigDecimal("fincard.originalval");
            BigDecimal decval_db = entryEntity.getBigDecimal("fincard.decval");
            BigDecimal preresidualval_db = entryEntity.getBigDecimal("fincard.preresidualval");
            String number = entryEntity.getString("realcard.number");
            // 减值前原值改变
            if (originalval.compareTo(originalval_db) != 0) {
                errorInfo.add(String.format(ResManager.loadKDString(
                    "卡片“%s”减值前原值与财务卡片的原值不一致，请核对是否做了其他业务。", "AssetDeValueValidator_26", FI_FA_BUSINESS,
                    new Object[0]),
                    number));
                continue;
            }
            // 减值前残值改变
            if (preresidualval.compareTo(preresidualval_db) != 0) {
                errorInfo.add(String.format(ResManager.loadKDString(
                    "卡片“%s”减值前残值与财务卡片的残值不一致，请核对是否做了其他业务。", "AssetDeValueValidator_27", FI_FA_BUSINESS,
                    new Object[0]),
                    number));
                continue;
            }
            // 减值前减值准备改变
            if (decval.compareTo(decval_db) != 0) {
                errorInfo.add(String.format(ResManager.loadKDString(
                    "卡片“%s”减值前“减值准备”与财务卡片的“减值准备”不一致，请核对是否做了其他业务。", "AssetDeValueValidator_28",
                    FI_FA_BUSINESS, new Object[0]), number));
            }
        }
        return errorInfo;
    }

    /**
     * Same comparison as for audit, except the reserve is checked after taking out this bill's own
     * amount.
     */
    private static List<String> compareFieldValuesForUnAudit(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("changebillentry");
        for (DynamicObject entryEntity : entries) {
            String compfieldsv = entryEntity.getString("compfieldsv");
            CompFieldsValuesPo compFieldsValuesPo = CompFieldsValuesUtils.convert(compfieldsv);
            // 只比对S1类型的记录
            if (compFieldsValuesPo == null || !compFieldsValuesPo.getStyle().equals("S1")) {
                continue;
            }
            BigDecimal originalval = compFieldsValuesPo.getOriginalval();
            BigDecimal decval = compFieldsValuesPo.getDecval();
            BigDecimal preresidualval = compFieldsValuesPo.getPreresidualval();

            BigDecimal originalval_db = entryEntity.getBigDecimal("fincard.originalval");
            BigDecimal decval_db = entryEntity.getBigDecimal("fincard.decval");
            BigDecimal preresidualval_db = entryEntity.getBigDecimal("fincard.preresidualval");

            BigDecimal billDecval = entryEntity.getBigDecimal("decval");
            String number = entryEntity.getString("realcard.number");
            // 减值后原值改变
            if (originalval.compareTo(originalval_db) != 0) {
                errorInfo.add(String.format(ResManager.loadKDString(
                    "卡片“%s”减值后原值与财务卡片的原值不一致，请核对是否做了其他业务。", "AssetDeValueValidator_29", FI_FA_BUSINESS,
                    new Object[0]),
                    number));
                continue;
            }
            // 减值后残值改变
            if (preresidualval.compareTo(preresidualval_db) != 0) {
                errorInfo.add(String.format(ResManager.loadKDString(
                    "卡片“%s”减值后残值与财务卡片的残值不一致，请核对是否做了其他业务。", "AssetDeValueValidator_30", FI_FA_BUSINESS,
                    new Object[0]),
                    number));
                continue;
            }
            // 减值后减值准备改变
            if (decval.compareTo(decval_db.subtract(billDecval)) != 0) {
                errorInfo.add(String.format(ResManager.loadKDString(
                    "卡片“%s”减值后减值准备与财务卡片的减值准备值不一致，请核对是否做了其他业务。", "AssetDeValueValidator_31",
                    FI_FA_BUSINESS, new Object[0]), number));
            }
        }
        return errorInfo;
    }

    /**
     * 后续业务校验
     *
     * @param bill
     *            资产减值单
     * @return 存在后续业务时返回提示信息及相关实物卡片，否则返回null
     */
    private static Tuple<String, Set<Object>> checkFutureBiz(DynamicObject bill) {
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        Set<Object> realCardIds =
            entry.stream().map(v -> v.getDynamicObject("realcard").getLong("id")).collect(Collectors.toSet());
        DynamicObject org = bill.getDynamicObject("org");
        Date bizDate = bill.getDate("businessdate");
        FutureBizChecker checker = new FutureBizChecker(null, org.getPkValue(), realCardIds, bizDate,
            BusyTypeDetailEnum.FIN_CHG, Long.valueOf(bill.getLong("depreuse.id")));
        // check() gives the message, and checkAndReturnRealCard is called only when a message
        // exists, to name the cards that validateEntry then skips.
        Optional<String> futureCheckResult = checker.check();
        if (futureCheckResult.isPresent()) {
            Set<Object> hasFutureBizCardIds = checker.checkAndReturnRealCard();
            return new Tuple<>(futureCheckResult.get(), hasFutureBizCardIds);
        }
        return null;
    }

    /**
     * Returns the enabled (status C) asset book for the bill's org and depreuse, or whatever
     * queryOne yields when none matches.
     */
    private static DynamicObject queryAssetBook(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject depreUse = bill.getDynamicObject("depreuse");
        return FaAssetBookDaoFactory.getInstance()
            .queryOne(new QFilter[] {new QFilter("org", "=", org.getPkValue()),
                new QFilter("depreuse", "=", depreUse.getPkValue()),
                new QFilter("status", "=", BillStatus.C.toString())});
    }

    /**
     * True when a financial card version of this card in this book is valid in the period, that is
     * bizperiod at or before it and endperiod after it, and carries a positive reserve.
     */
    private static boolean existHisDevalue(Object realCardId, Object assetBookId, Object devaluePeriodId) {
        QFilter[] filters = new QFilter[] {new QFilter("realcardmasterid", "=", realCardId),
            new QFilter("assetbook", "=", assetBookId),
            new QFilter("bizperiod", "<=", devaluePeriodId),
            new QFilter("endperiod", ">", devaluePeriodId), new QFilter("decval", ">", 0)};
        return QueryServiceHelper.exists("fa_card_fin", filters);
    }

    /**
     * Loads devaluation bills containing the card in any earlier period, sorted ascending, so the
     * first element gives the earliest period.
     */
    private static Object queryFirstDevaluePeriod(Object realCardId, Object devaluePeriodId) {
        String selectField = "devalueperiod";
        QFilter[] filters = new QFilter[] {
            new QFilter("changebillentry.realcard", "=", realCardId),
            new QFilter("devalueperiod", "<", devaluePeriodId)};
        String orderBy = "devalueperiod asc";
        DynamicObject[] devalue = BusinessDataServiceHelper.load("fa_asset_devalue", selectField, filters, orderBy);
        if (devalue.length == 0) {
            return null;
        }
        return devalue[0].getDynamicObject("devalueperiod").getPkValue();
    }

    /**
     * Selects the financial card version whose endperiod equals the given period, which is the
     * version in force before the period's own card.
     */
    private static DynamicObject queryPreFinCard(DynamicObject assetBook, Object bizPeriod, String assetNumber) {
        String selectField = "netamount";
        Long orgId = assetBook.getDynamicObject("org").getLong("id");
        Long depreUseId = assetBook.getDynamicObject("depreuse").getLong("id");
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", orgId),
            new QFilter("depreuse", "=", depreUseId), new QFilter("endperiod", "=", bizPeriod),
            new QFilter("number", "=", assetNumber)};
        return QueryServiceHelper.queryOne("fa_card_fin", selectField, filters);
    }

    // 校验卡片的未来实物变更单是否已生成凭证，以及是否存在未来实物业务
    public static String validateFutureRealChange(DynamicObject bill) {
        Long orgId = bill.getDynamicObject("org").getLong("id");
        // 主账簿当前期间的结束日期
        DynamicObject assetBook = FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(orgId);
        DynamicObject curPeriodDy = assetBook.getDynamicObject("curperiod");
        Date endDate = curPeriodDy.getDate("enddate");
        // 实物卡片ID与编码
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        // The map grows past its initial capacity as needed; a card listed on several rows keeps
        // one entry, holding the number from its last row.
        Map<Long, String> realId2numberMap = new HashMap<>(1, 1f);
        for (DynamicObject entryDy : entry) {
            realId2numberMap.put(entryDy.getLong(Fa.id("realcard")), entryDy.getString("realcard.number"));
        }
        // 校验未来实物变更单是否已生成凭证
        Set<String> billNos = FaChangeBillUtil.getGenVoucherChangeBillNo(orgId, endDate, realId2numberMap.keySet());
        if (billNos != null && billNos.size() > 0) {
            String errorInfo = String.format(
                ResManager.loadKDString("卡片在未来实物业务变更单%s已生成凭证。", "AssetDeValueValidator_32", FI_FA_BUSINESS,
                    new Object[0]),
                billNos.toString());
            return errorInfo;
        }
        // 校验是否存在未来业务
        Set<String> billNumbers = FaChangeBillUtil.checkhaveFutureRealChangeBill(orgId, endDate, realId2numberMap);
        if (billNumbers != null && billNumbers.size() > 0) {
            String errorInfo = String.format(ResManager.loadKDString(
                "卡片编码%s存在未来实物业务，开启\"未来实物业务\"相应参数或删除未来实物业务。", "AssetDeValueValidator_33", FI_FA_BUSINESS,
                new Object[0]), billNumbers.toString());
            return errorInfo;
        }
        return null;
    }
}
