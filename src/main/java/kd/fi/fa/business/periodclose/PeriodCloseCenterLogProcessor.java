/*
 * Builds an unsaved period-close check log for one asset book and reports the failed checks on the
 * owning operation. Before anything else it rejects the book if any financial card in the book's
 * org has a zero real-card master id. It then adds one entry per unfinished-business check run
 * through a shared UnFinishedBizChecker, plus a depreciation entry when depreciation failed, is
 * still owed, or has non-"C" summary data. Entries with checkstate "0" are merged into a single
 * error on the plugin's OperationResult. createOrUpdateCloseLog can also put a serialized copy of
 * the log into the "gl" app cache, and it reports whether every entry passed.
 */
package kd.fi.fa.business.periodclose;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.busyrecord.utils.BusyChgRecordUtils;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.utils.FaFutureChgFinRelUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

public class PeriodCloseCenterLogProcessor {

    /**
     * Entity number of the log header; each log object and the type of its entry rows come from
     * this entity.
     */
    public static final String ENTITY_NAME = "bd_closecheckitem";
    /**
     * Resolved once when the class loads, so every log built afterwards shares this metadata
     * instance.
     */
    public static final MainEntityType ENTITY_TYPE = EntityMetadataCache.getDataEntityType(ENTITY_NAME);

    /**
     * Passed as the algorithm key to DB.queryDataSet when the candidate financial cards are read.
     */
    private static final String ALGO = "kd.fi.fa.business.periodclose.PeriodCloseCenterLogProcessor";

    /**
     * Supplies the OperationResult that receives the error summary and hint messages, so it must
     * not be null when generateObject runs.
     */
    private final AbstractOperationServicePlugIn opPlugin;
    /**
     * Passed to getLogEntry as the form name instead of a localized label, so getLogEntry can
     * recognise this check and swap in its own push-specific texts.
     */
    private static final String INIT_LEASE_CONTRACT_PUSH = "initLeaseContractPush"; // 租赁合同初始化单下推实物卡片

    public PeriodCloseCenterLogProcessor(final AbstractOperationServicePlugIn opPlugin) {
        this.opPlugin = opPlugin;
    }

    /**
     * The master-id check runs first and throws KDBizException, so nothing is built or cached when
     * it fails. A null closeCacheKey only skips caching. Returns true when no entry has checkstate
     * "0", which includes a log with no entries.
     */
    public boolean createOrUpdateCloseLog(final DynamicObject bookObj, final String closeCacheKey) {
        checkFinRealCardMasterId(bookObj);
        DynamicObject newObject = generateObject(bookObj);
        if (closeCacheKey != null) { //保存一份checkLog到缓存
            // The cache key is "periodClose_" plus the caller's key, e.g. key "b1" gives
            // "periodClose_b1"; the value holds the whole header with its entries.
            IAppCache cache = AppCache.get("gl");
            String key = "periodClose_" + closeCacheKey;
            cache.put(key, DataEntitySerializer.serializerToString(newObject));
        }
        return !newObject.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(v -> v.getString("checkstate").equals("0"));
    }

    /**
     * Checks every financial card of the book's org, not only those of this book, for a
     * realcardmasterid of 0. Later steps match financial cards through that field, so such cards
     * would not line up with their real cards.
     */
    private void checkFinRealCardMasterId(final DynamicObject bookObj) {
        DynamicObject org = bookObj.getDynamicObject("org");
        long orgId = (long) org.getPkValue();
        boolean exist = QueryServiceHelper.exists("fa_card_fin", new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("realcardmasterid", "=", 0)
        });
        if (exist) {
            String msg = ResManager.loadKDString("财务卡片的[卡片主数据ID]字段未成功升级，请先升级。",
                    "PeriodCloseCenterLogProcessor_0", "fi-fa-business", new Object[]{});
            throw new KDBizException(msg);
        }
    }

    /**
     * Reads org, current period, depreciation use and main-book flag from bookObj, so all of these
     * references must be loaded. It records the failures on the operation result and calls the two
     * utilities at the end before returning the built header.
     */
    private DynamicObject generateObject(final DynamicObject bookObj) {
        DynamicObject org = bookObj.getDynamicObject("org");
        DynamicObject currentPeriod = bookObj.getDynamicObject("curperiod");
        DynamicObject depreuse = bookObj.getDynamicObject("depreuse");
        long orgID = (long) org.getPkValue();
        long bookID = (long) bookObj.getPkValue();
        long depreuseID = (long) depreuse.getPkValue();
        long currentPeriodID = (long) currentPeriod.getPkValue();
        Date beginDate = currentPeriod.getDate("begindate");
        Date endDate = currentPeriod.getDate("enddate");
        boolean isMainBook = bookObj.getBoolean("ismainbook");
        // A fresh object is created for each call; this method does not save it.
        DynamicObject centerLogObject = new DynamicObject(ENTITY_TYPE);
        centerLogObject.set("company", orgID);
        centerLogObject.set("period", currentPeriodID);
        centerLogObject.set("subsysformnum", "fa_assetbook");
        centerLogObject.set("accountbooks", bookID);
        DynamicObjectCollection logEntityCollection = centerLogObject.getDynamicObjectCollection("entryentity");
        DynamicObjectType logEntityType = logEntityCollection.getDynamicObjectType();
        // Clearing ensures the entries are exactly the rows added below.
        logEntityCollection.clear();

        // One checker holds the book's ids, period dates and main-book flag; each method reference
        // below is invoked inside getLogEntry in the order of the add calls, so that order is also
        // the row order.
        UnFinishedBizChecker checker = getUnFinishedBizChecker(orgID, bookID, depreuseID, currentPeriodID,
                beginDate, endDate, isMainBook);

        // Each getLogEntry call passes the display label, the form number stored on the row, the
        // check to run and the menu id handed to setMenu.
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("财务卡片",
                "PeriodCloseCenterLogProcessor_1", "fi-fa-business", new Object[]{}),
                "fa_card_fin", checker::checkFCard, "KD9SZ32R7G=", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("变更单",
                "PeriodCloseCenterLogProcessor_2", "fi-fa-business", new Object[]{}),
                "fa_change_dept", checker::checkChange, "/K31WHUXLW64", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("清理单",
                "PeriodCloseCenterLogProcessor_3", "fi-fa-business", new Object[]{}),
                "fa_clearbill", checker::checkClear, "/K2K1Y39VWO8", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("减值单",
                "PeriodCloseCenterLogProcessor_4", "fi-fa-business", new Object[]{}),
                "fa_asset_devalue", checker::checkDevalue, "KDA5CMOJ9KS", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("折旧调整单",
                "PeriodCloseCenterLogProcessor_5", "fi-fa-business", new Object[]{}),
                "fa_depreadjustbill", checker::checkDepreAdjust, "KDA5CMOJ9KS", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("拆分单",
                "PeriodCloseCenterLogProcessor_6", "fi-fa-business", new Object[]{}),
                "fa_assetsplitbill", checker::checkSplitCard, "KDA5CMOJ9KS", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("工作量维护",
                "PeriodCloseCenterLogProcessor_7", "fi-fa-business", new Object[]{}),
                "fa_workload", checker::checkWorkLoad, "KDA5CMOJ9KS", logEntityType));
        // 租赁变更单的入口ID
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("租赁变更单",
                "PeriodCloseCenterLogProcessor_8", "fi-fa-business", new Object[]{}),
                "fa_lease_change_bill", checker::checkLeaseChangeBill, "1277572757147797504", logEntityType));
        // 实物卡片
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("实物卡片",
                "PeriodCloseCenterLogProcessor_9", "fi-fa-business", new Object[]{}),
                "fa_card_real", checker::checkInitLeaseToRealCard, "KD9RDJMA2L8", logEntityType));
        // 租赁合同初始化单
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("租赁合同初始化",
                "PeriodCloseCenterLogProcessor_10", "fi-fa-business", new Object[]{}),
                "fa_lease_contract_init", checker::checkInitLease, "1254326329571181568", logEntityType));
        // 租赁合同初始化单下推关系，要下推实物卡片但未下推
        logEntityCollection.add(getLogEntry(INIT_LEASE_CONTRACT_PUSH,
                "fa_lease_contract_init", checker::checkInitLeaseContractPush, "1254326329571181568", logEntityType));
        // 资产卡片
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("资产卡片",
                "PeriodCloseCenterLogProcessor_11", "fi-fa-business", new Object[]{}),
                "fa_asset_card", checker::checkAssetCard, "1+C0LKETPF=+", logEntityType));

        logEntityCollection.add(getLogEntry(ResManager.loadKDString("合并单",
                "PeriodCloseCenterLogProcessor_12", "fi-fa-business", new Object[]{}),
                "fa_mergebill", checker::checkMergeBill, "KDA5CMOJ9KS", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("清理申请单",
                "PeriodCloseCenterLogProcessor_13", "fi-fa-business", new Object[]{}),
                "fa_clearapplybill", checker::checkExitApplyNotGenClear, "KDA5CMOJ9KS", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("重启单",
                "PeriodCloseCenterLogProcessor_25", "fi-fa-business", new Object[]{}),
                "fa_restartrealbill", checker::checkRestartBill, "KDA5CMOJ9KS", logEntityType));
        // Stays null while depreciation passes; any of the three failure branches below sets it.
        String errMsg = null;
        // In an adjustment period all depreciation checks are skipped; only the non-"C" summary
        // check further down still applies.
        if (!bookObj.getBoolean("curperiod.isadjustperiod")) {
            // A summary row with deprestatus "3" for this org, use and period stops further checks
            // with the correct-and-redepreciate message.
            boolean exists = QueryServiceHelper.exists("fa_depre_sum", new QFilter[]{
                    new QFilter("org", "=", bookObj.getLong(Fa.id("org"))),
                    new QFilter("depreuse", "=", bookObj.getLong(Fa.id("depreuse"))),
                    new QFilter("period", "=", currentPeriodID),
                    new QFilter("deprestatus", "=", "3")
            });
            if (exists) {
                errMsg = ResManager.loadKDString("计提折旧未成功，需要修正错误并重新计提折旧",
                        "PeriodCloseCenterLogProcessor_14", "fi-fa-business", new Object[]{});
            } else {
                // 取当前期间的上一期间
                Long periodtypeId = bookObj.getLong("periodtype.id");
                // Cards whose start period is the previous period are treated below like cards
                // with start period 0.
                Long previousPeriodid = FaPeriodUtils.getPreviousPeriodId(currentPeriodID, periodtypeId);
                // 当前计提的卡片
                String sql = "SELECT fid id,fisneeddepre isneeddepre,fnumber number,foriginalval originalval,faccumdepre accumdepre, fdecval decval,fpreresidualval preresidualval,fbizperiodid bizperiodid FROM T_FA_CARD_FIN WHERE fbillstatus=? and forg = ? and fdepreuseid=? and fendperiodid > ? and (fbizperiodid in (?,0) or (fbizperiodid = ? and fisneeddepre='1')) and (fclearperiodid = 0 or fclearperiodid = ?)";
                // Ids of the cards still to be rechecked by DailyDepreImpl when no start-period
                // card is reported.
                Set<Long> set = new HashSet<>();
                // 收集最多100个未计提的卡片编码，目的为了提示用户
                Set<String> toDepreNumberSet = new HashSet<>(100, 1f);
                try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.of("fa"), sql, new Object[]{
                        "C", orgID, depreuseID, currentPeriodID, previousPeriodid, currentPeriodID, currentPeriodID
                })) {
                    for (Row row : ds) {
                        Long bizperiodid = row.getLong("bizperiodid");
                        // 非当前期间启用期间的卡片，需要检查可折旧计提的金额
                        if (bizperiodid.longValue() == previousPeriodid.longValue() || bizperiodid == 0L) {
                            BigDecimal originalval = row.getBigDecimal("originalval");
                            BigDecimal accumdepre = row.getBigDecimal("accumdepre");
                            BigDecimal decval = row.getBigDecimal("decval");
                            BigDecimal preresidualval = row.getBigDecimal("preresidualval");
                            BigDecimal leftValueToDepre = originalval.subtract(accumdepre).subtract(decval).subtract(preresidualval);
                            boolean noValueToDepre = leftValueToDepre.compareTo(BigDecimal.ZERO) == 0;
                            // 如果没有可计提折旧金额，则不收集
                            if (noValueToDepre) {
                                continue;
                            }
                        }
                        // Every remaining card, including those started in the current period,
                        // joins the recheck set.
                        set.add(row.getLong("id"));
                        // Only cards started in the current period and flagged to depreciate are
                        // named, and at most 100 numbers are collected.
                        if (bizperiodid == currentPeriodID && row.getString("isneeddepre").equals("1") && toDepreNumberSet.size() < 100) {
                            toDepreNumberSet.add(row.getString("number"));
                        }
                    }
                }
                // When such cards exist the message names them and the DailyDepreImpl recheck
                // below is not run.
                if (toDepreNumberSet.size() > 0) {
                    // Joined from a HashSet, so the order of the numbers is not defined.
                    String finIdStr = Fa.join(toDepreNumberSet, ","); // 提示的卡片不超过100
                    errMsg = String.format(ResManager.loadKDString("存在需要计提折旧的卡片编码“%s”。",
                            "PeriodCloseCenterLogProcessor_15", "fi-fa-business", new Object[]{}), finIdStr);
                    // 添加卡片提示
                    addOperationMessage(errMsg);
                } else {
                    // 通过折旧调整单查出关联的实物卡片
                    String selectFields = Fa.dot("entryentity", "realcard");
                    QFilter[] filters = new QFilter[]{
                            new QFilter("org", "=", orgID),
                            new QFilter("depreuse", "=", depreuseID),
                            new QFilter("period", "=", currentPeriodID)
                    };
                    // Depreciation adjustment bills of this org, use and period give the real-card
                    // ids held in their entries.
                    DynamicObjectCollection depreAdjustBills = QueryServiceHelper.query("fa_depreadjustbill", selectFields, filters);
                    Set<Object> realIdSet = (Set<Object>) depreAdjustBills.stream().map(v -> v.get(selectFields)).collect(Collectors.toSet());
                    // 获取当前组织和折旧用途下，启用期间不晚于当前期间、结束期间晚于当前期间且关联上述实物卡片的财务卡片
                    filters = new QFilter[]{
                            new QFilter("org", "=", orgID),
                            new QFilter("depreuse", "=", depreuseID),
                            new QFilter("bizperiod", "<=", currentPeriodID),
                            new QFilter("endperiod", ">", currentPeriodID),
                            new QFilter("realcardmasterid", "in", realIdSet),
                    };
                    // Financial cards already running in this period whose master id matches one
                    // of those real cards are taken out of the recheck set.
                    DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "id", filters);
                    Set<Object> finCardIds = (Set<Object>) finCards.stream().map(v -> v.get("id")).collect(Collectors.toSet());
                    set.removeAll(finCardIds);
                    if (!set.isEmpty()) {
                        // The remaining ids are passed with the book id to isNeedDeprePeriodClose;
                        // any strings it returns are listed in the error message.
                        DailyDepreImpl dailyDepreImpl = new DailyDepreImpl(Boolean.FALSE, "fa_periodclose");
                        Set<String> needRedepre = dailyDepreImpl.isNeedDeprePeriodClose(bookID, set);
                        if (!needRedepre.isEmpty()) {
                            String finIdStr = Fa.join(needRedepre, ",");
                            // Keeps the first 2500 characters and appends three dots, so a
                            // 3000-character list becomes 2503 characters.
                            if (finIdStr.length() > 2500) {
                                finIdStr = finIdStr.substring(0, 2500) + '.' + '.' + '.';
                            }
                            errMsg = String.format(ResManager.loadKDString("存在需要计提折旧的卡片编码如下：“%s”。",
                                    "PeriodCloseCenterLogProcessor_16", "fi-fa-business", new Object[]{}), finIdStr);
                            // 添加卡片提示
                            addOperationMessage(errMsg);
                        }
                    }
                }
            }
        }

        // Label of the depreciation entry, added only when a depreciation problem is found.
        String formname = ResManager.loadKDString("需提折旧", "PeriodCloseCenterLogProcessor_17", "fi-fa-business", new Object[]{});
        // Checked in every period, adjustment periods included: any summary row for this org, use
        // and period whose billstatus is not "C" also fails the depreciation entry.
        boolean existsTempData = QueryServiceHelper.exists("fa_depre_sum", new QFilter[]{
                new QFilter("org", "=", orgID),
                new QFilter("depreuse", "=", depreuseID),
                new QFilter("period", "=", currentPeriodID),
                new QFilter("billstatus", "!=", "C")
        });
        // When only the summary-status check fails, errMsg is still null and the entry's message
        // stays null.
        if (errMsg != null || existsTempData) {
            DynamicObject entry = new DynamicObject(logEntityType);
            entry = new DynamicObject(logEntityType);
            entry.set("checkitem", formname);
            entry.set("checkstate", "0");
            setMenu(entry, "/MLGOUA1CG6J");
            entry.set("message", errMsg);
            entry.set("formquery", null);
            entry.set("formnumber", null);
            logEntityCollection.add(entry);
        }
        // Failed rows are numbered in row order; e.g. failures in the 2nd and 5th rows yield "1.
        // <item>; 2. <item>".
        OperationResult operationResult = opPlugin.getOperationResult();
        List<String> errMsgLst = new ArrayList<>();
        int i = 1;
        for (DynamicObject logEntry : logEntityCollection) {
            if ("0".equals(logEntry.getString("checkstate"))) {
                errMsgLst.add(i++ + ". " + logEntry.getString("checkitem"));
            }
        }
        if (!errMsgLst.isEmpty()) {
            // Every error and validation info already on the result is removed, so this book's
            // single combined error replaces them.
            operationResult.getAllErrorOrValidateInfo().clear();
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(Fa.join(errMsgLst, "; "));
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setPkValue(bookID);
            operationResult.addErrorInfo(operateErrorInfo);
        }
        // Both calls run whatever the check outcome, after the errors are recorded and before the
        // log is returned.
        FaFutureChgFinRelUtils.genCurPeriodFins4futurebus(bookID);
        BusyChgRecordUtils.deleteBusyChgRecord(bookObj);

        return centerLogObject;
    }

    /**
     * setMessage replaces the result's message, so a later call overwrites an earlier one;
     * generateObject makes at most one call.
     */
    private void addOperationMessage(final String msg) {
        OperationResult operationResult = opPlugin.getOperationResult();
        operationResult.setMessage(msg);
    }

    /**
     * Passes its arguments straight to the UnFinishedBizChecker constructor.
     */
    private UnFinishedBizChecker getUnFinishedBizChecker(final Object orgID, final Object bookID, final Object depreuseID,
                                                         final Object currentPeriodID, final Date beginDate, final Date endDate, final boolean isMainBook) {
        return new UnFinishedBizChecker(orgID, bookID, depreuseID, currentPeriodID, beginDate, endDate, isMainBook);
    }

    /**
     * Runs checkFn exactly once. A true item1 marks the row as failed and stores item2 serialized
     * as its formquery; a false item1 marks it passed with an empty formquery and the pass
     * message. The label is chosen first by the push marker, then by form number
     * "fa_clearapplybill", otherwise from the generic template; e.g. label "变更单" on failure gives
     * checkitem "变更单未审核".
     */
    private DynamicObject getLogEntry(final String formname, final String formnumber, final Supplier<Tuple<Boolean, QFilter>> checkFn,
                                      final String menu, final DynamicObjectType logEntityType) {
        DynamicObject entry = new DynamicObject(logEntityType);
        entry.set("formnumber", formnumber);
        setMenu(entry, menu);
        Tuple<Boolean, QFilter> checkResult = checkFn.get();
        // A failed row has no message set here; only the pass branch sets one.
        if (checkResult.item1) {
            if (INIT_LEASE_CONTRACT_PUSH.equals(formname)) {
                entry.set("checkitem", ResManager.loadKDString("租赁合同初始化未下推实物卡片",
                        "PeriodCloseCenterLogProcessor_18", "fi-fa-business", new Object[]{}));
            } else if ("fa_clearapplybill".equals(formnumber)) {
                entry.set("checkitem", String.format(ResManager.loadKDString("存在异常的“%s”，请先反审核再删除。",
                        "PeriodCloseCenterLogProcessor_19", "fi-fa-business", new Object[]{}), formname));
            } else {
                entry.set("checkitem", String.format(ResManager.loadKDString("%s未审核",
                        "PeriodCloseCenterLogProcessor_20", "fi-fa-business", new Object[]{}), formname));
            }
            entry.set("checkstate", "0");
            entry.set("formquery", checkResult.item2.toSerializedString());
        } else {
            if (INIT_LEASE_CONTRACT_PUSH.equals(formname)) {
                entry.set("checkitem", ResManager.loadKDString("租赁合同初始化已下推实物卡片",
                        "PeriodCloseCenterLogProcessor_21", "fi-fa-business", new Object[]{}));
            } else if ("fa_clearapplybill".equals(formnumber)) {
                entry.set("checkitem", String.format(ResManager.loadKDString("“%s”生成清理单成功。",
                        "PeriodCloseCenterLogProcessor_22", "fi-fa-business", new Object[]{}), formname));
            } else {
                entry.set("checkitem", String.format(ResManager.loadKDString("“%s”已审核。",
                        "PeriodCloseCenterLogProcessor_23", "fi-fa-business", new Object[]{}), formname));
            }
            entry.set("checkstate", "1");
            entry.set("formquery", "");
            entry.set("message", ResManager.loadKDString("检查通过。",
                    "PeriodCloseCenterLogProcessor_24", "fi-fa-business", new Object[]{}));
        }
        return entry;
    }

    /**
     * menuid takes the shortcut icon of the given menu in the "fa" app, falling back to the same
     * constant when the menu id is empty, the menu is not found, or it has no icon.
     */
    private void setMenu(final DynamicObject entry, final String menu) {
        if (StringUtils.isNotEmpty(menu)) {
            AppMenuInfo appMenuInfo = AppMetadataCache.getAppMenuInfo("fa", menu);
            String icon = null;
            if (appMenuInfo != null) {
                icon = appMenuInfo.getShortcutIcon();
            }
            entry.set("menuid", icon != null ? icon : "KDEHKIRNBLG");
        } else {
            entry.set("menuid", "KDEHKIRNBLG");
        }
    }
}
