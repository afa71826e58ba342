/*
 * Validates batches of financial asset cards, each paired with its physical (real) card in a
 * FinCardValidatorParam, for save, submit, audit, unaudit and initial-card delete. A caller builds
 * an instance through one of the two static factories and then calls one entry point. Every check
 * appends localized messages to errorInfo under the card's position in params, and that same map
 * is returned, so a caller sees every failure of a card rather than only the first. Asset books,
 * asset policies and enable-period start dates are loaded lazily once per instance and shared by
 * all checks. Many checks also ask FaDepreUtil whether depreciation summaries or cards already
 * carry vouchers and read per-organization system parameters, memoizing both in local maps keyed
 * by org, depreciation use and period.
 */
package kd.fi.fa.business.validator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.enums.assetpolicy.DevaluePolicy;
import kd.fi.fa.business.enums.lease.LeaseContractDepreTypeEnum;
import kd.fi.fa.business.lease.LeaseFutureBizChecker;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.CheckFaFinCardDataUtil;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaFinCardUtil;
import kd.fi.fa.business.utils.FaNewFinValidatorUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.business.validator.po.FinCardValidatorParam;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * Holds mutable per-batch state: the error map, the book and policy caches and the import and
 * submit flags. One instance therefore serves one batch, and calling a second entry point on the
 * same instance adds messages to those already collected.
 */
public class FinCardValidator {
    /**
     * 待校验的卡片参数
     */
    private final List<FinCardValidatorParam> params;
    /**
     * True only when built through getInstanceForAssetCard. When true, save runs the
     * auxiliary-book org check instead of the initial-card check, and submit and unaudit do not
     * add the draft or audited status messages. Import-save also skips the real card
     * audited-status check, and the asset category may fall back to the real card's category.
     */
    private final boolean isAssetCard;
    /**
     * Key is the zero-based index into params, and the value is the messages in the order the
     * checks ran. An index with no failure has no key at all, so an empty map means the whole
     * batch passed.
     */
    private final Map<Integer, List<String>> errorInfo;
    /**
     * Null until getAssetBookCache first runs. After that it holds every asset book of every org
     * in the batch, keyed by book primary key, and it is never refreshed for the life of the
     * instance.
     */
    private Map<Object, DynamicObject> assetBookCache;
    /**
     * Keyed by the depreciation system id that getAssetPolicyCacheRow reads from the asset book.
     * Each value is the list of policy tuples that AssetPolicyUtil searches by category long
     * number.
     */
    private Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyCache;
    /**
     * When set to false, save no longer rejects financial cards whose real card is an initial
     * card. The flag only matters on the non-asset-card path.
     */
    private boolean validateSave = Boolean.TRUE;
    /**
     * Latched to true on save as soon as any real or financial card in the batch has isimport set,
     * and it never resets. Once set, import-save no longer rejects a new card whose book and
     * number pair already exists, for every card in the batch.
     */
    private boolean isAssetImportCard = Boolean.FALSE;
    /**
     * Set by validateFinCardForSubmit before it reuses the save checks. This makes the amount
     * precision check run in its submit mode for financial cards, but not for asset cards.
     */
    private boolean isSubmit = Boolean.FALSE;
    /**
     * Used only to format the dates inside the checkRealFinDate messages.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The list is kept as passed rather than copied, so later changes to it are seen by the
     * checks. errorInfo is sized to the batch because at most one key per card can appear.
     */
    private FinCardValidator(List<FinCardValidatorParam> validatorParams, boolean isAssetCard) {
        this.params = validatorParams;
        this.isAssetCard = isAssetCard;
        this.errorInfo = new HashMap<>(this.params.size());
    }

    /**
     * Must be called before validateFinCardForSave or validateFinCardForSubmit for the flag to
     * have any effect.
     */
    public void setValidateSave(boolean validateSave) {
        this.validateSave = validateSave;
    }

    /**
     * 记录账簿启用期间对应的开始日期
     * key:账簿启用期间主键，value:账簿启用期间的开始日期
     */
    private final Map<Object, Date> enablePeriodMapCache = new HashMap<>();

    /**
     * 拆分卡片的校验，只返回异常信息
     */
    public static FinCardValidator getInstanceForSeparateCard(List<DynamicObject> finCards) {
        // Loads only the real card fields that the later checks read. The other checks guard
        // optional properties such as isimport with containsProperty, so these columns are enough
        // for them.
        final String selectFields = Fa.comma("id", "sourceflag", "realaccountdate", "billstatus", "number", "org", "bizstatus", "srcbillid", "srcbillentityname", "initialcard", "mergedcard", "masterid");
        // Null entries are dropped here. After this, the error map indexes follow this filtered
        // order rather than the caller's original list.
        finCards = finCards.stream().filter(Objects::nonNull).collect(Collectors.toList());
        final Object[] realCardIds = finCards.stream().map(v -> v.getLong(Fa.id("realcard"))).toArray();
        final QFilter filter = new QFilter("id", QCP.in, realCardIds);
        final DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", selectFields, filter.toArray());
        // A real card id with no matching row leaves realCardMap without that key. The param below
        // then holds a null real card, which validateMustInput reports as a missing physical card.
        final Map<Long, DynamicObject> realCardMap = realCards.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        final List<FinCardValidatorParam> validatorParams = new ArrayList<>(finCards.size());
        for (DynamicObject finCard : finCards) {
            final long realCardId = finCard.getLong(Fa.id("realcard"));
            final DynamicObject realCard = realCardMap.get(realCardId);
            validatorParams.add(new FinCardValidatorParam(realCard, finCard));
        }

        // Passing false selects the financial-card rules: the initial-card save check, the draft
        // and audited status messages, and the real card audited check on import.
        return new FinCardValidator(validatorParams, false);
    }

    /**
     * 用于实物卡片创建财务卡片之前校验
     */
    public static FinCardValidator getInstanceForAssetCard(List<FinCardValidatorParam> validatorParams) {

        // Passing true selects the asset-card rules, which skip the status messages and add the
        // auxiliary-book org check on save.
        return new FinCardValidator(validatorParams, true);
    }

    /**
     * 保存前校验
     */
    public Map<Integer, List<String>> validateFinCardForSave() {
        // isImport ends up holding whatever the last card that has the property reported.
        // isAssetImportCard latches once any card is imported. Either flag, or any split card in
        // the batch, triggers the import-save checks after the loop.
        boolean isImport = false;
        boolean isSplitCard = false; //是否为拆分生成卡片
        // Calling this loads the asset book cache for every org in the batch as a side effect. It
        // collects each org that owns at least one non-main book.
        Set<Long> hasOtherBookOrgIds = getHasOtherBookOrgIds();
        // Memo keyed as org_depreuse_period. For example, org 100, use 2 and period 7 give the key
        // "100_2_7", so all cards sharing those three values cost one hasVoucher lookup.
        final Map<String, Boolean> orgIdDepreUseIdPeriodId2haVoucher = new HashMap<>(16);
        // Memo of the enable_sum_mutil_voucher parameter per org, which defaults to false, so each
        // org is read once per call.
        final Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(4);
        boolean isvouchered = Boolean.TRUE;
        for (int i = 0; i < params.size(); i++) {
            final DynamicObject finCard = params.get(i).getFinCard();
            final DynamicObject realCard = params.get(i).getRealCard();
            if (SourceFlagEnum.SPLIT.name().equals(realCard.getString("sourceflag"))) {
                isSplitCard = true;
            }
            if (realCard.containsProperty("isimport")) {
                isImport = realCard.getBoolean("isimport");
                if (isImport) {
                    isAssetImportCard = Boolean.TRUE;
                }
            }
            if (finCard.containsProperty("isimport")) {
                isImport = finCard.getBoolean("isimport");
                if (isImport) {
                    isAssetImportCard = Boolean.TRUE;
                }
            }

            //校验金额精度
            String chResult = FaNewFinValidatorUtils.checkFinAmountPrecision(finCard, this.isSubmit && !isAssetCard);
            if (chResult != null && chResult.length() > 0) {
                this.addErrMsg(i, chResult);
            }
            long orgId = finCard.getLong(Fa.id("org"));
            if (isAssetCard) {
                // An asset card is rejected when its org has an auxiliary book, unless the card
                // came from a split.
                if (hasOtherBookOrgIds.contains(orgId)
                        && !SourceFlagEnum.SPLIT.name().equals(realCard.getString("sourceflag"))) {
                    this.addErrMsg(i, ResManager.loadKDString("核算组织存在辅账簿，不支持新增资产卡片。", "FinCardValidator_0", "fi-fa-business", new Object[0]));
                }
            } else if (this.validateSave && realCard.getBoolean("initialcard")) {
                this.addErrMsg(i, String.format(ResManager.loadKDString("编码为：%s的初始化卡片，不能保存。", "FinCardValidator_1", "fi-fa-business", new Object[0]), finCard.getString("number")));
            }

            final String sourceFlag = realCard.getString("sourceflag");
            // Split cards leave the loop here and skip the voucher checks. They are still covered
            // by the import-save and depreciation-method checks that run after the loop.
            if (SourceFlagEnum.SPLIT.name().equals(sourceFlag)) {
                continue;
            }
            //期初卡片在开启折旧汇总多期间生成凭证时不控制
            boolean enableSumMutilVoucher = false;
            if (orgId2SumMutilVou.get(orgId) != null) {
                enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
            } else {
                enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
            }
            // Initial cards are not checked for vouchers when their org allows depreciation
            // summaries to produce vouchers over several periods.
            if (SourceFlagEnum.INITIAL.name().equals(sourceFlag) && enableSumMutilVoucher) {
                continue;
            }
            final Long depreUseId = finCard.getLong(Fa.id("depreuse"));
            final Long periodId = finCard.getLong(Fa.id("period")); // 卡片所属期间
            final StringBuilder keyBd = new StringBuilder();
            keyBd.append(orgId).append("_").append(depreUseId).append("_").append(periodId);
            final String key = keyBd.toString();
            //按组织_折旧用途_期间缓存折旧汇总是否已生成凭证
            if (orgIdDepreUseIdPeriodId2haVoucher.get(key) != null) {
                isvouchered = orgIdDepreUseIdPeriodId2haVoucher.get(key);
            } else {
                isvouchered = false;
                // The last hasVoucher argument is false when multi-period summaries are enabled
                // and true otherwise. The two messages below match that choice: the first speaks
                // only of later periods, the second of the current or later periods.
                if (enableSumMutilVoucher) {
                    isvouchered = FaDepreUtil.hasVoucher(orgId, depreUseId, periodId, false);
                } else {
                    isvouchered = FaDepreUtil.hasVoucher(orgId, depreUseId, periodId, true);
                }
                orgIdDepreUseIdPeriodId2haVoucher.put(key, isvouchered);
            }
            if (isvouchered && enableSumMutilVoucher) {
                this.addErrMsg(i, ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "FinCardValidator_2", "fi-fa-business", new Object[0]));
            } else if(isvouchered) {
                this.addErrMsg(i, ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "FinCardValidator_75", "fi-fa-business", new Object[0]));
            }
        }
        // The import-save checks run once for the whole batch after the loop, not once per card.
        if (isImport || isAssetImportCard || isSplitCard) {
            validateFinCardForImportSave();
        }
        // Compares each card's depreciation method with its lease contract, or forbids day-based
        // methods on cards without a contract. This runs for every card, including split ones.
        this.checkDepreMethod();
        return this.errorInfo;
    }

    /**
     * 初始化卡片删除前校验
     */
    public Map<Integer, List<String>> validateInitFinCardForDelete() {
        // Deleting an initial card uses the same voucher rules as unaudit, with no status checks.
        checkDepreSumHasVoucher4UnAudit();
        return errorInfo;
    }

    /**
     * 提交时校验
     */
    public Map<Integer, List<String>> validateFinCardForSubmit() {
        // The flag must be set before validateFinCardForSave runs so that its precision check uses
        // submit mode.
        this.isSubmit = Boolean.TRUE;
        // The save messages land in errorInfo first. The submit checks below then add to the same
        // indexes.
        this.validateFinCardForSave();
        for (int i = 0; i < params.size(); i++) {
            final FinCardValidatorParam param = params.get(i);
            final DynamicObject finCard = param.getFinCard();
            // A card without a billstatus property keeps the empty string. That is not A, so a
            // financial card without the property is reported as not draft.
            String billStatus = "";
            if (finCard.containsProperty("billstatus")) {
                billStatus = finCard.getString("billstatus");
            }
            if (!BillStatus.A.toString().equals(billStatus)) { //仅暂存状态可提交
                if (!isAssetCard) {
                    this.addErrMsg(i, ResManager.loadKDString("只有暂存的卡片才能提交。", "FinCardValidator_4", "fi-fa-business", new Object[0]));
                }
            }
            // validateMustInput adds its own messages. If any required value is missing, the
            // continue below skips every remaining submit check for that card, because those
            // checks dereference these values.
            boolean mustInputSuccess = this.validateMustInput(i, param);
            if (mustInputSuccess) {
                //减值信息与折旧信息校验
                this.checkDecValAndDepre(i, param);
                //预计使用校验
                this.checkPreUsingAmount(i, param);
                DynamicObject realCard = this.params.get(i).getRealCard();
                //累计折旧校验
                this.checkDepreAmount(i, finCard, realCard);
            } else {
                continue;
            }
            // Initial cards get the enable-period and future-business checks. Cards added later
            // get the entry-date checks against the book's current period.
            if (param.getRealCard().getBoolean("initialcard")) { //初始化卡片
                this.checkInitBizPeriod(i, param);
                this.checkRealFinDate(i, param);
                //初始化卡片存在后续业务时不允许提交
                final Optional<String> checkResult = this.checkFutureBiz(param);
                if (checkResult.isPresent()) {
                    String msg = String.format(ResManager.loadKDString("选择的卡片存在后续业务，无法操作：%s。", "FinCardValidator_5", "fi-fa-business", new Object[0]), checkResult.get());
                    this.addErrMsg(i, msg);
                }
            } else {//添加卡片
                this.checkFinAccountDate(i, param);
            }
            // compareTo returning a positive value means the amount is below zero. Zero itself
            // passes this and the three sign checks that follow.
            if (BigDecimal.ZERO.compareTo(finCard.getBigDecimal("netamount")) > 0) {
                this.addErrMsg(i, ResManager.loadKDString("净额为负数不能提交。", "FinCardValidator_6", "fi-fa-business", new Object[0]));
            }
            if (BigDecimal.ZERO.compareTo(finCard.getBigDecimal("networth")) > 0) {
                this.addErrMsg(i, ResManager.loadKDString("净值为负数不能提交。", "FinCardValidator_7", "fi-fa-business", new Object[0]));
            }
            final BigDecimal depredAmount = finCard.getBigDecimal("depredamount");
            if (BigDecimal.ZERO.compareTo(depredAmount) > 0) {
                this.addErrMsg(i, ResManager.loadKDString("已折旧期间数不能为负数。", "FinCardValidator_8", "fi-fa-business", new Object[0]));
            }
            final BigDecimal accumDepre = finCard.getBigDecimal("accumdepre");
            if (BigDecimal.ZERO.compareTo(accumDepre) > 0) {
                this.addErrMsg(i, ResManager.loadKDString("累计折旧不能为负数。", "FinCardValidator_9", "fi-fa-business", new Object[0]));
            }
            // Flags the card when exactly one of the two values is zero. For example, depredamount
            // 0 with accumdepre 50 fails, while 0 and 0, or 12 and 50, both pass.
            if (BigDecimal.ZERO.compareTo(depredAmount) == 0 && BigDecimal.ZERO.compareTo(accumDepre) != 0
                    || BigDecimal.ZERO.compareTo(depredAmount) != 0 && BigDecimal.ZERO.compareTo(accumDepre) == 0) {
                this.addErrMsg(i, ResManager.loadKDString("已折旧寿命和累计折旧必须同时为0，或者同时大于0。", "FinCardValidator_10", "fi-fa-business", new Object[0]));
            }

            final BigDecimal preResidualVal = finCard.getBigDecimal("preresidualval");
            final BigDecimal originalVal = finCard.getBigDecimal("originalval");
            final BigDecimal netAmount = finCard.getBigDecimal("netamount");
            // A residual equal to the original value passes. Only a larger residual fails.
            if (originalVal.compareTo(preResidualVal) < 0) {
                this.addErrMsg(i, ResManager.loadKDString("预计净残值不能大于资产原值。", "FinCardValidator_11", "fi-fa-business", new Object[0]));
            }
            if (BigDecimal.ZERO.compareTo(preResidualVal) > 0) {
                this.addErrMsg(i, ResManager.loadKDString("预计净残值不能为负数。", "FinCardValidator_12", "fi-fa-business", new Object[0]));
            }

        }
        return errorInfo;
    }

    /**
     * 审核时校验
     */
    public Map<Integer, List<String>> validateFinCardForAudit() {
        // The voucher check runs before the original-data check, so a card can collect messages
        // from both.
        checkDepreSumHasVoucher();
        checkIsOriginalData(false);
        return errorInfo;
    }

    /**
     * 反审核时校验
     */
    public Map<Integer, List<String>> validateFinCardForUnAudit() {
        // With isUnAudit true, merged cards skip the original-data rule.
        checkIsOriginalData(true);
        for (int i = 0; i < params.size(); i++) {
            final FinCardValidatorParam param = params.get(i);
            final DynamicObject finCard = param.getFinCard();
            final String cardNum = finCard.getString("number");
            final Long realCardMasterId = finCard.getLong("realcardmasterid");
            // A null or zero master id is reported. The other unaudit checks still run for the
            // card.
            if (realCardMasterId == null || realCardMasterId == 0) {
                this.addErrMsg(i, String.format(ResManager.loadKDString("财务卡片的[卡片主数据ID]字段未成功升级，请升级之后再反审核。", "FinCardValidator_13", "fi-fa-business", new Object[0]), cardNum));
            }

            final String billStatus = finCard.getString("billstatus");
            // Only status C may be unaudited. Financial cards in any other status get a message,
            // asset cards get none.
            if (!BillStatus.C.name().equals(billStatus)) {
                if (!isAssetCard) {
                    this.addErrMsg(i, ResManager.loadKDString("已审核的财务卡片才能反审核。", "FinCardValidator_14", "fi-fa-business", new Object[0]));
                }
            }
            // A card with no add period is treated as an initial card and is always refused.
            final DynamicObject addNewPeriod = finCard.getDynamicObject("period");
            final DynamicObject realCard = param.getRealCard();
            final String sourceFlag = realCard.getString("sourceflag");

            if (SourceFlagEnum.SPLIT.name().equals(sourceFlag)) {
                this.addErrMsg(i, ResManager.loadKDString("拆分生成的财务卡片不能反审核。", "FinCardValidator_15", "fi-fa-business", new Object[0]));
            } else {
                //初始化卡片不能反审核
                if (addNewPeriod == null) {
                    this.addErrMsg(i, ResManager.loadKDString("初始化卡片不能反审核。", "FinCardValidator_16", "fi-fa-business", new Object[0]));
                } else {//当前期间以前新增的卡片无法反审核
                    final long bookId = finCard.getLong(Fa.id("assetbook"));
                    final Map<Object, DynamicObject> bookCache = getAssetBookCache();
                    final DynamicObject book = bookCache.get(bookId);
                    // Assumes the card's book is in the cache. The period ids are compared
                    // numerically, so an add period id below the book's current period id is
                    // refused.
                    final long curPeriodId = book.getLong(Fa.id("curperiod"));
                    final long addNewPeriodId = addNewPeriod.getLong("id");
                    if (addNewPeriodId < curPeriodId) {
                        this.addErrMsg(i, ResManager.loadKDString("当前期间以前新增的卡片无法反审核。", "FinCardValidator_17", "fi-fa-business", new Object[0]));
                    }
                }
                final String bizStatus = realCard.getString("bizstatus");
                if (BizStatusEnum.TRANSFERING.name().equals(bizStatus) || BizStatusEnum.DRAWBACKING.name().equals(bizStatus)) {
                    this.addErrMsg(i, ResManager.loadKDString("移交中或者退库中财务卡片不能反审核。", "FinCardValidator_18", "fi-fa-business", new Object[0]));
                }
            }
        }
        //校验存在后续业务
        Map<Long, List<FinCardValidatorParam>> org2Params = new HashMap<>(2);
        Map<String, List<Integer>> realCardIndexMap = new HashMap<>(params.size());
        for (int i = 0; i < this.params.size(); i++) {
            final FinCardValidatorParam param = params.get(i);
            final DynamicObject realCard = param.getRealCard();
            List<Integer> indexList = realCardIndexMap.get(realCard.getString("number"));
            if (indexList == null) {
                indexList = new ArrayList<>(4);
                realCardIndexMap.put(realCard.getString("number"), indexList);
            }
            indexList.add(i);
            long orgId;
            // The org is either a loaded reference or a plain id. The separate-card factory
            // queries org as a plain field, so both shapes must be read.
            if (realCard.get("org") instanceof DynamicObject) {
                orgId = realCard.getLong(Fa.id("org"));
            } else {
                orgId = realCard.getLong("org");
            }
            if (org2Params.containsKey(orgId)) {
                final List<FinCardValidatorParam> paramList = org2Params.get(orgId);
                paramList.add(param);
            } else {
                final List<FinCardValidatorParam> paramList = new ArrayList<>();
                paramList.add(param);
                org2Params.put(orgId, paramList);
            }
        }
        for (Map.Entry<Long, List<FinCardValidatorParam>> entry : org2Params.entrySet()) {
            final Long orgId = entry.getKey();
            final List<FinCardValidatorParam> paramList = entry.getValue();
            // The result maps a real card number to text describing the later business found for
            // it.
            final Map<String, String> resultMap = this.checkFutureBiz(orgId, paramList);
            for (Map.Entry<String, String> resultEntry : resultMap.entrySet()) {
                String number = resultEntry.getKey();
                String msgValue = resultEntry.getValue();
                List<Integer> indexList = realCardIndexMap.get(number);
                // A number that is not in this batch is ignored.
                if (CollectionUtils.isEmpty(indexList)) {
                    continue;
                }
                for (int i : indexList) {
                    String msg = String.format(ResManager.loadKDString("资产编码为 %1$s 的卡片存在后续业务，无法反审核，请检查%2$s。", "FinCardValidator_19", "fi-fa-business", new Object[0]), number, msgValue);
                    this.addErrMsg(i, msg);
                }
            }
        }
        // 上游租赁合同存在租赁变更单时，不允许反审核。
        final Set<String> numbers = this.existLeaseChangeBill(this.params);
        for (String number : numbers) {
            final List<Integer> indexList = realCardIndexMap.get(number);
            if (CollectionUtils.isEmpty(indexList)) {
                continue;
            }
            for (int i : indexList) {
                this.addErrMsg(i, ResManager.loadKDString("卡片的上游租赁合同存在租赁变更单，不允许反审核。", "FinCardValidator_20", "fi-fa-business", new Object[0]));
            }
        }
        // Finally checks vouchers on the cards themselves, including their original cards, and
        // then on the depreciation summaries.
        this.checkFinCardHasVoucher();
        this.checkDepreSumHasVoucher4UnAudit();
        return this.errorInfo;
    }

    //必填项校验
    private boolean validateMustInput(int index, FinCardValidatorParam param) {
        // Does not stop at the first gap. Every missing value adds its own message, and the result
        // is false if any was missing.
        boolean result = true;
        final DynamicObject finCard = param.getFinCard();
        final DynamicObject realCard = param.getRealCard();
        // A missing real card is reported, but the financial card's own fields are still checked.
        if (realCard == null) {
            this.addErrMsg(index, ResManager.loadKDString("未找到财务卡片对应的实物卡片，请检查数据是否有误。", "FinCardValidator_21", "fi-fa-business", new Object[0]));
            result = false;
        }

        final DynamicObject assetBook = finCard.getDynamicObject("assetbook");
        if (assetBook == null) {
            this.addErrMsg(index, ResManager.loadKDString("未找到财务卡片对应的资产账簿，请检查数据是否有误。", "FinCardValidator_22", "fi-fa-business", new Object[0]));
            result = false;
        }

        final DynamicObject depreUse = finCard.getDynamicObject("depreuse");
        if (depreUse == null) {
            this.addErrMsg(index, ResManager.loadKDString("未找到财务卡片对应的折旧用途，请检查数据是否有误。", "FinCardValidator_23", "fi-fa-business", new Object[0]));
            result = false;
        }

        DynamicObject assetCat;
        // realassetcat is preferred whenever the card has that property, even when its value is
        // null.
        if (finCard.containsProperty("realassetcat")) {
            assetCat = finCard.getDynamicObject("realassetcat");
        } else {
            assetCat = finCard.getDynamicObject("assetcat");
        }
        // Only asset cards fall back to the real card's category, and only when the real card
        // exists.
        if (assetCat == null && isAssetCard && realCard != null) {
            assetCat = realCard.getDynamicObject("assetcat");
        }
        if (assetCat == null) {
            this.addErrMsg(index, ResManager.loadKDString("未找到财务卡片对应的资产类别，请检查数据是否有误。", "FinCardValidator_24", "fi-fa-business", new Object[0]));
            result = false;
        }

        final Date finAccountDate = finCard.getDate("finaccountdate");
        if (finAccountDate == null) {
            this.addErrMsg(index, ResManager.loadKDString("财务入账日期不能为空。", "FinCardValidator_25", "fi-fa-business", new Object[0]));
            result = false;
        }

        final DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
        // getAssetPolicyCacheRow may add its own messages and return null. The depreciation method
        // is then required only when a policy row is found and that row does not set nodepre.
        final DynamicObject assetPolicy = getAssetPolicyCacheRow(index, param);
        if (assetPolicy != null && depreMethod == null && !assetPolicy.getBoolean("nodepre")) {
            this.addErrMsg(index, ResManager.loadKDString("折旧方法不能为空。", "FinCardValidator_26", "fi-fa-business", new Object[0]));
            result = false;
        }

        //选中参数，工作量方法时，工作量单位必录
        Set<Object> depreMethodIds = FaUtils.getDepreMethodByType("5");
        DynamicObject workLoadUnitDynObj = (DynamicObject) finCard.getDynamicObject("workloadunit");
        // Both the system parameter and the method type must call for a work-load unit before its
        // absence is reported.
        boolean mustInputWorkLoadUnit = FaFinCardUtil.isMustInputWorkLoadUnit();
        IAppCache appCache = AppCache.get("fa");
        Boolean mustInputWorkLoadUnitCache = (Boolean) appCache.get("mustInputWorkLoadUnit", Boolean.class);
        if (Objects.isNull(mustInputWorkLoadUnitCache)) {
            appCache.put("mustInputWorkLoadUnit", mustInputWorkLoadUnit);
        }
        if (mustInputWorkLoadUnit && Objects.nonNull(depreMethod)
                && depreMethodIds.contains(depreMethod.getPkValue()) && Objects.isNull(workLoadUnitDynObj)) {
            this.addErrMsg(index, ResManager.loadKDString("工作量单位不能为空。", "FinCardValidator_27", "fi-fa-business", new Object[0]));
            result = false;
        }
        return result;
    }

    //导入保存时校验
    private void validateFinCardForImportSave() {

        // Only non-split cards contribute org, use and number to the single duplicate lookup
        // below.
        Set<Long> orgIdSet = new HashSet<>(params.size());
        Set<Long> depreUseIdSet = new HashSet<>(params.size());
        Set<String> finNumbersSet = new HashSet<>(params.size());
        for (FinCardValidatorParam param : params) {
            DynamicObject realCard = param.getRealCard();
            if (realCard.containsProperty("sourceflag")) {
                if (SourceFlagEnum.SPLIT.name().equals(realCard.getString("sourceflag"))) {
                    continue;
                }
            }

            final DynamicObject finCard = param.getFinCard();
            final String number = finCard.getString("number");
            long orgId = finCard.getLong(Fa.id("org"));
            orgIdSet.add(orgId);
            long depreUseId = finCard.getLong(Fa.id("depreuse"));
            depreUseIdSet.add(depreUseId);
            finNumbersSet.add(number);
        }
        Set<String> existFinNumbers = new HashSet<>(finNumbersSet.size());
        if (!finNumbersSet.isEmpty()) {
            // The three IN filters match independently, and each hit is stored as a bookId_number
            // key. For example, book 10 and number A01 give "10_A01", which is compared with the
            // same key built for each new card.
            final QFilter[] finFilters = new QFilter[] {new QFilter("org", QCP.in, orgIdSet), new QFilter("depreuse",
                    QCP.in, depreUseIdSet), new QFilter("number", QCP.in, finNumbersSet)};
            String selectFinFields = Fa.comma("assetbook", "number");
            final DynamicObjectCollection finCards =
                    QueryServiceHelper.query("fa_card_fin", selectFinFields, finFilters);

            for (DynamicObject finCard : finCards) {
                String bookIdStr = finCard.getString("assetbook");
                String number = finCard.getString("number");
                existFinNumbers.add(String.join("_", bookIdStr, number));
            }
        }

        // Every card is validated here, split ones included. The split skip above only kept them
        // out of the duplicate lookup.
        for (int i = 0; i < params.size(); i++) {
            final FinCardValidatorParam param = params.get(i);
            boolean mustInputSuccess = validateMustInput(i, param);
            if (mustInputSuccess) {
                final DynamicObject finCard = param.getFinCard();
                final DynamicObject assetBook = finCard.getDynamicObject("assetbook");
                final DynamicObject realCard = param.getRealCard();
                final String realCardStates = realCard.getString("billstatus");
                // A financial card may be imported only against an audited (C) real card. When
                // that fails, none of the other import checks run for the card.
                if (!this.isAssetCard && !realCardStates.equals(BillStatus.C.name())) {
                    this.addErrMsg(i, ResManager.loadKDString("实物卡片单据状态为已审核才能导入财务卡片。", "FinCardValidator_28", "fi-fa-business", new Object[0]));
                } else {
                    if (!realCard.getBoolean("initialcard")) {
                        this.checkFinAccountDate(i, param);
                    }
                    //合并生成的非初始化卡片校验金额
                    if (realCard.getBoolean("mergedcard") && !realCard.getBoolean("initialcard")) {
                        final BigDecimal accumDepre = finCard.getBigDecimal("accumdepre");
                        final BigDecimal decval = finCard.getBigDecimal("decval");
                        final BigDecimal originalval = finCard.getBigDecimal("originalval");
                        if (BigDecimal.ZERO.compareTo(accumDepre) > 0) {
                            this.addErrMsg(i, ResManager.loadKDString("累计折旧不能为负数。", "FinCardValidator_9", "fi-fa-business", new Object[0]));
                        }
                        if (originalval.compareTo(accumDepre) < 0) {//原值 < 累计折旧
                            this.addErrMsg(i, ResManager.loadKDString("原值不能小于累计折旧。", "FinCardValidator_29", "fi-fa-business", new Object[0]));
                        }
                        final BigDecimal yearVal = finCard.getBigDecimal("addupyeardepre");
                        if (accumDepre.compareTo(yearVal) < 0) {
                            this.addErrMsg(i, ResManager.loadKDString("累计折旧金额不能小于本年累计折旧金额。", "FinCardValidator_30", "fi-fa-business", new Object[0]));
                        }
                        if (originalval.compareTo(accumDepre.add(decval)) < 0) {//原值 < 累计折旧+减值
                            this.addErrMsg(i, ResManager.loadKDString("原值不能小于累计折旧与减值准备之和。", "FinCardValidator_31", "fi-fa-business", new Object[0]));
                        }
                        final BigDecimal depredAmount = finCard.getBigDecimal("depredamount");
                        if (depredAmount.compareTo(BigDecimal.ZERO) == 0 && accumDepre.compareTo(BigDecimal.ZERO) != 0) {
                            this.addErrMsg(i, ResManager.loadKDString("已折旧寿命和累计折旧应同时为0或同时不为0。", "FinCardValidator_32", "fi-fa-business", new Object[0]));
                        }
                        if (depredAmount.compareTo(BigDecimal.ZERO) != 0 && accumDepre.compareTo(BigDecimal.ZERO) == 0) {
                            this.addErrMsg(i, ResManager.loadKDString("已折旧寿命和累计折旧应同时为0或同时不为0。", "FinCardValidator_32", "fi-fa-business", new Object[0]));
                        }
                    }

                    Object depreMethodObj = finCard.get("depremethod");
                    Object workLoadUnitObj = finCard.get("workloadunit");
                    Object preUsingAmountObj = finCard.get("preusingamount");
                    Object depredAmountObj = finCard.get("depredamount");
                    // The utility returns a set of messages about expected usage and depreciated
                    // amount. Each message is added separately, so duplicates inside one call
                    // collapse.
                    final Set<String> errorMsgSet = CheckFaFinCardDataUtil
                            .checkPreUsingAmountAndDepredAmount(depreMethodObj, workLoadUnitObj,
                                    preUsingAmountObj, depredAmountObj, null);
                    if(errorMsgSet.size()>0){
                        for (String errorMsg : errorMsgSet) {
                            this.addErrMsg(i,errorMsg);
                        }
                    }
                    this.checkDecValAndDepre(i, param);
                    this.checkUpdateFinCard4LeaseContract(i, param);
                    this.checkAssetbookStatus(i, param);
                    // A card that did not come from the database is a new card. Only new cards get
                    // the import-source and duplicate-number checks.
                    boolean fromDatabase = finCard.getDataEntityState().getFromDatabase();
                    if(!fromDatabase){
                        final String sourceFlag = realCard.getString("sourceflag");
                        // A new card is accepted only when its real card was imported or merged.
                        if (!sourceFlag.equals(SourceFlagEnum.IMPORT.name()) && !realCard.getBoolean("mergedcard")) {
                            this.addErrMsg(i, ResManager.loadKDString("只有导入的实物卡片才能导入财务卡片。", "FinCardValidator_33", "fi-fa-business", new Object[0]));
                        }
                        long bookId = assetBook.getLong("id");
                        String  number = finCard.getString("number");
                        String finKey = String.join("_", String.valueOf(bookId), number);
                        // A new card is refused only when its book and number key already exists
                        // and neither the batch import flag nor the card's own isimport is set.
                        if (!((!existFinNumbers.contains(finKey)) || isAssetImportCard || finCard.getBoolean("isimport"))) {
                            this.addErrMsg(i, ResManager.loadKDString("实物卡片对应资产账簿的财务卡片已存在，不能再新增。", "FinCardValidator_34", "fi-fa-business", new Object[0]));
                        }
                    }
                }
            }
        }
    }

    // 财务入账日期不能早于实物启用日期及账簿当前期间的开始日期，租赁合同下推的卡片另需校验租赁初始化启用期间
    private void checkFinAccountDate(int index, FinCardValidatorParam param) {
        final DynamicObject finCard = param.getFinCard();
        final Date finAccountDate = finCard.getDate("finaccountdate");
        final DynamicObject realCard = param.getRealCard();
        final Date realAccountDate = realCard.getDate("realaccountdate");
        // A negative result means the entry date falls before the real card's enable date.
        if (DateUtil.compareShortDate(finAccountDate, realAccountDate) < 0) {
            this.addErrMsg(index, String.format(ResManager.loadKDString("财务入账日期(%1$s)不能早于实物启用日期(%2$s)。", "FinCardValidator_41", "fi-fa-business", new Object[0]),
                    DateUtil.formatToString(finAccountDate), DateUtil.formatToString(realAccountDate)));
        }

        final long assetBookId = finCard.getLong(Fa.id("assetbook"));
        final Map<Object, DynamicObject> assetBookCache = getAssetBookCache();
        // Assumes the card's book is in the cache and has a current period. The entry date may not
        // precede that period's begin date.
        final DynamicObject assetBook = assetBookCache.get(assetBookId);
        final DynamicObject curPeriod = assetBook.getDynamicObject("curperiod");
        final Date beginDate = curPeriod.getDate("begindate");

        final String sourceFlag = realCard.getString("sourceflag");
        if (!SourceFlagEnum.SPLIT.name().equals(sourceFlag)) {//拆分生成卡片不需判断
            if (DateUtil.compareShortDate(finAccountDate, beginDate) < 0) {
                this.addErrMsg(index, String.format(ResManager.loadKDString("财务入账日期(%1$s)必须大于等于账簿当前期间的开始日期(%2$s)。", "FinCardValidator_42", "fi-fa-business", new Object[0]),
                        DateUtil.formatToString(finAccountDate), DateUtil.formatToString(beginDate)));
            }
        }
        final long orgId = finCard.getLong(Fa.id("org"));
        // Cards pushed from a lease contract need only a lower bound, the start of the lease
        // initialization start period.
        if (SourceFlagEnum.LEASECONTRACT.name().equals(sourceFlag)) {//新增合同下推：财务入账日期要大于等于租赁初始化启用期间的开始日期
            final DynamicObject leaseInit = FaUtils.loadLeaseInitByOrgId(orgId);
            final Date startDate = leaseInit.getDate(Fa.dot("startperiod", "begindate"));
            if (DateUtil.compareShortDate(finAccountDate, startDate) < 0) {
                this.addErrMsg(index, String.format(ResManager.loadKDString("新增合同下推的卡片，财务入账日期(%1$s)不能早于租赁初始化启用期间的开始日期(%2$s)。", "FinCardValidator_43", "fi-fa-business", new Object[0]),
                        DateUtil.formatToString(finAccountDate), DateUtil.formatToString(startDate)));
            }
        } else if (SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag)) {//初始化合同下推：财务入账日期要在租赁初始化启用期间内
            // Cards pushed from an initial lease contract must fall inside the start period,
            // bounds included. Both the begin date and the end date are checked.
            final DynamicObject leaseInit = FaUtils.loadLeaseInitByOrgId(orgId);
            final Date startDate = leaseInit.getDate(Fa.dot("startperiod", "begindate"));
            if (DateUtil.compareShortDate(finAccountDate, startDate) < 0) {
                this.addErrMsg(index, String.format(ResManager.loadKDString("初始化合同下推的卡片，财务入账日期(%1$s)不能早于租赁初始化启用期间的开始日期(%2$s)。", "FinCardValidator_44", "fi-fa-business", new Object[0]),
                        DateUtil.formatToString(finAccountDate), DateUtil.formatToString(startDate)));
            }
            final Date endDate = leaseInit.getDate(Fa.dot("startperiod", "enddate"));
            if (DateUtil.compareShortDate(finAccountDate, endDate) > 0) {
                this.addErrMsg(index, String.format(ResManager.loadKDString("初始化合同下推的卡片，财务入账日期(%1$s)不能晚于租赁初始化启用期间的结束日期(%2$s)。", "FinCardValidator_45", "fi-fa-business", new Object[0]),
                        DateUtil.formatToString(finAccountDate), DateUtil.formatToString(endDate)));
            }
        }

    }

    //减值信息与折旧信息校验
    private void checkDecValAndDepre(int index, FinCardValidatorParam param) {
        final DynamicObject finCard = param.getFinCard();
        // A null impairment is treated as zero for the sign check and the net-amount check below.
        final BigDecimal decVal = (finCard.getBigDecimal("decval") == null ? BigDecimal.ZERO : finCard.getBigDecimal("decval"));
        if (BigDecimal.ZERO.compareTo(decVal) > 0) {
            this.addErrMsg(index, ResManager.loadKDString("减值金额不能小于0。", "FinCardValidator_46", "fi-fa-business", new Object[0]));
        }
        final DynamicObject assetPolicy = getAssetPolicyCacheRow(index, param);
        if (assetPolicy != null) {
            // Under the no-impairment policy, any non-zero impairment fails. Under the
            // no-depreciation flag, any non-zero accumulated depreciation fails.
            if (DevaluePolicy.NOT_DEVALUE.getValue().equals(assetPolicy.getString("decpolicy")) && BigDecimal.ZERO.compareTo(finCard.getBigDecimal("decval")) != 0) {
                this.addErrMsg(index, ResManager.loadKDString("资产政策是不减值，减值准备不能有值。", "FinCardValidator_47", "fi-fa-business", new Object[0]));
            }
            if (assetPolicy.getBoolean("nodepre") && BigDecimal.ZERO.compareTo(finCard.getBigDecimal("accumdepre")) != 0) {
                this.addErrMsg(index, ResManager.loadKDString("资产政策是不折旧，累计折旧不能有值。", "FinCardValidator_48", "fi-fa-business", new Object[0]));
            }
        }
        final BigDecimal originalVal = (finCard.getBigDecimal("originalval") == null ? BigDecimal.ZERO : finCard.getBigDecimal("originalval"));
        final BigDecimal accumDepre = (finCard.getBigDecimal("accumdepre") == null ? BigDecimal.ZERO : finCard.getBigDecimal("accumdepre"));
        final BigDecimal preResidualVal = (finCard.getBigDecimal("preresidualval") == null ? BigDecimal.ZERO : finCard.getBigDecimal("preresidualval"));
        // Net amount is original minus accumulated depreciation minus impairment. For example,
        // 1000 - 600 - 300 = 100, so a residual of 150 fails and a residual of 100 passes.
        if (originalVal.subtract(accumDepre).subtract(decVal).compareTo(preResidualVal) < 0) {
            this.addErrMsg(index, ResManager.loadKDString("预计净残值应小于或等于净额。", "FinCardValidator_49", "fi-fa-business", new Object[0]));
        }
    }

    /**
     * 账簿已启用时不允许导入初始化卡片
     */
    private void checkAssetbookStatus(int index, FinCardValidatorParam param) {
        final DynamicObject finCard = param.getFinCard();
        final DynamicObject realCard = param.getRealCard();
        Map<Object, DynamicObject> bookCache = getAssetBookCache();
        Long assetBookId = finCard.getLong(Fa.id("assetbook"));
        DynamicObject assetBook = bookCache.get(assetBookId);
        // A book whose status is C counts as started. Importing an initial card into it is
        // refused.
        boolean started = "C".equals(assetBook.getString("status"));
        boolean isInitCard = realCard.getBoolean("initialcard");
        if (started && isInitCard) {
            this.addErrMsg(index, ResManager.loadKDString("资产账簿已经启用，不允许导入初始化卡片。", "FinCardValidator_50", "fi-fa-business", new Object[0]));
        }
    }

    //预计工作量校验
    private void checkPreUsingAmount(int index, FinCardValidatorParam param) {
        final DynamicObject finCard = param.getFinCard();
        DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
        // A card without a depreciation method has nothing to check here.
        if (depreMethod == null) {
            return;
        }

        // If the method was loaded without its type field, it is reloaded from the cache so that
        // the type can be read.
        if(!depreMethod.containsProperty("type")){
            depreMethod = BusinessDataServiceHelper.loadSingleFromCache(finCard.getLong(Fa.id("depremethod")),"fa_depremethod");
        }

        String depreMethodType = depreMethod.getString("type");
        if (StringUtils.isEmpty(depreMethodType)) {
            this.addErrMsg(index, ResManager.loadKDString("折旧方法未设置类型。", "FinCardValidator_51", "fi-fa-business", new Object[0]));
            return;
        }
        BigDecimal preUsingAmount = finCard.getBigDecimal("preusingamount");
        // A null, zero or negative expected usage counts as missing, and the comparison with the
        // depreciated amount is then skipped.
        if (preUsingAmount == null || preUsingAmount.compareTo(BigDecimal.ZERO) <= 0) {
            this.addErrMsg(index, ResManager.loadKDString("请输入预计寿命。", "FinCardValidator_52", "fi-fa-business", new Object[0]));
        } else {
            BigDecimal depredAmount = finCard.getBigDecimal("depredamount");
            // The same comparison gives a work-load message for type "5" methods and a life
            // message for all others.
            if (preUsingAmount.compareTo(depredAmount) < 0) {
                if ("5".equals(depreMethodType)) {
                    this.addErrMsg(index, ResManager.loadKDString("预计总工作量不能小于累计工作总量。", "FinCardValidator_53", "fi-fa-business", new Object[0]));
                } else {
                    this.addErrMsg(index, ResManager.loadKDString("预计寿命不能小于已折旧寿命。", "FinCardValidator_54", "fi-fa-business", new Object[0]));
                }
            }
        }
    }

    //本年累计折旧不能大于累计折旧；入账日期在本年第一期时，本年累计折旧必须为0（拆分、调拨生成的卡片除外）
    private void checkDepreAmount(int index, DynamicObject finCard, DynamicObject realCard) {
        final BigDecimal accum = finCard.getBigDecimal("accumdepre");
        final BigDecimal addupYearDepre = finCard.getBigDecimal("addupyeardepre");
        // Fails only when the year-to-date amount exceeds the total. Equal amounts pass.
        if (accum.compareTo(addupYearDepre) < 0) {
            this.addErrMsg(index, ResManager.loadKDString("本年累计折旧金额不能大于累计折旧金额。", "FinCardValidator_55", "fi-fa-business", new Object[0]));
        }
        final String sourceFlag = realCard.getString("sourceflag");
        // Split and dispatch cards skip the first-period rule. Only the comparison above applies
        // to them.
        if (sourceFlag.equals(SourceFlagEnum.SPLIT.name()) || sourceFlag.equals(SourceFlagEnum.DISPATCH.name())) {
            return;
        }
        final DynamicObject bizPeriod = finCard.getDynamicObject("bizperiod");
        if (bizPeriod == null) {
            return;
        }
        final Date finAccountDate = finCard.getDate("finaccountdate");
        DynamicObject period = bizPeriod;
        // If the period was loaded without periodtype, it is reloaded from the cache.
        if(!bizPeriod.containsProperty("periodtype")){
            period = BusinessDataServiceHelper.loadSingleFromCache(bizPeriod.getPkValue(), "bd_period");
        }
        final long periodType = period.getLong("periodtype_id");
        if (addupYearDepre.compareTo(BigDecimal.ZERO) != 0) {
            // Reads every non-adjustment period numbered 1 for this period type, newest year
            // first. The list is kept in ThreadCache per period type, so cards sharing a type on
            // one thread query it once.
            final DynamicObjectCollection periodColl = (DynamicObjectCollection) ThreadCache.get("checkDepreAmount" + periodType, () -> {
                final String selectField = Fa.comma("begindate", "enddate");
                final QFilter periodNumberQ = new QFilter("periodnumber", QCP.equals, 1);
                final QFilter periodTypeQ = new QFilter("periodtype", QCP.equals, periodType);
                final QFilter adjustPeriodQ = new QFilter("isadjustperiod", QCP.equals, false);
                return QueryServiceHelper.query("bd_period", selectField,
                        new QFilter[] {periodNumberQ, periodTypeQ, adjustPeriodQ}, "periodyear DESC");
            }, true);
            boolean isFirstPeriodNumber = false;
            // If the entry date falls inside any year's first period, bounds included, the card
            // must carry a zero year-to-date amount.
            for (DynamicObject period1 : periodColl) {
                final Date beginDate = period1.getDate("begindate");
                final Date endDate = period1.getDate("enddate");
                if (DateUtil.compareShortDate(beginDate, finAccountDate) <= 0 && DateUtil.compareShortDate(endDate,
                        finAccountDate) >= 0) {
                    isFirstPeriodNumber = true;
                    break;
                }
            }
            if (isFirstPeriodNumber) {
                this.addErrMsg(index, ResManager.loadKDString("财务卡片入账日期为本年第一期，本年累计折旧必须等于0。", "FinCardValidator_56", "fi-fa-business", new Object[0]));
            }
        }

    }

    //反审核的卡片折旧汇总是否生成凭证
    private void checkDepreSumHasVoucher4UnAudit() {
        // The first pass records the period used for each card and runs the current-or-later
        // voucher check, which applies only when the org does not allow multi-period summary
        // vouchers.
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(this.params.size());
        final Map<String, Boolean> orgIdDepreUseIdPeriodId2haVoucher = new HashMap<>(16);//折旧汇总是否生成凭证
        final Map<Long, Long> finCardPeriodMap = new HashMap<>(16);
        // Latches to true if any card in the batch is an initial card. The whole batch then skips
        // the later-period check, and voucher ids are fetched for all periods.
        boolean isInitialCard = false; // 初始化卡片
        for (int i = 0; i < this.params.size(); i++) {
            final FinCardValidatorParam param = this.params.get(i);
            final DynamicObject initFinCard = param.getFinCard();
            final Long finCardId = (Long) initFinCard.getPkValue();
            Long periodId = initFinCard.getLong(Fa.id("period"));
            final DynamicObject realCard = param.getRealCard();
            final String sourceFlag = realCard.getString("sourceflag");
            if (SourceFlagEnum.INITIAL.name().equals(sourceFlag)) {
                isInitialCard = true;
            }
            // Split cards are judged by their business period rather than their add period, and
            // this choice is reused in the later passes.
            if (SourceFlagEnum.SPLIT.name().equals(sourceFlag)) { // 拆分的卡片以业务期间判断
                periodId = initFinCard.getLong(Fa.id("bizperiod"));
            }
            finCardPeriodMap.put(finCardId, periodId);
            final StringBuilder sb = new StringBuilder();
            sb.append(initFinCard.getLong(Fa.id("org"))).append("_").append(initFinCard.getLong(Fa.id("depreuse"))).append("_").append(periodId);
            boolean isHasvoucher = false;
            if (orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString()) != null) {
                isHasvoucher = orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString());
            } else {
                // Checks with true, covering the current period or later, and memoizes the answer
                // per org_depreuse_period key.
                isHasvoucher = FaDepreUtil.hasVoucher(initFinCard.getLong(Fa.id("org")), initFinCard.getLong(Fa.id("depreuse")), periodId, Boolean.TRUE);
                orgIdDepreUseIdPeriodId2haVoucher.put(sb.toString(), isHasvoucher);
            }
            //开启（折旧汇总支持多期间生成折旧凭证）
            boolean enableSumMutilVoucher = false;
            final Long orgId = initFinCard.getLong(Fa.id("org"));
            if (orgId2SumMutilVou.get(orgId) != null) {
                enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
            } else {
                enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
            }
            if (!enableSumMutilVoucher && isHasvoucher) {
                this.addErrMsg(i, ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "FinCardValidator_3", "fi-fa-business", new Object[0]));
            }
        }

        final Map<Long, Boolean> orgId2GeneraSum = new HashMap<>(16);
        final Map<String, Boolean> orgIdDepreUseIdNextPeriodId2haVoucher = new HashMap<>(16);//折旧汇总是否生成凭证
        final Map<String, Map<Integer, DynamicObject>> orgIdDUseId2ExtDataDetal = new HashMap<>(16);//同一组织，同一个折旧用途的卡片
        for (int i = 0; i < this.params.size(); i++) {
            final FinCardValidatorParam param = this.params.get(i);
            final DynamicObject fin = param.getFinCard();
            final Long orgId = fin.getLong(Fa.id("org"));
            final Long finCardId = (Long) fin.getPkValue();
            Long periodId = finCardPeriodMap.get(finCardId);
            // Skipped for every card in the batch as soon as one initial card is present.
            if (!isInitialCard) {//初始化卡片不控制后续期间凭证
                final StringBuilder sb = new StringBuilder();
                sb.append(orgId).append("_").append(fin.getLong(Fa.id("depreuse"))).append("_").append(periodId);
                boolean isHasvoucherNextPeriod = false;
                if (orgIdDepreUseIdNextPeriodId2haVoucher.get(sb.toString()) != null) {
                    isHasvoucherNextPeriod = orgIdDepreUseIdNextPeriodId2haVoucher.get(sb.toString());
                } else {
                    DynamicObject assetBook = fin.getDynamicObject("assetbook");
                    // If the book was loaded without the enable field, it is reloaded from the
                    // cache.
                    if(!assetBook.containsProperty("enable")){
                        assetBook = BusinessDataServiceHelper.loadSingleFromCache(assetBook.getLong("id"),
                                "fa_assetbook");
                    }

                    //账簿未启用时取账簿当前期间
                    boolean isEnable = assetBook.getBoolean("enable");
                    // For a book that is not enabled, the lookup uses the book's current period.
                    // The memo key is still built from the card's own period.
                    if (!isEnable) {
                        periodId = assetBook.getLong(Fa.id("curperiod"));
                    }
                    // Checks with false, which by the messages covers later periods only.
                    isHasvoucherNextPeriod = FaDepreUtil.hasVoucher(fin.getLong(Fa.id("org")), fin.getLong(Fa.id("depreuse")), periodId, Boolean.FALSE);
                    orgIdDepreUseIdNextPeriodId2haVoucher.put(sb.toString(), isHasvoucherNextPeriod);
                }
                if (isHasvoucherNextPeriod) {
                    this.addErrMsg(i, ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "FinCardValidator_2", "fi-fa-business", new Object[0]));
                }
            }

            //校验[生成折旧分录明细] 是否勾选
            Boolean generaSum;
            // The isuse_depredetail parameter is read once per org and defaults to false.
            if (orgId2GeneraSum.get(orgId) != null) {
                generaSum = orgId2GeneraSum.get(orgId);
            } else {
                generaSum = SystemParamHelper.getBooleanParam("isuse_depredetail", orgId, false);
                orgId2GeneraSum.put(orgId, generaSum);
            }

            boolean enableSumMutilVoucher = false;
            if (orgId2SumMutilVou.get(orgId) != null) {
                enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
            } else {
                enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
            }

            // Without depreciation details but with multi-period vouchers, cards are grouped by
            // org_depreuse with their indexes. They are then matched by number against voucher
            // detail entries below.
            if (!generaSum && enableSumMutilVoucher) {//记录不生成分录明细情况下卡片信息，通过分录明细反查本期和后续期间是否存在卡片编码
                final String orgIdDepreUseIdKey = orgId + "_" + fin.getLong(Fa.id("depreuse"));
                Map<Integer, DynamicObject> extDataEntity = orgIdDUseId2ExtDataDetal.get(orgIdDepreUseIdKey);
                if (extDataEntity == null) {
                    extDataEntity = new HashMap<>(16);
                    orgIdDUseId2ExtDataDetal.put(orgIdDepreUseIdKey, extDataEntity);
                }
                extDataEntity.put(i, fin);
            }
        }
        Set<String> hasVouNumberSet = new HashSet<>(orgIdDUseId2ExtDataDetal.size(),1);
        for (Map.Entry<String, Map<Integer, DynamicObject>> entry : orgIdDUseId2ExtDataDetal.entrySet()) {
            Map<Integer, DynamicObject> extList = entry.getValue();
            Long orgId = null;
            Long depreuseId = null;
            Long periodId = null;
            final List<String> numberList = new ArrayList<>(extList.size());
            // Org, use and period come from the first card visited in each group. Cards in the
            // same group therefore share that single period.
            for (DynamicObject fin : extList.values()) {
                numberList.add(fin.getString("number"));
                Long finCardId = (Long) fin.getPkValue();
                if (orgId == null) {
                    orgId = fin.getLong(Fa.id("org"));
                }
                if (depreuseId == null) {
                    depreuseId = fin.getLong(Fa.id("depreuse"));
                }
                if (periodId == null) {
                    periodId = finCardPeriodMap.get(finCardId);
                }
            }
            // Finds the ids of every financial card in the org and use whose number matches one in
            // the group. This mapping turns detail rows back into numbers.
            SqlBuilder sbSql = new SqlBuilder();
            sbSql.append("SELECT fid id, fnumber number FROM T_FA_CARD_FIN WHERE ", new Object[0]);
            sbSql.appendIn(" fnumber ", numberList.toArray());
            sbSql.append(" and forg = ? ", new Object[] {orgId});
            sbSql.append(" and fdepreuseid = ? ", new Object[] {depreuseId});
            Map<Long, String> finId2number = new HashMap<>(extList.size(),1);
            try (DataSet finDS = getDataSet("queryNumberByOrgDepreUseid", FaConstants.faDBRoute, sbSql);) {
                for (Row row : finDS) {
                    finId2number.put(row.getLong("id"), row.getString("number"));
                }
            }
            // A null period is passed when any initial card is in the batch. A group with no
            // voucher ids is skipped.
            Set<Long> voucherIds = FaDepreUtil.getVoucherIds(orgId, depreuseId, isInitialCard ? null : periodId);
            if (CollectionUtils.isEmpty(voucherIds)) {
                continue;
            }
            // Detail entries under those voucher ids that point at one of the found card ids mark
            // that card number as vouchered.
            SqlBuilder sbSqlDetail = new SqlBuilder();
            sbSqlDetail.append("SELECT ffincardid fincardid FROM t_fa_depredetailentry WHERE ", new Object[0]);
            sbSqlDetail.appendIn(" fid ", voucherIds.toArray());
            sbSqlDetail.append(" and forgid = ? ", new Object[] {orgId});
            sbSqlDetail.append(" and fdepreuseid = ? ", new Object[] {depreuseId});
            sbSqlDetail.appendIn(" and ffincardid  ", finId2number.keySet().toArray());

            try (DataSet detailDS = getDataSet("queryFincardidInfa_depredetailentry", FaConstants.faDBRoute,
                    sbSqlDetail);) {
                for (Row row : detailDS) {
                    Long fincardid = row.getLong("fincardid");
                    String number = finId2number.get(fincardid);
                    hasVouNumberSet.add(number);
                }
            }
        }
        // Each grouped card whose number was found gets the message with its number inserted.
        for (Map<Integer, DynamicObject> edeList : orgIdDUseId2ExtDataDetal.values()) {
            for (Map.Entry<Integer, DynamicObject> ede : edeList.entrySet()) {
                DynamicObject fin = ede.getValue();
                Integer index = ede.getKey();
                String number = fin.getString("number");
                if (hasVouNumberSet.contains(number)) {
                    this.addErrMsg(index, String.format(ResManager.loadKDString("(%1$s)当期或后续期间折旧汇总已生成凭证，操作失败", "FinCardValidator_57", "fi-fa-business", new Object[0]), number));
                }
            }
        }
    }

    //当期或后续期间的折旧汇总是否已生成凭证
    private void checkDepreSumHasVoucher() {
        final Map<Long, Long> depreSumMap = new HashMap<>(this.params.size());
        final Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(this.params.size());
        final Map<Long, Long> bookIdToPeriodIdMap = new HashMap<>(this.params.size());
        for (FinCardValidatorParam param : this.params) {
            final DynamicObject realCard = param.getRealCard();
            // Split cards are skipped here, with the sourceflag compared ignoring case.
            if ("SPLIT".equalsIgnoreCase(realCard.getString("sourceflag"))) //拆分生成的卡片不需要做此校验
            {
                continue;
            }
            final DynamicObject finCard = param.getFinCard();
            boolean enableSumMutilVoucher = false;
            final Long orgId = finCard.getLong(Fa.id("org"));
            if (orgId2SumMutilVou.get(orgId) != null) {
                enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
            } else {
                enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
            }
            // Orgs with multi-period summary vouchers are skipped.
            if (enableSumMutilVoucher) {//开启（折旧汇总支持多期间生成折旧凭证）
                continue;
            }
            final long assetBookId = finCard.getLong(Fa.id("assetbook"));
            final long periodId = finCard.getLong(Fa.id("period"));
            // 记录每个账簿的最小期间
            final Long minPeriodId = bookIdToPeriodIdMap.get(assetBookId);
            if (minPeriodId != null && periodId >= minPeriodId) {
                continue;
            }
            bookIdToPeriodIdMap.put(assetBookId, periodId);
        }

        // If no card needs the check, no query is made.
        if (bookIdToPeriodIdMap.isEmpty()) {
            return;
        }

        // One query uses the lowest period across all books. The loop below then keeps only
        // summaries at or after each book's own lowest period.
        final Long minPeriodId = (Long) bookIdToPeriodIdMap.values().stream().min(Comparator.comparing(v -> v)).orElse(0L);
        final QFilter[] filters = new QFilter[] {new QFilter("assetbook", QCP.in, bookIdToPeriodIdMap.keySet()),
                new QFilter("period", QCP.large_equals, minPeriodId)};
        final String selectFields = Fa.comma("id", "assetbook", "period");
        final DynamicObjectCollection depreSumList = QueryServiceHelper.query("fa_depre_sum", selectFields, filters);

        for (DynamicObject depreSum : depreSumList) {
            final long bookId = depreSum.getLong("assetbook");
            final long periodId = depreSum.getLong("period");
            final Long beginPeriodId = bookIdToPeriodIdMap.get(bookId);
            if (periodId >= beginPeriodId) {
                depreSumMap.put(depreSum.getLong("id"), bookId);
            }
        }

        final List<Object> depreSumIds = Arrays.asList(depreSumMap.keySet().toArray());
        // Returns the ids of the summaries that already have vouchers.
        final Set<Long> hasVoucher = FaDepreUtil.hasVoucher(depreSumIds, "fa_depre_sum");
        // 已生成凭证的折旧汇总对应的账簿
        final Set<Long> hasVoucherBookSet = hasVoucher.stream().map(depreSumMap::get).collect(Collectors.toSet());
        for (int i = 0; i < this.params.size(); i++) {
            final FinCardValidatorParam param = this.params.get(i);
            final DynamicObject finCard = param.getFinCard();
            final long assetBookId = finCard.getLong(Fa.id("assetbook"));
            if (hasVoucherBookSet.contains(assetBookId)) {
                this.addErrMsg(i, ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "FinCardValidator_3", "fi-fa-business", new Object[0]));
            }
        }
    }

    /**
     * 校验财务卡片是否为原始数据：
     * [新增当期支持做拆分]开关打开时，只有原始财务卡片才能审核、反审核；
     * 开关关闭时，只有非原始财务卡片才能审核、反审核。
     */
    private void checkIsOriginalData(boolean isUnAudit) {
        Set<Long> finCardIds = new HashSet<>(this.params.size());
        Set<Long> orgIds = new HashSet<>(this.params.size());
        for (FinCardValidatorParam param : this.params) {
            final DynamicObject finCard = param.getFinCard();
            finCardIds.add(finCard.getLong("id"));
            orgIds.add(finCard.getLong(Fa.id("org")));
        }
        // An empty batch stops here, before the parameter and database reads.
        if (CollectionUtils.isEmpty(finCardIds)) {
            return;
        }
        //1、获取是否允许新增当期进行卡片拆分
        Map<Long, Boolean> orgBillParamMap = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgIds);

        //2、获取财务卡片是否为原始卡片
        final SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,foriginaldata from t_fa_card_fin where ", new Object[0]);
        sqlBuilder.appendIn("fid", finCardIds.toArray());
        Map<Long, Boolean> finOriginalMap = new HashMap<>(this.params.size());
        if(!finCardIds.isEmpty()){
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fa"), sqlBuilder)) {
                for (Row row : dataSet) {
                    finOriginalMap.put(row.getLong("fid"), row.getBoolean("foriginaldata"));
                }
            }
        }
        // The index is advanced by hand on every path, so messages stay aligned with params.
        int i = 0;
        for (FinCardValidatorParam param : this.params) {
            final DynamicObject finCard = param.getFinCard();
            final DynamicObject realCard = param.getRealCard();
            // On unaudit, merged cards are exempt from this rule.
            if(isUnAudit && realCard.getBoolean("mergedcard")){
                i++;
                continue;
            }
            Long orgId = finCard.getLong(Fa.id("org"));
            // An org with no parameter value is treated as having the switch off.
            Boolean curPeriodSplitEnable = null==orgBillParamMap.get(orgId)?false:orgBillParamMap.get(orgId);
            Long finCardId = finCard.getLong("id");
            Boolean originalData = finOriginalMap.get(finCardId);
            // A card with no row in the table is not checked.
            if(null==originalData){
                i++;
                continue;
            }
            // With the switch on, only original cards pass. With it off, only non-original cards
            // pass.
            if(!originalData && curPeriodSplitEnable) {
                this.addErrMsg(i, ResManager.loadKDString("[新增当期支持做拆分]开关打开，只有原始财务卡片才能进行审核、反审核操作。", "FinCardValidator_76", "fi-fa-business", new Object[0]));
            }
            if(originalData  && !curPeriodSplitEnable){
                this.addErrMsg(i, ResManager.loadKDString("[新增当期支持做拆分]开关关闭，只有非原始财务卡片才能进行审核、反审核操作。", "FinCardValidator_77", "fi-fa-business", new Object[0]));
            }
            i++;
        }

    }

    //财务卡片或其原始财务卡片是否已生成凭证
    private void checkFinCardHasVoucher() {
        List<Object> finCardIdList = new ArrayList(this.params.size());
        for (FinCardValidatorParam param : this.params) {
            final DynamicObject finCard = param.getFinCard();
            long finCardId = finCard.getLong("id");
            finCardIdList.add(finCardId);
        }

        final IFaFinCardDao dao = FaFinCardDaoFactory.getInstance();
        // Maps each card id to its original card id. Non-zero original ids are added to the lookup
        // list once each, so one voucher query covers both sets.
        Map<Long, Long> finId2OriFinIdMap = dao.findOriIdsByFinIds(finCardIdList);
        if (finId2OriFinIdMap != null && !finId2OriFinIdMap.isEmpty()) {
            for (Long oriFinId : finId2OriFinIdMap.values()) {
                if (oriFinId == null || oriFinId == 0) {
                    continue;
                }
                if (!finCardIdList.contains(oriFinId)) {
                    finCardIdList.add(oriFinId);
                }
            }
        }
        Set<Long> hasVoucherFinCardIdSet = FaDepreUtil.hasVoucher(finCardIdList, "fa_card_fin");
        for (int i = 0; i < this.params.size(); i++) {
            final FinCardValidatorParam param = this.params.get(i);
            final DynamicObject finCard = param.getFinCard();
            long finCardId = finCard.getLong("id");
            Long oriFinId = finId2OriFinIdMap.get(finCardId);
            // A card fails if it has a voucher itself or if its non-zero original card does.
            if (hasVoucherFinCardIdSet.contains(finCardId) || (oriFinId != null && oriFinId != 0 && hasVoucherFinCardIdSet
                    .contains(oriFinId))) {
                this.addErrMsg(i, ResManager.loadKDString("财务卡片已生成凭证，操作失败。", "FinCardValidator_58", "fi-fa-business", new Object[0]));
            }
        }
    }

    /**
     * Collects every real card version that shares this card's master id. The future-business
     * checker then searches those versions for later real-to-financial change business, marked as
     * started from the financial side.
     */
    private Optional<String> checkFutureBiz(FinCardValidatorParam pram) {
        final DynamicObject realCard = pram.getRealCard();
        final DynamicObject finCard = pram.getFinCard();
        final Set<Object> realCardPkSet = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(FinCardValidator.class.getName(), "fa_card_real", "id", new QFilter[] {new QFilter("masterid", QCP.equals, realCard.getLong("masterid"))}, null)) {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                realCardPkSet.add(row.getLong("id"));
            }
        }
        final Object orgId = finCard.get("org.id");
        final FutureBizChecker futureBizChecker = new FutureBizChecker(null, orgId, realCardPkSet, null, BusyTypeDetailEnum.REAL_FIN_CHG);
        futureBizChecker.setFromFin(true);
        return futureBizChecker.check();
    }

    /**
     * Batch form: gathers the master ids of all real cards in the org and maps each real card row
     * with those master ids to its number. The checker returns a map from number to description,
     * which validateFinCardForUnAudit reads.
     */
    private Map<String, String> checkFutureBiz(Long orgId, List<FinCardValidatorParam> params) {
        final Set<Object> realCardPkSet = params.stream().map(v -> v.getRealCard().getLong("masterid")).collect(Collectors.toSet());
        final Map<Object, String> realId2Number = new HashMap<>(params.size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(FinCardValidator.class.getName(), "fa_card_real", Fa.comma("id", "number"), new QFilter[] {new QFilter("masterid", QCP.in, realCardPkSet)}, null)) {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                realId2Number.put(row.getLong("id"), row.getString("number"));
            }
        }
        final FutureBizChecker futureBizChecker = new FutureBizChecker(null, orgId, null, BusyTypeDetailEnum.REAL_FIN_CHG, realId2Number);
        futureBizChecker.setFromFin(true);
        return futureBizChecker.checkMap();

    }

    /**
     * Only real cards sourced from a lease contract or an initial lease contract are considered.
     * The map goes from contract id to card number, and when two cards share a contract, the later
     * one's number wins.
     */
    private Set<String> existLeaseChangeBill(List<FinCardValidatorParam> params) {
        final Map<Long, String> number2SrcBillId = new HashMap<>(params.size());
        final Set<Object> leaseContractIds = new HashSet<>(params.size());

        for (FinCardValidatorParam param : params) {
            final DynamicObject realCard = param.getRealCard();
            final String srcBillEntityName = realCard.getString("srcbillentityname");
            if (!"fa_lease_contract".equals(srcBillEntityName) && !"fa_lease_contract_init".equals(srcBillEntityName)) {
                continue;
            }
            final long srcBillId = realCard.getLong("srcbillid");
            leaseContractIds.add(srcBillId);
            number2SrcBillId.put(srcBillId, realCard.getString("number"));
        }
        final Set<String> numbers = new HashSet<>(number2SrcBillId.size());
        if (leaseContractIds.isEmpty()) {
            return numbers;
        }
        // Each contract id in the result is turned back into a card number.
        Map<Long, String> result = LeaseFutureBizChecker.existFutureLeaseChangeBill(null, leaseContractIds, null, null);
        result.forEach((k, v) -> numbers.add(number2SrcBillId.get(k)));
        return numbers;
    }

    private void checkInitBizPeriod(int i, FinCardValidatorParam param) {
        final DynamicObject finCard = param.getFinCard();
        final long assetBookId = finCard.getLong(Fa.id("assetbook"));
        final Map<Object, DynamicObject> assetBookCache = getAssetBookCache();
        final DynamicObject assetBook = assetBookCache.get(assetBookId);
        final BigDecimal addUpYearDepre = finCard.getBigDecimal("addupyeardepre");
        // 账簿启用期间为1期时，不允许录入本年累计折旧
        final DynamicObject enablePeriod = assetBook.getDynamicObject("startperiod");
        final Long periodId = (Long) enablePeriod.getPkValue();
        final int periodNumber = PeriodUtil.getPeriodNumberById(periodId);
        if (periodNumber == 1 && addUpYearDepre.compareTo(BigDecimal.ZERO) != 0) {
            this.addErrMsg(i, ResManager.loadKDString("账簿启用期间为1期时，不允许录入本年累计折旧", "FinCardValidator_59", "fi-fa-business", new Object[0]));
        }
    }

    /**
     * 校验财务入账日期不早于实物卡片启用日期，且早于账簿启用期间的开始日期
     */
    private void checkRealFinDate(int i, FinCardValidatorParam pram) {
        // For initial cards, the entry date must not precede the real enable date and must be
        // strictly before the start of the book's enable period. An entry date equal to that start
        // fails.
        final DynamicObject initCard = pram.getFinCard();
        final DynamicObject realCard = pram.getRealCard();
        final long bookId = initCard.getLong(Fa.id("assetbook"));
        final Map<Object, DynamicObject> bookCache = getAssetBookCache();
        final DynamicObject assetBook = bookCache.get(bookId);

        final Date finRecordingPeriod = initCard.getDate("finaccountdate");
        final Date realRecordingPeriod = realCard.getDate("realaccountdate");
        // May be null when the book has no start period or the period cannot be loaded.
        final Date enableStartPeriod = this.getTypePeriodStartDate(initCard, assetBook);

        final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        // A null entry date skips both checks. validateMustInput has already reported it on the
        // submit path.
        if (finRecordingPeriod != null) {//校验录入起始日期
            if (DateUtil.compareShortDate(finRecordingPeriod, realRecordingPeriod) < 0) {
                this.addErrMsg(i, String.format(ResManager.loadKDString("财务入账日期(%1$s)应晚于实物卡片启用日期(%2$s)", "FinCardValidator_60", "fi-fa-business", new Object[0]),
                        dateFormat.format(finRecordingPeriod), dateFormat.format(realRecordingPeriod)));
            }

            if (DateUtil.compareShortDate(enableStartPeriod, finRecordingPeriod) <= 0) {
                this.addErrMsg(i, String.format(ResManager.loadKDString("财务入账日期(%1$s)应早于资产账簿启用期间的开始时间(%2$s)。", "FinCardValidator_61", "fi-fa-business", new Object[0]),
                        dateFormat.format(finRecordingPeriod), dateFormat.format(enableStartPeriod)));
            }
        }

    }

    /**
     * 获取存在辅账簿的核算组织
     */
    private Set<Long> getHasOtherBookOrgIds() {
        // Walks every cached book. An org lands in the set if it owns any non-main book.
        final Set<Long> hasOtherBookOrgIds = new HashSet<>(16);
        for (DynamicObject book : this.getAssetBookCache().values()) {
            boolean isMainBook = book.getBoolean("ismainbook");
            if (!isMainBook) {
                hasOtherBookOrgIds.add(book.getLong(Fa.id("org")));
            }
        }
        return hasOtherBookOrgIds;
    }

    /**
     * The first call loads every asset book of the orgs in the batch in one cached query. Later
     * calls reuse the same map even if params changed.
     */
    private Map<Object, DynamicObject> getAssetBookCache() {
        if (assetBookCache != null) {
            return assetBookCache;
        }
        final Set<Long> orgIdSet = new HashSet<>(params.size());
        for (FinCardValidatorParam param : params) {
            final DynamicObject finCard = param.getFinCard();
            final long orgId = finCard.getLong(Fa.id("org"));
            orgIdSet.add(orgId);
        }
        assetBookCache =
                BusinessDataServiceHelper.loadFromCache("fa_assetbook", new QFilter("org", QCP.in, orgIdSet).toArray());
        return assetBookCache;
    }

    /**
     * The first call loads the policy information of every book referenced in the batch. The
     * result is keyed by depreciation system id.
     */
    private Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyCache() {
        if (assetPolicyCache != null) {
            return assetPolicyCache;
        }
        final Set<Long> assetBookIdSet = new HashSet<>(params.size());
        for (FinCardValidatorParam param : params) {
            final DynamicObject finCard = param.getFinCard();
            final long bookId = finCard.getLong(Fa.id("assetbook"));
            assetBookIdSet.add(bookId);
        }
        assetPolicyCache = AssetPolicyUtil.getAssetPolicyInfoByBookIds(new ArrayList<>(assetBookIdSet));
        return assetPolicyCache;
    }

    /**
     * Returns the policy row matching the card's category long number. It returns null silently
     * when the book or category is missing, and returns null with a message when the book has no
     * policy or its policy is gone.
     */
    private DynamicObject getAssetPolicyCacheRow(int index, FinCardValidatorParam param) {
        final DynamicObject finCard = param.getFinCard();
        final Map<Object, DynamicObject> bookCache = getAssetBookCache();
        final Long assetBookId = finCard.getLong(Fa.id("assetbook"));
        final DynamicObject assetBook = bookCache.get(assetBookId);
        final DynamicObject assetCat = this.getAssetCatFromFinCard(param);
        if (assetBook == null || assetCat == null) {
            return null;
        }
        final long depreSystemId = assetBook.getLong(Fa.id("depresystem"));
        // A zero depreciation system id means the book has no policy linked.
        if (depreSystemId == 0) {
            this.addErrMsg(index, ResManager.loadKDString("资产账簿未关联资产政策。", "FinCardValidator_62", "fi-fa-business", new Object[0]));
            return null;
        }
        final List<Tuple<String, DynamicObject>> assetPolicyEntry = this.getAssetPolicyCache().get(depreSystemId);
        if (assetPolicyEntry == null) {
            this.addErrMsg(index, ResManager.loadKDString("未找到资产账簿对应的资产政策，资产账簿关联的资产政策可能被删除了。", "FinCardValidator_63", "fi-fa-business", new Object[0]));
            return null;
        }
        final String assetCatLongNumber = assetCat.getString("longnumber");
        return AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(assetCatLongNumber, assetPolicyEntry);
    }

    /**
     * Reads only assetcat, never realassetcat. Only asset cards fall back to the real card's
     * category.
     */
    private DynamicObject getAssetCatFromFinCard(FinCardValidatorParam param) {
        final DynamicObject finCard = param.getFinCard();
        DynamicObject assetCat = finCard.getDynamicObject("assetcat");
        if (assetCat == null && isAssetCard) {
            final DynamicObject realCard = param.getRealCard();
            if (realCard != null) {
                assetCat = realCard.getDynamicObject("assetcat");
            }
        }
        return assetCat;
    }

    /**
     * Creates the message list for an index on first use and appends in call order.
     */
    private void addErrMsg(int index, String msg) {
        List<String> msgList = this.errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
        msgList.add(msg);
    }

    /**
     * <h1>租赁合同下推的财务卡片（含初始化卡片）：已存在的卡片不允许修改资产原值、预计使用期间、折旧用途等字段</h1>
     *
     * <h1>新增租赁合同下推的财务卡片/初始化财务卡片，不可通过新增引入</h1>
     */
    protected void checkUpdateFinCard4LeaseContract(int index, FinCardValidatorParam param) {
        final DynamicObject finCard = param.getFinCard();
        final DynamicObject realCard = param.getRealCard();
        // True for a card loaded from the database. In that case the stored values are compared
        // with the edited ones, and otherwise the card is treated as newly added.
        boolean isAdd = finCard.getDataEntityState().getFromDatabase();
        // A missing real card gives an empty flag, which matches no lease source.
        final Object realCardSourceFlag = realCard == null ? "" : realCard.get("sourceflag");
        //已存在的卡片与数据库中的值比较
        if (isAdd) {
            if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag) || SourceFlagEnum.LEASECONTRACT.name().equals(realCardSourceFlag)) {
                final long finCardId = finCard.getLong("id");
                String queryField = String.join(",", "originalval", "preusingamount", "depredamount", "accumdepre", "addupyeardepre", Fa.dot("depreuse", "id"));
                // Reloads the stored fields of the card by id so that each edited value can be
                // compared with it.
                final DynamicObject finCardByData = QueryServiceHelper.queryOne("fa_card_fin", queryField, new QFilter[]{new QFilter("id", QCP.equals, finCardId)});
                // Cards pushed from initial lease contracts lock six fields. Cards pushed from
                // ordinary lease contracts lock three: original value, expected usage and
                // depreciation use.
                if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)) {//初始化合同下推的初始化卡片
                    if (finCardByData.getBigDecimal("originalval").compareTo(finCard.getBigDecimal("originalval")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片，资产原值不能修改。", "FinCardValidator_64", "fi-fa-business", new Object[0]));
                    }
                    if (finCardByData.getBigDecimal("preusingamount").compareTo(finCard.getBigDecimal("preusingamount")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片，预计使用期间不能修改。", "FinCardValidator_65", "fi-fa-business", new Object[0]));
                    }
                    if (finCardByData.getBigDecimal("depredamount").compareTo(finCard.getBigDecimal("depredamount")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片，已折旧期间不能修改。", "FinCardValidator_66", "fi-fa-business", new Object[0]));
                    }
                    if (finCardByData.getBigDecimal("accumdepre").compareTo(finCard.getBigDecimal("accumdepre")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片，累计折旧不能修改。", "FinCardValidator_67", "fi-fa-business", new Object[0]));
                    }
                    if (finCardByData.getBigDecimal("addupyeardepre").compareTo(finCard.getBigDecimal("addupyeardepre")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片，本年累计折旧不能修改。", "FinCardValidator_68", "fi-fa-business", new Object[0]));
                    }
                    // The depreciation use ids are compared as primitive longs.
                    if (finCardByData.getLong(Fa.dot("depreuse", "id")) != finCard.getLong(Fa.dot("depreuse", "id"))) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片，折旧用途不能修改。", "FinCardValidator_69", "fi-fa-business", new Object[0]));
                    }
                } else {//租赁合同下推的财务卡片
                    if (finCardByData.getBigDecimal("originalval").compareTo(finCard.getBigDecimal("originalval")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("租赁合同下推的财务卡片，资产原值不能修改。", "FinCardValidator_70", "fi-fa-business", new Object[0]));
                    }
                    if (finCardByData.getBigDecimal("preusingamount").compareTo(finCard.getBigDecimal("preusingamount")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("租赁合同下推的财务卡片，预计使用期间不能修改。", "FinCardValidator_71", "fi-fa-business", new Object[0]));
                    }
                    if (finCardByData.getLong(Fa.dot("depreuse", "id")) != finCard.getLong(Fa.dot("depreuse", "id"))) {
                        this.addErrMsg(index, ResManager.loadKDString("租赁合同下推的财务卡片，折旧用途不能修改。", "FinCardValidator_72", "fi-fa-business", new Object[0]));
                    }
                }
            }
        } else {
            //合同下推的卡片，不可通过新增引入
            if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)) {
                // A new card whose real card came from a lease contract is refused, because such
                // cards must be pushed down rather than added.
                this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片不能通过新增引入，请在初始化实物卡片中下推生成。", "FinCardValidator_73", "fi-fa-business", new Object[0]));
            } else if (SourceFlagEnum.LEASECONTRACT.name().equals(realCardSourceFlag)) {
                this.addErrMsg(index, ResManager.loadKDString("租赁合同下推的财务卡片不能通过新增引入。", "FinCardValidator_74", "fi-fa-business", new Object[0]));
            }
        }
    }

    /**
     * @Description 获取账簿启用期间的开始时间
     * @Param [finCard, assetBook]
     * @return java.util.Date
     */
    private Date getTypePeriodStartDate(DynamicObject finCard, DynamicObject assetBook) {
        // A null card or null start period gives null rather than an exception.
        if (finCard == null) {
            return null;
        }
        final DynamicObject enablePeriod = assetBook.getDynamicObject("startperiod");
        if (enablePeriod == null) {
            return null;
        }
        final Object enablePeriodPk = enablePeriod.getPkValue();
        // Start dates are memoized per enable period key for the life of the instance.
        Date enableDate = enablePeriodMapCache.get(enablePeriodPk);
        if (enableDate != null) {
            return enableDate;
        }
        // A period that cannot be loaded yields null and is not memoized.
        final DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(enablePeriodPk, "bd_period");
        if (period == null) {
            return null;
        }
        enableDate = period.getDate("begindate");
        enablePeriodMapCache.put(enablePeriodPk, enableDate);
        return enableDate;
    }

    /**
     * Runs the SQL on the given route, and the algoKey names the query. Callers close the returned
     * DataSet with try-with-resources.
     */
    private DataSet getDataSet(String algoKey, DBRoute DBroute, SqlBuilder sql) {
        return DB.queryDataSet(algoKey, DBroute, sql);
    }

    private void checkDepreMethod() {
        // Ids of the depreciation methods that depreciate by day.
        Set<Object> dayTypeDepreIds = FaChangeBillUtil.getAllTypeIsDayDepre();

        Set<Long> contractIds = new HashSet<>(16);
        for (FinCardValidatorParam validatorParam : params) {
            DynamicObject realCard = validatorParam.getRealCard();
            if (realCard == null) {
                continue;
            }
            String sourceFlag = realCard.getString("sourceflag");
            // Only cards sourced from lease or initial lease contracts contribute contract ids.
            if (!SourceFlagEnum.LEASECONTRACT.name().equals(sourceFlag) && !SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag)) {
                continue;
            }
            contractIds.add(realCard.getLong("srcbillid"));
        }

        Map<Long, DynamicObject> contractMap = new HashMap<>(contractIds.size());
        // Loads the depreciation type of every referenced contract in one query.
        if (kd.bos.util.CollectionUtils.isNotEmpty(contractIds)) {
            DynamicObjectCollection contractObjs = QueryServiceHelper.query("fa_lease_contract",
                    Fa.comma("id", "number", "depretype"), new QFilter[]{new QFilter("id", QCP.in, contractIds)});
            contractObjs.stream().forEach(t -> {
                DynamicObject object = contractMap.put(t.getLong("id"), t);
            });
        }

        // Index counter kept in step with params, so messages land on the right card.
        int i = 0;
        for (FinCardValidatorParam validatorParam : params) {
            DynamicObject finCard = validatorParam.getFinCard();
            DynamicObject realCard = validatorParam.getRealCard();
            if(realCard == null){
                continue;
            }
            String sourceFlag = realCard.getString("sourceflag");
            Long depreMethodId = finCard.getLong(Fa.id("depremethod"));
            if (SourceFlagEnum.LEASECONTRACT.name().equals(sourceFlag) || SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag)) {
                Long contractId = realCard.getLong("srcbillid");
                DynamicObject contract = contractMap.get(contractId);
                if (contract != null) {
                    LeaseContractDepreTypeEnum depreTypeEnum = LeaseContractDepreTypeEnum.getByValue(contract.getString("depretype"));
                    // A DAY contract requires a day-based method, and a MONTH contract forbids
                    // one. A contract that cannot be found is not checked.
                    if (LeaseContractDepreTypeEnum.DAY == depreTypeEnum && !dayTypeDepreIds.contains(depreMethodId) || LeaseContractDepreTypeEnum.MONTH == depreTypeEnum && dayTypeDepreIds.contains(depreMethodId)) {
                        this.addErrMsg(i, ResManager.loadKDString("折旧方法与关联租赁合同的折旧方式不匹配，请重新录入。", "FaFinCardCommonValidator_5", "fi-fa-opplugin", new Object[0]));
                    }
                }
            } else {
                // Cards not pushed from a contract may not use a day-based method.
                if (dayTypeDepreIds.contains(depreMethodId)) {
                    this.addErrMsg(i, ResManager.loadKDString("非合同下推的卡片，不支持按日折旧法。", "FaFinCardCommonValidator_4", "fi-fa-opplugin", new Object[0]));
                }
            }
            i++;
        }
    }
}
