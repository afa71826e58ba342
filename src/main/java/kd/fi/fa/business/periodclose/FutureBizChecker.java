/*
 * Finds business bills that touch a given set of real asset cards and lie after a check date or
 * were audited on or after it, so a caller can refuse an operation while later business exists.
 * The constructor stores the cards, check date and business type, reads the organization's
 * future-change parameters and loads every asset book of the organization. Each public check picks
 * a route through switchRoute: the old route queries each bill entity per book with a static
 * filter builder, and the new route reads the change-record entity for one chosen book and filters
 * rows in memory. Hits go to bizBillNumberLst, or are grouped per card number in
 * number2Bill2BillNos when realId2Number was given; both are only added to, so one instance serves
 * one check.
 */
package kd.fi.fa.business.periodclose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.FaUpgradeMasterIdBillTypeEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.enums.FutureChangeTypeEnum;
import kd.fi.fa.business.service.FaBillUpdateCardMasterIdUpgradeServiceImpl;
import kd.fi.fa.business.service.api.FaBillUpdateCardMasterIdUpgradeService;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * Holds the input and the results of one check. The public entry points differ in two ways: check,
 * checkMap and checkAndReturnRealCard look for business dated after the check period, while
 * checkWhenun and check4UnMap look for bills audited on or after the check date; and they return
 * joined bill numbers, a per-card message map or a set of card ids.
 */
public class FutureBizChecker {
    private static final Log logger = LogFactory.getLog(FutureBizChecker.class);

    /**
     * Field name the unaudit checks pass as date field, so genFinalFilterWhenun filters on
     * auditdate >= check date instead of on the business date of the bill.
     */
    private static final String AUDITDATE = "auditdate";

    /**
     * Keys of the parameter map that genFinalFilter and genFinalFilterWhenun hand to the static
     * filter builders. DATEISNULL carries the check date itself, and the unaudit builders add
     * their extra conditions only when that value is not null.
     */
    private static final String BUSYTYPE = "busyType";
    private static final String DEPREUSEID = "depreUseId";
    private static final String DATEISNULL = "dateIsNull";

    /**
     * Each entry reads "display name：no1,no2" for one entity. check and checkWhenun join the
     * entries with ";" to build their message, and an empty list means no later business was
     * found.
     */
    private List<String> bizBillNumberLst = new ArrayList<>();

    /**
     * Ids of the real cards under check. Every query restricts its card field with "in" over this
     * set, and the realId2Number constructors pass that map's key set here.
     */
    private Set<Object> realCardPkSet;
    /**
     * Id of the bill that runs the check; rows whose id or billid equals it are skipped so the
     * bill never reports itself. The comparison uses equals, so the boxed type of this value must
     * match the id type the query returns for a row to be skipped; null turns the skip off.
     */
    private Object billPk;
    private Object orgId;
    /**
     * Check date. When null no date or period condition is added anywhere, so every bill that
     * touches the cards counts as later business.
     */
    private Date date;
    /**
     * Type of the operation being checked; FIN_CHG and REAL_CHG change which change-bill rows are
     * kept in both routes.
     */
    private BusyTypeDetailEnum busyType;
    /**
     * 实物卡片id--》编码
     */
    private Map<Object, String> realId2Number;
    /**
     * 未来业务单据日期控制类型
     */
    private String futureChangeSystemParameter;
    /**
     * Value of the FUTURE_CHANG_TYPE bill parameter, read without an organization and defaulting
     * to FutureChangeTypeEnum.ONE; it is only compared with THREE, and only when
     * futureChangeSystemParameter equals ONE.
     */
    private String fuChgBillParamV;
    /**
     * 启用后续财务变更控制的组织
     */
    private boolean supportFuChgOrg;

    /**
     * The FIN_CHG and REAL_FIN_CHG change-type details; change bills whose chtypedetail is one of
     * these are the ones kept when only financial changes are to be checked.
     */
    private static Set<String> chtypeDetailFinList = new HashSet<>(2);
    /**
     * Maps each bill entity to the path of its real card field. getQueryFields appends this path
     * to the select list, and the collectors read it back from each row to find which card number
     * a bill belongs to.
     */
    private static Map<String, String> entry2RealField = new HashMap<>(8);
    //key是卡片编码，value是：key是单据名称，value是：单据编号集合
    private final Map<String, Map<String, Set<String>>> number2Bill2BillNos = new HashMap<>(8);

    /**
     * true按期间结束日期比较，false按期间开始日期比较
     */
    private boolean compDate4EndDate = true;

    /**
     * 是否从财务卡片引入
     * 为true时检查清理申请单
     */
    private boolean fromFin = false;
    /**
     * 变更单分录卡片实物卡片类别变更生效日期
     **/
    private Date changeBillChangeDate;
    /** 资产账簿对应变更日期实物卡片所在当前期间 **/
    private Map<Long, DynamicObject> bookID2ChangDatePeriodMap = new HashMap<>(3, 1);

	/**
	 * Truncates the date to the start of its day. The unaudit checks turn this date into one
	 * period per asset book and store it in bookID2ChangDatePeriodMap; REAL_CHG unaudit checks
	 * with a non-null check date read that period, so this setter has to run before checkWhenun or
	 * check4UnMap in that case.
	 */
	public void setChangeBillChangeDate(Date changeBillChangeDate) {
		this.changeBillChangeDate = DateUtil.getCurrentDayStart(changeBillChangeDate);
	}

    /**
     * Depreciation-use id of the bill. When null the new route uses the main book and keeps
     * devalue and depreciation-adjust records of every use; otherwise it uses the book of this use
     * and keeps only records of the same use.
     */
    private Long billDepreUseId;

    /**
     * All asset books of the organization, loaded once in setFutureBizCheckerParameter; the old
     * route repeats its queries for each book, while the new route picks one of them.
     */
    private DynamicObject[] assetBookObjs;

    static {
        // Filled once when the class loads and shared by all instances; nothing in the class
        // writes to these collections afterwards.
        chtypeDetailFinList.add(BusyTypeDetailEnum.FIN_CHG.getValue());
        chtypeDetailFinList.add(BusyTypeDetailEnum.REAL_FIN_CHG.getValue());

        entry2RealField.put("fa_change_dept", Fa.dot(new String[]{"fieldentry", "realcard1"}));
        entry2RealField.put("fa_clearapplybill", Fa.dot(new String[]{"clrapplybill_entry", "realcard"}));
        entry2RealField.put("fa_clearbill", Fa.dot(new String[]{"detail_entry", "realcard"}));
        entry2RealField.put("fa_dispatch", Fa.dot(new String[]{"dispatchentry", "realcard"}));
        entry2RealField.put("fa_asset_devalue", "changebillentry.realcard");
        entry2RealField.put("fa_workload", "realcard");
        entry2RealField.put("fa_depreadjustbill", Fa.dot(new String[]{"entryentity", "realcard"}));
        // For the split bill the card is the after-split card in the sub-entry, and for the merge
        // bill it is the incoming card's master id; these paths match the fields that the split
        // and merge filter builders restrict.
        entry2RealField.put("fa_assetsplitbill", Fa.dot(new String[]{"assetsplitentry", "subassetsplitentry", "aft_realcard"}));
        entry2RealField.put("fa_mergebill", Fa.dot(new String[]{"inentryentity", "inrealcardmasterid"}));
        entry2RealField.put("fa_restartrealbill", Fa.dot(new String[]{"restartentity", "realcard"}));
    }

    /**
     * The card set is given directly and realId2Number stays null, so hits go to bizBillNumberLst
     * and checkMap or check4UnMap return an empty map.
     */
    public FutureBizChecker(Object billPk, Object orgId, Set<Object> realCardPkSet, Date date, BusyTypeDetailEnum busyType) {
        setFutureBizCheckerParameter(billPk, orgId, realCardPkSet, date, busyType);
    }

    /**
     * Takes the card set directly and also records the bill's depreciation use, which selects the
     * book in the new route; a null id leaves billDepreUseId null.
     */
    public FutureBizChecker(Object billPk, Object orgId, Set<Object> realCardPkSet, Date date, BusyTypeDetailEnum busyType, Long billDepreUseId) {
        setFutureBizCheckerParameter(billPk, orgId, realCardPkSet, date, busyType);

        if (billDepreUseId != null){
            this.billDepreUseId = billDepreUseId;
        }
    }

    /**
     * Takes the cards from the key set of realId2Number. With the map set, hits are grouped per
     * card number for checkMap and check4UnMap instead of going to bizBillNumberLst; the keys must
     * be Long, because the collectors box each row's long card id before the lookup.
     */
    public FutureBizChecker(Object billPk, Object orgId, Date date, BusyTypeDetailEnum busyType,
        Map<Object, String> realId2Number) {
        setFutureBizCheckerParameter(billPk, orgId, realId2Number.keySet(), date, busyType);
        this.realId2Number = realId2Number;
    }

    /**
     * Map-based card set combined with the bill's depreciation use, so the new route checks the
     * book of that use and groups hits per card number.
     */
    public FutureBizChecker(Object billPk, Object orgId, Date date, BusyTypeDetailEnum busyType,
                            Map<Object, String> realId2Number, Long billDepreUseId) {
        setFutureBizCheckerParameter(billPk, orgId, realId2Number.keySet(), date, busyType);
        this.realId2Number = realId2Number;

        if (billDepreUseId != null){
            this.billDepreUseId = billDepreUseId;
        }
    }

    private Map<String, String> entityDisplayNameMap = new HashMap<>(8);

    /**
     * Fills the whole display-name table whenever the asked key is absent, so a key outside the
     * table refills it on every call. A key without a name, such as a label that is already a
     * display name, is returned unchanged.
     */
    private String getEntityDisplayName(String entityKey) {
        if (!entityDisplayNameMap.containsKey(entityKey)) {
            entityDisplayNameMap.put("fa_clearapplybill",
                ResManager.loadKDString("清理申请单", "FutureBizChecker_1", "fi-fa-business", new Object[0]));
            entityDisplayNameMap.put("fa_change_dept",
                ResManager.loadKDString("变更单", "FutureBizChecker_0", "fi-fa-business", new Object[0]));

            entityDisplayNameMap.put("fa_clearbill",
                ResManager.loadKDString("清理单", "FutureBizChecker_2", "fi-fa-business", new Object[0]));
            entityDisplayNameMap.put("fa_dispatch", ResManager.loadKDString("调拨单", "FutureBizChecker_3", "fi-fa-business", new Object[0]));
            entityDisplayNameMap.put("fa_asset_devalue", ResManager.loadKDString("减值单号", "FutureBizChecker_4", "fi-fa-business", new Object[0]));
            entityDisplayNameMap.put("fa_workload",
                ResManager.loadKDString("工作量维护", "FutureBizChecker_5", "fi-fa-business", new Object[0]));
            entityDisplayNameMap.put("fa_depreadjustbill", ResManager.loadKDString("折旧调整单", "FutureBizChecker_6", "fi-fa-business", new Object[0]));
            entityDisplayNameMap.put("fa_assetsplitbill",
                ResManager.loadKDString("资产拆分单", "FutureBizChecker_7", "fi-fa-business", new Object[0]));
            entityDisplayNameMap.put("fa_mergebill",
                ResManager.loadKDString("资产合并单", "FutureBizChecker_8", "fi-fa-business", new Object[0]));
            entityDisplayNameMap.put("fa_restartrealbill",
                    ResManager.loadKDString("资产重启单", "FutureBizChecker_11", "fi-fa-business", new Object[0]));
        }
        String displayName = entityDisplayNameMap.get(entityKey);
        return displayName == null ? entityKey : displayName;
    }

    /**
     * Shared by all constructors. Reads the organization's futurechangesystemparameter with "1" as
     * default, the FUTURE_CHANG_TYPE bill parameter without organization, and whether a
     * FUTURE_CHANG_ORGIDS row exists for the organization, which sets supportFuChgOrg.
     */
    private void setFutureBizCheckerParameter(Object billPk, Object orgId, Set<Object> realCardPkSet, Date date,
        BusyTypeDetailEnum busyType) {
        this.billPk = billPk;
        this.orgId = orgId;
        this.realCardPkSet = realCardPkSet;
        this.date = date;
        this.busyType = busyType;
        // orgId is cast to Long here and again below, so a caller passing any other id type gets a
        // ClassCastException at construction.
        this.futureChangeSystemParameter =
            SystemParamHelper.getStringParam("futurechangesystemparameter", (Long)orgId, "1");
        this.fuChgBillParamV = FaBillParamUtils.queryOne(null, null, null, "FUTURE_CHANG_TYPE",
            FutureChangeTypeEnum.ONE.getValue());
        DynamicObject supportDy = FaBillParamUtils.queryOne((Long)orgId, 0L, "", "FUTURE_CHANG_ORGIDS");
        this.supportFuChgOrg = supportDy != null;

        // The books are loaded once per instance; every later query of both routes works from this
        // array.
        this.assetBookObjs = FaAssetBookDaoFactory.getInstance().queryAllBookByOrg(orgId);
    }

    /**
     * True counts only business after the end of the check date's period; false also counts
     * business from the start of that period. For a check date in the period with id 100,
     * period-based bills need period > 100 when true and period >= 100 when false.
     */
    public void setCompDate4EndDate(boolean compDate4EndDate) {
        this.compDate4EndDate = compDate4EndDate;
    }

    /**
     * When true both routes also query clear-apply bills; otherwise clear-apply bills are never
     * read.
     */
    public void setFromFin(boolean fromFin) {
        this.fromFin = fromFin;
    }

    /**
     * 检查出的单据方法
     */
    public Optional<String> check() {
        //修复财务卡片frealcardmasterid=0的数据
        repairFinRealCardMasterId();
        //切换新旧路由
        boolean oldRoute = switchRoute();
        // The master-id repair runs first, then switchRoute decides from the organization's
        // change-gather rows which route fills bizBillNumberLst.
        if (oldRoute) {
            //旧路由
            checkBizBill();
        } else {
            //新路由
            checkBizBillByChgRecords();
        }

        // With the entries "变更单：C1,C2" and "清理单：Q1" the result is "变更单：C1,C2;清理单：Q1".
        if (bizBillNumberLst.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(bizBillNumberLst.stream().collect(Collectors.joining(";")));
    }

    /**
     * @return 返回卡片编码disno：value(各个单据中该卡片涉及到的单据编号拼接的字符串)
     */
    public Map<String, String> checkMap() {
        //修复财务卡片frealcardmasterid=0的数据
        repairFinRealCardMasterId();
        //切换新旧路由
        boolean oldRoute = switchRoute();
        if (oldRoute) {
            //旧路由
            checkBizBill();
        } else {
            //新路由
            checkBizBillByChgRecords();
        }

        // Uses the same route switch as check, but the result comes from number2Bill2BillNos,
        // which only fills when realId2Number was given; without it the map is empty even when
        // bills were found.
        return getMsg(number2Bill2BillNos);
    }

    /**
     * 切换新旧路由
     * @return 旧路由或者新路由
     */
    private Boolean switchRoute() {
        //切换新旧路由
        String busyChgGaSelectFields = Fa.comma(new String[] {"period", "gatheritem"});
        // Reads the change-gather rows of the organization, latest period first, and lets
        // FutureBizCheckerUtils decide from them and the books whether to use the old route and
        // whether to gather first.
        QFilter[] busyChgGafilters = new QFilter[] {new QFilter("org", "=", orgId)};
        //查询期间业务变更汇总情况单据
        DynamicObjectCollection busyChgGaBills =
            QueryServiceHelper.query("fa_busy_chg_gather", busyChgGaSelectFields, busyChgGafilters, "org,period desc");

        Map<String, Boolean> resultMap = FutureBizCheckerUtils.switchRoute(orgId, assetBookObjs, busyChgGaBills);

        //旧路由
        boolean oldRoute = resultMap.get("oldRoute");
        //准备汇总
        boolean toCollect = resultMap.get("toCollect");

        // When toCollect is true the gather step runs here, before any check query of the chosen
        // route.
        if (toCollect) {
            //汇总业务变更表
            FutureBizCheckerUtils.collectBusyChgGather(busyChgGaBills, assetBookObjs);
        }

        // A null value under "oldRoute" or "toCollect" would fail on unboxing above, so the
        // utility must return both keys.
        return oldRoute;
    }

    /**
     * 原校验逻辑
     */
    private void checkBizBill() {
        // Old route: each entity is queried per book and appended in this order, so the message
        // lists change, clear, dispatch, devalue, workload, depreciation-adjust, split, merge and
        // restart bills, after clear-apply bills when fromFin is set.
        if (fromFin) {
            String entityName = "fa_clearapplybill";
            collectBizBillNumbers(assetBookObjs,
                ResManager.loadKDString("清理申请单", "FutureBizChecker_1", "fi-fa-business", new Object[0]), entityName,
                "cleardate", this.date, FutureBizChecker::cardFilterForClearApply);
        }

        String entityName = "fa_change_dept";
        // Date-stamped bills go through collectBizBillNumbers, which compares their date field
        // with the end or start date of the check date's period in each book.
        collectBizBillNumbers(assetBookObjs,
            ResManager.loadKDString("变更单", "FutureBizChecker_0", "fi-fa-business", new Object[0]), entityName, "changeDate",
            this.date, FutureBizChecker::cardFilterForChange);
        entityName = "fa_clearbill";
        collectBizBillNumbers(assetBookObjs, ResManager.loadKDString("清理单", "FutureBizChecker_2", "fi-fa-business", new Object[0]),
            entityName, "cleardate", this.date, FutureBizChecker::cardFilterForClear);
        entityName = "fa_dispatch";
        collectBizBillNumbers(assetBookObjs, ResManager.loadKDString("调拨单", "FutureBizChecker_3", "fi-fa-business", new Object[0]),
            entityName, "dispatchdate", this.date, FutureBizChecker::cardFilterForDispatch);
        // Devalue, workload and depreciation-adjust bills carry a period instead of a date, so
        // checkPeriodBill compares their period field with the id of the check date's period.
        checkPeriodBill(assetBookObjs,
            ResManager.loadKDString("减值单号", "FutureBizChecker_4", "fi-fa-business", new Object[0]), "fa_asset_devalue",
            FutureBizChecker::cardFilterForDeValue, this.date, "devalueperiod");
        checkPeriodBill(assetBookObjs, ResManager.loadKDString("工作量维护", "FutureBizChecker_5", "fi-fa-business", new Object[0]),
            "fa_workload", FutureBizChecker::cardFilterForWorkload, this.date, "period");
        checkPeriodBill(assetBookObjs,
            ResManager.loadKDString("折旧调整单", "FutureBizChecker_6", "fi-fa-business", new Object[0]), "fa_depreadjustbill",
            FutureBizChecker::cardFilterForDepreAdjust, this.date, "period");

        entityName = "fa_assetsplitbill";
        collectBizBillNumbers(assetBookObjs, ResManager.loadKDString("资产拆分单", "FutureBizChecker_7", "fi-fa-business", new Object[0]),
            entityName, "splitdate", this.date, FutureBizChecker::cardFilterForAssetSplit);

        entityName = "fa_mergebill";
        collectBizBillNumbers(assetBookObjs, ResManager.loadKDString("资产合并单", "FutureBizChecker_8", "fi-fa-business", new Object[0]),
            entityName, "mergedate", this.date, FutureBizChecker::cardFilterForMerge);

        entityName = "fa_restartrealbill";
        collectBizBillNumbers(assetBookObjs, ResManager.loadKDString("资产重启单", "FutureBizChecker_11", "fi-fa-business", new Object[0]),
                entityName, "restartdate", this.date, FutureBizChecker::cardFilterForFaRestartRealBill);
    }

    /**
     * 新逻辑
     */
    private void checkBizBillByChgRecords() {
        // New route: clear-apply bills (only when fromFin) and workload bills are still read from
        // their own entities; every other bill type comes from the change-record entity.
        if (fromFin) {
            collectBizBillNumbers(assetBookObjs,
                    ResManager.loadKDString("清理申请单", "FutureBizChecker_1", "fi-fa-business", new Object[0]),
                    "fa_clearapplybill", "cleardate", this.date, FutureBizChecker::cardFilterForClearApply);
        }
        checkPeriodBill(assetBookObjs, ResManager.loadKDString("工作量维护", "FutureBizChecker_5", "fi-fa-business", new Object[0]),
                "fa_workload", FutureBizChecker::cardFilterForWorkload, this.date, "period");

        // Picks one book: the main book when the bill has no depreciation use, otherwise the first
        // book whose use id equals billDepreUseId; the loop stops at the first match.
        DynamicObject curAssetBook = null;
        for (DynamicObject assetBook : assetBookObjs) {
            if (billDepreUseId == null){
                //不以使用方案为维度的单据（例如关账），取主账簿
                boolean isMainBook = assetBook.getBoolean("ismainbook");
                if (isMainBook){
                    curAssetBook = assetBook;
                    break;
                }
            }else{
                //以使用方案为维度的单据，取单据使用方案对应的账簿
                Long depreUseId = assetBook.getLong("depreuse.id");
                if (billDepreUseId.longValue() == depreUseId.longValue()){
                    curAssetBook = assetBook;
                    break;
                }
            }
        }
        // Without a matching book nothing more is queried, and only the clear-apply and workload
        // results stay in bizBillNumberLst.
        if (curAssetBook == null){
            return;
        }

        // The check date's period is looked up in the period type of the chosen book only, unlike
        // the old route, which uses each book's own period type.
        DynamicObject periodType = curAssetBook.getDynamicObject("periodtype");
        DynamicObject bizPeriod = null;
        List<QFilter> cardFilter = new ArrayList<>(3);
        // With a null date no busydate condition is added, bizPeriod stays null and
        // checkCardFromSplit then also drops its date condition.
        if (this.date != null) {
            // 按期间查询
            bizPeriod = PeriodUtil.getPeriodByDate(this.date, "id,enddate,begindate", periodType.getLong("id"));
            // For a period running from day 1 to day 30, true keeps records with busydate after
            // day 30, and false keeps records from day 1 on.
            if (compDate4EndDate) {
                cardFilter.add(new QFilter("busydate", ">", bizPeriod.get("enddate")));
            } else {
                cardFilter.add(new QFilter("busydate", ">=", bizPeriod.get("begindate")));
            }
        }
        String realCardField = Fa.dot(new String[]{"entryentity", "realcardmasterid"});
        // Change records carry the card's master id in their entry, so they are matched against
        // realCardPkSet directly.
        cardFilter.add(new QFilter(realCardField, "in", this.realCardPkSet));
        // Only records whose isdelete is '0' are read.
        cardFilter.add(new QFilter("isdelete", "=", Character.valueOf('0')));
        String queryField = Fa.comma(new String[]{"billid", "billno", "billentityname", "chtypedetail", "depreuse",
                Fa.dot(new String[] {"entryentity", "realcardmasterid"})});
        QFilter[] filterArr = cardFilter.toArray(new QFilter[0]);

        // One row comes back per matching record entry, so a bill touching several of the cards
        // yields several rows with the same billno.
        DynamicObjectCollection bizBillObjs = QueryServiceHelper.query("fa_busy_chg_record", queryField, filterArr);

        //单据名称-》单据编号
        Map<String, Set<String>> bizBillName2NumSetMap = new HashMap<>(200);
        if (bizBillObjs != null && bizBillObjs.size() > 0) {
            for (DynamicObject bill : bizBillObjs) {
                String bizBillName = bill.getString("billentityname");

                // Skips records of the bill that runs the check.
                if (billPk != null && bill.get("billid").equals(billPk)) {
                    // 当前单据本身的校验去掉
                    continue;
                }

                // Mirrors cardFilterForChange in memory: with system parameter ONE, non-financial
                // change records are dropped only for FIN_CHG checks when the bill parameter is
                // THREE and the organization row exists; with system parameter THREE, FIN_CHG
                // checks drop them; in every other case all change records count.
                if (bizBillName.equals("fa_change_dept")) {
                    String chtypedetail = bill.getString("chtypedetail");
                    if (futureChangeSystemParameter.equals(FutureChangeTypeEnum.ONE.getValue())) {
                        //启用后续财务变更控制的组织，财务卡片只校验财务变更类型、实物与财务变更类型
                        boolean can = busyType.name().equals(BusyTypeDetailEnum.FIN_CHG.name())
                            && fuChgBillParamV.equals(FutureChangeTypeEnum.THREE.getValue()) && supportFuChgOrg;
                        if (can && !chtypeDetailFinList.contains(chtypedetail)) {
                            continue;
                        }
                    } else if (busyType.name().equals(BusyTypeDetailEnum.FIN_CHG.name())
                            && futureChangeSystemParameter.equals(FutureChangeTypeEnum.THREE.getValue())
                            && !chtypeDetailFinList.contains(chtypedetail)) {
                        //不校验实物变更
                        continue;
                    }
                } else if (bizBillName.equals("fa_asset_devalue") ||
                        bizBillName.equals("fa_depreadjustbill")){

                    // 有使用方案的按账簿校验
                    if (this.billDepreUseId != null) {
                        // For devalue and depreciation-adjust records, a bill with a depreciation
                        // use only counts records of the same use; a bill without one counts every
                        // use.
                        Long depreUseId = bill.getLong("depreuse");
                        if (this.billDepreUseId.longValue() != depreUseId.longValue()){
                            continue;
                        }
                    }
                }

                // Groups by card number: the row's card master id is looked up in realId2Number,
                // and the bill number is added under the entity key of that card, creating the
                // inner map and set on first use. Such rows never reach bizBillName2NumSetMap, and
                // a card id absent from the map is grouped under a null number.
                if (realId2Number != null) {//真实卡片关账 及批量关账情况
                    long realCardId = bill.getLong(Fa.dot(new String[]{"entryentity", "realcardmasterid"}));
                    String number = realId2Number.get(realCardId);
                    if (!number2Bill2BillNos.containsKey(number)) {
                        Map<String, Set<String>> bill2BillNo = new HashMap<>();
                        Set<String> billNos = new HashSet<>(8);
                        billNos.add(bill.getString("billno"));
                        bill2BillNo.put(bizBillName, billNos);
                        number2Bill2BillNos.put(number, bill2BillNo);
                        continue;
                    }
                    Map<String, Set<String>> bill2BillNo = number2Bill2BillNos.get(number);
                    // The key tested here is the same entity name held in bizBillName, so the
                    // branches below add either a new set for this entity or one more number to
                    // the existing set.
                    if (!bill2BillNo.containsKey(bill.getString("billentityname"))) {
                        Set<String> billNos = new HashSet<>(8);
                        billNos.add(bill.getString("billno"));
                        bill2BillNo.put(bizBillName, billNos);
                        continue;
                    }
                    Set<String> billNos = bill2BillNo.get(bizBillName);
                    billNos.add(bill.getString("billno"));
                    continue;
                }

                // Without realId2Number, numbers are grouped per entity key; the set keeps a bill
                // once even when several of its record entries matched.
                Set<String> numberSet = bizBillName2NumSetMap.get(bizBillName);
                if (numberSet == null) {
                    numberSet = new HashSet<>();
                    bizBillName2NumSetMap.put(bizBillName, numberSet);
                }
                numberSet.add(bill.getString("billno"));
            }
        }

        // 拆分出来的卡片，其拆分单日期小于等于当前期间的，需要校验，检查其是否有变动的后续拆分单
        checkCardFromSplit(bizPeriod);

        // The split-bill line added by checkCardFromSplit is already in the list, so it comes
        // before these entries; HashMap iteration leaves the order of the entity lines
        // unspecified.
        for (Map.Entry<String, Set<String>> entry : bizBillName2NumSetMap.entrySet()) {
            this.bizBillNumberLst.add(this.getEntityDisplayName(entry.getKey()) + "："
                    + Fa.join(entry.getValue(), ","));
        }
    }

    /**
     * 根据key为真实卡片，value为Map<单据名称, Set<单据编号>拼接卡片编码都关联到什么单据
     * @return 返回卡片编码disno：value(各个单据中该卡片涉及到的单据编号拼接的字符串)的集合
     */
    private Map<String, String> getMsg(Map<String, Map<String, Set<String>>> number2Bill2BillNos) {
        // Builds one string per card number by chaining "display name：no1,no2;" for each entity,
        // e.g. "变更单：C1,C2;清理单：Q1;" with a trailing ";". An empty input gives an empty map.
        Map<String, String> number2Msg = new HashMap<>(number2Bill2BillNos.size());
        if (number2Bill2BillNos.isEmpty()) {
            return number2Msg;
        }
        for (Map.Entry<String, Map<String, Set<String>>> mapEntry : number2Bill2BillNos.entrySet()) {
            String number = mapEntry.getKey();
            Map<String, Set<String>> value = mapEntry.getValue();
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Set<String>> entry : value.entrySet()) {
                String bizBillName = entry.getKey();
                // Keys from the new route are entity names and are turned into display names here;
                // keys from the old route are already display names and pass through unchanged.
                String bizBillNameAlter = this.getEntityDisplayName(bizBillName);
                if (bizBillNameAlter != null) {
                    bizBillName = bizBillNameAlter;
                }
                Set<String> billNos = entry.getValue();
                sb.append(bizBillName).append("：").append(Fa.join(billNos, ",")).append(";");
            }
            number2Msg.put(number, sb.toString());
        }
        return number2Msg;
    }

    /**
     * 检查出的单据方法，反审核校验
     */
    public Optional<String> checkWhenun() {
        //修复财务卡片frealcardmasterid=0的数据
        repairFinRealCardMasterId();
        //切换新旧路由
        boolean oldRoute = switchRoute();
        // Unaudit variant of check: it reports bills audited on or after the check date rather
        // than bills dated after the check period.
        if (oldRoute) {
            //旧路由
            checkBizBill4Un();
        } else {
            //新路由
            checkBizBill4UnByChgRecords();
        }

        if (this.bizBillNumberLst.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(this.bizBillNumberLst.stream().collect(Collectors.joining(";")));
    }

    /**
     * 反审核校验，返回卡片编码对应的提示信息
     */
    public Map<String, String> check4UnMap() {
        //切换新旧路由
        boolean oldRoute = switchRoute();
        // Unlike the other entry points this one does not run the master-id repair before
        // switching route; its result is the per-card map, which fills only when realId2Number was
        // given.
        if (oldRoute) {
            //旧路由
            checkBizBill4Un();
        } else {
            //新路由
            checkBizBill4UnByChgRecords();
        }

        return getMsg(number2Bill2BillNos);
    }

    /**
     * Old unaudit route: every entity is filtered by auditdate >= check date through
     * genFinalFilterWhenun. Change, devalue, depreciation-adjust and workload bills use the
     * unaudit builders, which add change-date-period conditions for REAL_CHG checks.
     */
    private void checkBizBill4Un() {
        if (fromFin) {
            String entityName = "fa_clearapplybill";
            collectBizBillNumbersWhenun(assetBookObjs,
                ResManager.loadKDString("清理申请单", "FutureBizChecker_1", "fi-fa-business", new Object[0]), entityName,
                AUDITDATE, this.date, FutureBizChecker::cardFilterForClearApply);
        }
        //按账簿记录变更日期所在期间
        String entityName = "fa_change_dept";
        // Has to run before the change-bill query, because genFinalFilterWhenun passes each book's
        // period of the change date from this map to the builders; each book uses its own period
        // type, so books of different period types can get different periods.
        if (changeBillChangeDate != null) {
        	for (DynamicObject assetBook : assetBookObjs) {
        		Long periodTypeId = assetBook.getLong("periodtype.id");
        		DynamicObject changeDatePeriod = PeriodUtil.getPeriodByDate(changeBillChangeDate,"id,beginDate,enddate",periodTypeId);
            	bookID2ChangDatePeriodMap.put(assetBook.getLong("id"), changeDatePeriod);
            }
        }
        collectBizBillNumbersWhenun(assetBookObjs,
            ResManager.loadKDString("变更单", "FutureBizChecker_0", "fi-fa-business", new Object[0]), entityName, AUDITDATE,
            this.date, FutureBizChecker::cardFilterForChange4Unaudit);

        entityName = "fa_clearbill";
        collectBizBillNumbersWhenun(assetBookObjs, ResManager.loadKDString("清理单", "FutureBizChecker_2", "fi-fa-business", new Object[0]),
            entityName, AUDITDATE, this.date, FutureBizChecker::cardFilterForClear);

        entityName = "fa_dispatch";
        collectBizBillNumbersWhenun(assetBookObjs, ResManager.loadKDString("调拨单", "FutureBizChecker_3", "fi-fa-business", new Object[0]),
            entityName, AUDITDATE, this.date, FutureBizChecker::cardFilterForDispatch);

        entityName = "fa_asset_devalue";
        // The devalue line here uses the FutureBizChecker_9 label, while the normal check uses
        // FutureBizChecker_4 for the same entity.
        collectBizBillNumbersWhenun(assetBookObjs, ResManager.loadKDString("减值单", "FutureBizChecker_9", "fi-fa-business", new Object[0]),
            entityName, AUDITDATE, this.date, FutureBizChecker::cardFilterForDeValue4Unaudit);

        entityName = "fa_depreadjustbill";
        collectBizBillNumbersWhenun(assetBookObjs,
            ResManager.loadKDString("折旧调整单", "FutureBizChecker_6", "fi-fa-business", new Object[0]), entityName, AUDITDATE,
            this.date, FutureBizChecker::cardFilterForDepreAdjust4Unaudit);

        entityName = "fa_assetsplitbill";
        collectBizBillNumbersWhenun(assetBookObjs,
            ResManager.loadKDString("资产拆分单", "FutureBizChecker_7", "fi-fa-business", new Object[0]), entityName, AUDITDATE,
            this.date, FutureBizChecker::cardFilterForAssetSplit);

        entityName = "fa_mergebill";
        collectBizBillNumbersWhenun(assetBookObjs,
            ResManager.loadKDString("资产合并单", "FutureBizChecker_8", "fi-fa-business", new Object[0]), entityName, AUDITDATE,
            this.date, FutureBizChecker::cardFilterForMerge);
        entityName = "fa_workload";
        // Workload bills have no audit-sensitive date of their own in this list;
        // checkPeriodBillWhenun compares auditdate with the check date and reports each row as use
        // name and period number.
        checkPeriodBillWhenun(assetBookObjs,
            ResManager.loadKDString("工作量维护", "FutureBizChecker_5", "fi-fa-business", new Object[0]), entityName,
            FutureBizChecker::cardFilterForWorkload4Unaudit, this.date, AUDITDATE);
        entityName = "fa_restartrealbill";
        collectBizBillNumbersWhenun(assetBookObjs,
                ResManager.loadKDString("资产重启单", "FutureBizChecker_11", "fi-fa-business", new Object[0]), entityName, AUDITDATE,
                this.date, FutureBizChecker::cardFilterForFaRestartRealBill);
    }

    /**
     * New unaudit route: clear-apply and workload bills come from their own entities, every other
     * bill from change records audited on or after the check date, which are then filtered in
     * memory by change type and period.
     */
    private void checkBizBill4UnByChgRecords() {
        if (fromFin) {
            collectBizBillNumbersWhenun(assetBookObjs,
                    ResManager.loadKDString("清理申请单", "FutureBizChecker_1", "fi-fa-business", new Object[0]),
                    "fa_clearapplybill", AUDITDATE, this.date, FutureBizChecker::cardFilterForClearApply);
        }
        //按账簿记录变更日期所在期间
        if (changeBillChangeDate != null) {
            // Fills the same per-book change-date periods as the old route; the workload builder
            // and the REAL_CHG skips further down read them.
            for (DynamicObject assetBook : assetBookObjs) {
                Long periodTypeId = assetBook.getLong("periodtype.id");
                DynamicObject changeDatePeriod = PeriodUtil.getPeriodByDate(changeBillChangeDate,"id,beginDate,enddate",periodTypeId);
                bookID2ChangDatePeriodMap.put(assetBook.getLong("id"), changeDatePeriod);
            }
        }
        checkPeriodBillWhenun(assetBookObjs,
                ResManager.loadKDString("工作量维护", "FutureBizChecker_5", "fi-fa-business", new Object[0]),
                "fa_workload", FutureBizChecker::cardFilterForWorkload4Unaudit, this.date, AUDITDATE);

        // Book choice identical to checkBizBillByChgRecords: main book without a depreciation use,
        // else the first book of that use.
        DynamicObject curAssetBook = null;
        for (DynamicObject assetBook : assetBookObjs) {
            if (billDepreUseId == null){
                //不以使用方案为维度的单据（例如关账），取主账簿
                boolean isMainBook = assetBook.getBoolean("ismainbook");
                if (isMainBook){
                    curAssetBook = assetBook;
                    break;
                }
            }else{
                //以使用方案为维度的单据，取单据使用方案对应的账簿
                Long depreUseId = assetBook.getLong("depreuse.id");
                if (billDepreUseId.longValue() == depreUseId.longValue()){
                    curAssetBook = assetBook;
                    break;
                }
            }
        }

        if (curAssetBook == null){
            return;
        }

        // The current period of the chosen book, not the check date's period, bounds real-change
        // records here; its end is truncated to the start of the day so it compares with the
        // truncated busydate by day.
        Long curPeriodId = curAssetBook.getDynamicObject("curperiod").getLong("id");
        DynamicObject bizPeriod = PeriodUtil.getBdPeriod(curPeriodId);
        Date curPeriodEnddate = bizPeriod.getDate("enddate");
        curPeriodEnddate = DateUtil.getCurrentDayStart(curPeriodEnddate);
        //该资产账簿对应变更日期实物卡片所在当前期间
        DynamicObject changDatePeriod = bookID2ChangDatePeriodMap.get(curAssetBook.getLong("id"));

        // changDatePeriod above is null when setChangeBillChangeDate was not called, and the
        // REAL_CHG branches below read it whenever the check date is set.
        List<QFilter> cardFilter = new ArrayList<>();
        if (this.date != null) {
            //只查审核日期不早于检查日期的记录
            QFilter dateFilter = new QFilter("billauditdate", ">=", this.date);
            cardFilter.add(dateFilter);
        }
        String realCardField = Fa.dot(new String[]{"entryentity", "realcardmasterid"});
        cardFilter.add(new QFilter(realCardField, "in", this.realCardPkSet));
        cardFilter.add(new QFilter("isdelete", "=", Character.valueOf('0')));
        String queryField = Fa.comma(new String[]{"billid", "billno", "billentityname", "chtypedetail", "depreuse",
                "busydate", "period", Fa.dot(new String[] {"entryentity", "realcardmasterid"})});
        QFilter[] filterArr = cardFilter.toArray(new QFilter[0]);
        DynamicObjectCollection bizBillObjs = QueryServiceHelper.query("fa_busy_chg_record", queryField, filterArr);
        //单据名称-》单据编号
        Map<String, Set<String>> bizBillName2NumSetMap = new HashMap<>(200);
        if (bizBillObjs != null && bizBillObjs.size() > 0) {
            for (DynamicObject bill : bizBillObjs) {
                String bizBillName = bill.getString("billentityname");

                if (billPk != null && bill.get("billid").equals(billPk)) {
                    // 当前单据本身的校验去掉
                    continue;
                }

                // Keeps change records as cardFilterForChange4Unaudit does: for FIN_CHG, financial
                // change types of any period plus real changes up to the current period's end; for
                // REAL_CHG, only records from the start of the change date's period on.
                if (bizBillName.equals("fa_change_dept")) {
                    Date busyDate = bill.getDate("busydate");
                    busyDate = DateUtil.getCurrentDayStart(busyDate);
                    String chtypedetail = bill.getString("chtypedetail");

                    if (this.date != null && busyType.name().equals(BusyTypeDetailEnum.FIN_CHG.name())){
                        // With the current period ending on day 31, a real change dated day 31 is
                        // kept and one dated the next day is skipped; both dates start at
                        // midnight, so !after includes the end day itself.
                        boolean con01 = chtypedetail.equals(BusyTypeDetailEnum.REAL_CHG.getValue()) && !busyDate.after(curPeriodEnddate);
                        boolean con02 = chtypeDetailFinList.contains(chtypedetail);
                        //只保留任意期间的财务类别变更单和当前期间结束前的实物类别变更单
                        if(!(con01 || con02)){
                            continue;
                        }
                    }
                    if (this.date != null && busyType.name().equals(BusyTypeDetailEnum.REAL_CHG.name())){
                        //跳过变更日期所在期间之前的变更单记录
                        if(busyDate.before(changDatePeriod.getDate("beginDate"))){
                            continue;
                        }
                    }

                } else if (bizBillName.equals("fa_asset_devalue") ||
                        bizBillName.equals("fa_depreadjustbill")){

                    // 有使用方案的按账簿校验
                    if (billDepreUseId != null) {
                        Long depreUseId = bill.getLong("depreuse");
                        if (this.billDepreUseId.longValue() != depreUseId.longValue()){
                            continue;
                        }
                    }
                    // Compares period ids numerically: for a REAL_CHG check with a date, a record
                    // in period 99 is skipped when the change date falls in period 100.
                    Long periodid = bill.getLong("period");

                    if (this.date != null && busyType.name().equals(BusyTypeDetailEnum.REAL_CHG.name()) &&
                            periodid < changDatePeriod.getLong("id")) {
                        continue;
                    }
                }

                // Same per-card grouping as in checkBizBillByChgRecords, keyed by entity name and
                // resolved to display names later in getMsg.
                if (realId2Number != null) {
                    long realCardId = bill.getLong(Fa.dot(new String[]{"entryentity", "realcardmasterid"}));
                    String number = realId2Number.get(realCardId);
                    if (!number2Bill2BillNos.containsKey(number)) {
                        Map<String, Set<String>> bill2BillNo = new HashMap<>();
                        Set<String> billNos = new HashSet<>(8);
                        billNos.add(bill.getString("billno"));
                        bill2BillNo.put(bizBillName, billNos);
                        number2Bill2BillNos.put(number, bill2BillNo);
                        continue;
                    }
                    Map<String, Set<String>> bill2BillNo = number2Bill2BillNos.get(number);
                    if (!bill2BillNo.containsKey(bill.getString("billentityname"))) {
                        Set<String> billNos = new HashSet<>(8);
                        billNos.add(bill.getString("billno"));
                        bill2BillNo.put(bizBillName, billNos);
                        continue;
                    }
                    Set<String> billNos = bill2BillNo.get(bizBillName);
                    billNos.add(bill.getString("billno"));
                    continue;
                }

                Set<String> numberSet = bizBillName2NumSetMap.get(bizBillName);
                if (numberSet == null) {
                    numberSet = new HashSet<>();
                    bizBillName2NumSetMap.put(bizBillName, numberSet);
                }
                numberSet.add(bill.getString("billno"));
            }
        }

        // This route runs no split-bill check, so only change-record and direct-entity hits are
        // listed.
        for (Map.Entry<String, Set<String>> entry : bizBillName2NumSetMap.entrySet()) {
            this.bizBillNumberLst.add(this.getEntityDisplayName(entry.getKey()) + "："
                    + Fa.join(entry.getValue(), ","));
        }
    }

    /**
     * 返回有未来业务的实物卡片ID范围
     * 例如实物卡片在某些业务单据存在未来的记录，本次操作不影响这些记录的，那么需要返回这些实物卡片
     */
    public Set<Object> checkAndReturnRealCard() {
        //修复财务卡片frealcardmasterid=0的数据
        repairFinRealCardMasterId();

        //切换新旧路由
        boolean oldRoute = switchRoute();
        // Neither branch writes bizBillNumberLst or number2Bill2BillNos; both return a new set of
        // card ids.
        if (oldRoute) {
            //旧路由
            return checkAndReturnRealCardOld();
        } else {
            //新路由
            return checkAndReturnRealCardByChgRecords();
        }
    }

    /**
     * Unions the card ids each entity reports; clear-apply bills are not queried here even when
     * fromFin is set.
     */
    private Set<Object> checkAndReturnRealCardOld() {
        Set<Object> realCardIdSet = new HashSet<>(this.realCardPkSet.size());

        String entityName = "fa_change_dept";
        // Date rules and builders are the same as in checkBizBill, but only the card field and id
        // are selected.
        Set<Object> checkResult = collectBizBillRealCardIds(assetBookObjs, entityName, "changeDate",
            Fa.dot(new String[]{"fieldentry.realcard1"}), this.date, FutureBizChecker::cardFilterForChange);
        realCardIdSet.addAll(checkResult);

        entityName = "fa_clearbill";
        checkResult = collectBizBillRealCardIds(assetBookObjs, entityName, "cleardate",
            Fa.dot(new String[]{"detail_entry", "realcard"}), this.date, FutureBizChecker::cardFilterForClear);
        realCardIdSet.addAll(checkResult);

        entityName = "fa_dispatch";
        checkResult = collectBizBillRealCardIds(assetBookObjs, entityName, "dispatchdate",
            Fa.dot(new String[]{"dispatchentry", "realcard"}), this.date, FutureBizChecker::cardFilterForDispatch);
        realCardIdSet.addAll(checkResult);

        // Period-based entities go through checkPeriodBillWithRealCard, which only queries books
        // with status C, unlike the date-based entities above.
        checkResult = checkPeriodBillWithRealCard(assetBookObjs, "fa_asset_devalue", FutureBizChecker::cardFilterForDeValue,
            this.date, "devalueperiod", "changebillentry.realcard");
        realCardIdSet.addAll(checkResult);

        checkResult = checkPeriodBillWithRealCard(assetBookObjs, "fa_workload", FutureBizChecker::cardFilterForWorkload, 
        		this.date, "period", "realcard");
        realCardIdSet.addAll(checkResult);

        checkResult = checkPeriodBillWithRealCard(assetBookObjs, "fa_depreadjustbill", FutureBizChecker::cardFilterForDepreAdjust, 
        		this.date, "period", Fa.dot(new String[] {"entryentity", "realcard"}));
        realCardIdSet.addAll(checkResult);

        entityName = "fa_assetsplitbill";
        checkResult = collectBizBillRealCardIds(assetBookObjs, entityName, "splitdate",
            Fa.dot(new String[]{"assetsplitentry", "subassetsplitentry", "aft_realcard"}), this.date,
            FutureBizChecker::cardFilterForAssetSplit);
        realCardIdSet.addAll(checkResult);

        entityName = "fa_mergebill";
        checkResult = collectBizBillRealCardIds(assetBookObjs, entityName, "mergedate",
            Fa.dot(new String[]{"inentryentity", "inrealcardmasterid"}), this.date, FutureBizChecker::cardFilterForMerge);
        realCardIdSet.addAll(checkResult);

        entityName = "fa_restartrealbill";
        checkResult = collectBizBillRealCardIds(assetBookObjs, entityName, "restartdate",
                Fa.dot(new String[] {"restartentity", "realcard"}), this.date, FutureBizChecker::cardFilterForFaRestartRealBill);
        realCardIdSet.addAll(checkResult);

        return realCardIdSet;
    }

    private Set<Object> checkAndReturnRealCardByChgRecords() {
        // New route for card ids: workload bills from their entity, every other type from the
        // change records of one book, plus split-sourced cards.
        Set<Object> realCardIdSet = new HashSet<>(this.realCardPkSet.size());

        // 工作量校验
        Set<Object> checkResult = checkPeriodBillWithRealCard(assetBookObjs, "fa_workload", FutureBizChecker::cardFilterForWorkload,
                this.date, "period", "realcard");
        realCardIdSet.addAll(checkResult);

        DynamicObject curAssetBook = null;
        for (DynamicObject assetBook : assetBookObjs) {
            if (billDepreUseId == null){
                //不以使用方案为维度的单据（例如关账），取主账簿
                boolean isMainBook = assetBook.getBoolean("ismainbook");
                if (isMainBook){
                    curAssetBook = assetBook;
                    break;
                }
            }else{
                //以使用方案为维度的单据，取单据使用方案对应的账簿
                Long depreUseId = assetBook.getLong("depreuse.id");
                if (billDepreUseId.longValue() == depreUseId.longValue()){
                    curAssetBook = assetBook;
                    break;
                }
            }
        }

        // Without a matching book only the workload cards are returned.
        if (curAssetBook == null){
            return realCardIdSet;
        }

        DynamicObject periodType = curAssetBook.getDynamicObject("periodtype");
        // bizPeriod is null when the date is null; the split check below then also drops its date
        // condition.
        DynamicObject bizPeriod = this.date == null ? null
                : PeriodUtil.getPeriodByDate(this.date, "id,enddate,begindate", periodType.getLong("id"));
        List<QFilter> cardFilter = new ArrayList<>();
        if (this.date != null) {
            if (compDate4EndDate) {
                cardFilter.add(new QFilter("busydate", ">", bizPeriod.get("enddate")));
            } else {
                cardFilter.add(new QFilter("busydate", ">=", bizPeriod.get("begindate")));
            }
        }
        String realCardField = Fa.dot(new String[]{"entryentity", "realcardmasterid"});
        cardFilter.add(new QFilter(realCardField, "in", this.realCardPkSet));
        cardFilter.add(new QFilter("isdelete", "=", Character.valueOf('0')));
        String queryField = Fa.comma(new String[]{"billid", "billno", "billentityname", "chtypedetail", "depreuse",
                Fa.dot(new String[] {"entryentity", "realcardmasterid"})});
        QFilter[] filterArr = cardFilter.toArray(new QFilter[0]);

        DynamicObjectCollection bizBillObjs = QueryServiceHelper.query("fa_busy_chg_record", queryField, filterArr);

        if (bizBillObjs != null && bizBillObjs.size() > 0) {
            for (DynamicObject bill : bizBillObjs) {
                String bizBillName = bill.getString("billentityname");

                if (billPk != null && bill.get("billid").equals(billPk)) {
                    // 当前单据本身的校验去掉
                    continue;
                }

                if (bizBillName.equals("fa_change_dept")) {
                    String chtypedetail = bill.getString("chtypedetail");
                    if (futureChangeSystemParameter.equals(FutureChangeTypeEnum.ONE.getValue())) {
                        //启用后续财务变更控制的组织，财务卡片只校验财务变更类型、实物与财务变更类型
                        boolean can = busyType.name().equals(BusyTypeDetailEnum.FIN_CHG.name())
                                && fuChgBillParamV.equals(FutureChangeTypeEnum.THREE.getValue()) && supportFuChgOrg;
                        if (can && !chtypeDetailFinList.contains(chtypedetail)) {
                            continue;
                        }
                    } else if (busyType.name().equals(BusyTypeDetailEnum.FIN_CHG.name())
                            && futureChangeSystemParameter.equals(FutureChangeTypeEnum.THREE.getValue())
                            && !chtypeDetailFinList.contains(chtypedetail)) {
                        //不校验实物变更
                        continue;
                    }
                } else if (bizBillName.equals("fa_asset_devalue") ||
                        bizBillName.equals("fa_depreadjustbill")){

                    // 有使用方案的按账簿校验
                    Long depreUseId = bill.getLong("depreuse");
                    // The record's use is read in every case but only compared when the bill has a
                    // depreciation use.
                    if (this.billDepreUseId != null && this.billDepreUseId.longValue() != depreUseId.longValue()){
                        continue;
                    }
                }
                // A card is added once per matching record; the set collapses repeats, and the id
                // is stored boxed as Long.
                long realCardId = bill.getLong(Fa.dot(new String[]{"entryentity", "realcardmasterid"}));
                realCardIdSet.add(realCardId);
            }
        }

        // 拆分出来的卡片，其拆分单日期小于等于当前期间的，需要校验，检查其是否有变动的后续拆分单
        Set<Object> fromSplitCards = collectBizBillCardFromSplit(bizPeriod);

        // Adds cards that came from a split and appear as after-split cards on later split bills.
        if (CollectionUtils.isNotEmpty(fromSplitCards)) {
            realCardIdSet.addAll(fromSplitCards);
        }

        return realCardIdSet;
    }

    /**
     * 按会计期间的校验，返回存在明细记录的单据编码
     */
    private void checkPeriodBill(DynamicObject[] assetBookObjs, String billName, String entityName,
                                 BiFunction<Set<Object>, Map<String,Object>, List<QFilter>> cardFilterSupp, Date date, String dateFieldName) {
        // One set spans all books, so a bill found through several books is listed once, and after
        // the loop a single line "name：numbers" is appended.
        Set<String> numberSet = new HashSet<>();

        String queryField = "billno,id";
        // Workload bills have no bill number, so their query selects the use name and period
        // number instead, which getBillNoMsg joins.
        if (isWorkload(entityName)){
             queryField = "depreuse.name depreusename,period.number periodnumber,id";
        }
        queryField = getQueryFields(entityName, queryField);

        for (DynamicObject assetBook : assetBookObjs){
            // The final true makes genFinalFilter compare dateFieldName with the period id rather
            // than with a date.
            List<QFilter> finalFilters = genFinalFilter(assetBook, cardFilterSupp, dateFieldName, date, true);
            bizBillCheck4Period(billName, entityName, dateFieldName, numberSet, queryField, finalFilters);
        }

        if (!numberSet.isEmpty()) {
            this.bizBillNumberLst.add(billName + "：" + Fa.join(numberSet, ","));
        }
    }

    /**
     * Shared by checkPeriodBill and checkPeriodBillWhenun: runs one query, skips the running bill
     * by id, and files each row's label either under its card number when realId2Number is set or
     * in numberSet. The grouping key is billName, the display label passed in.
     */
    private void bizBillCheck4Period(String billName, String entityName, String dateFieldName, Set<String> numberSet,
        String queryField, List<QFilter> finalFilters) {
        QFilter[] filterArr = finalFilters.toArray(new QFilter[0]);
        DynamicObjectCollection devalueBills = QueryServiceHelper.query(entityName, queryField, filterArr);
        if (devalueBills != null && devalueBills.size() > 0) {
            for (DynamicObject bill : devalueBills) {
                if (billPk != null && bill.get("id").equals(billPk)) {
                    // 当前单据本身的校验去掉
                    continue;
                }
                if (realId2Number != null) {//真实卡片关账 及批量关账情况
                    // Reads the card path that getQueryFields added to the select list; the long
                    // id is boxed to Long for the lookup.
                    long realCardId = bill.getLong(entry2RealField.get(entityName));
                    String number = realId2Number.get(realCardId);
                    if (!number2Bill2BillNos.containsKey(number)) {
                        Map<String, Set<String>> bill2BillNo = new HashMap<>();
                        Set<String> billNos = new HashSet<>(8);
                        billNos.add(getBillNoMsg(entityName, dateFieldName, bill));
                        bill2BillNo.put(billName, billNos);
                        number2Bill2BillNos.put(number, bill2BillNo);
                        continue;
                    }
                    Map<String, Set<String>> bill2BillNo = number2Bill2BillNos.get(number);
                    if (!bill2BillNo.containsKey(billName)) {
                        Set<String> billNos = new HashSet<>(8);
                        billNos.add(getBillNoMsg(entityName, dateFieldName, bill));
                        bill2BillNo.put(billName, billNos);
                        continue;
                    }
                    Set<String> billNos = bill2BillNo.get(billName);
                    billNos.add(getBillNoMsg(entityName, dateFieldName, bill));
                    continue;
                }
                numberSet.add(getBillNoMsg(entityName, dateFieldName, bill));
            }
        }
    }
    /**
     * Workload rows show "use name-period number", e.g. use name U and period number 05 give
     * "U-05"; every other entity shows its billno.
     */
    private String getBillNoMsg(String entityName, String dateFieldName, DynamicObject bill){
        String billStr = "";
        if (isWorkload(entityName)){
            billStr = bill.getString("depreusename") + "-" + bill.getString("periodnumber");
        } else {
            billStr = bill.getString("billno");
        }
        return billStr;
    }
    /**
     * 按审核日期的校验，返回存在明细记录的单据编码
     */
    private void checkPeriodBillWhenun(DynamicObject[] assetBookObjs, String billName, String entityName,
                                 BiFunction<Set<Object>, Map<String,Object>, List<QFilter>> cardFilterSupp, Date date, String dateFieldName) {
        // The select list names depreuse, period, realcard and billno fields, which fit the
        // workload entity; both callers pass only fa_workload. Filters come from
        // genFinalFilterWhenun: builder conditions plus dateFieldName >= check date.
        Set<String> numberSet = new HashSet<>();

        String queryField = "id, depreuse.name depreusename, period.number periodnumber, realcard.number realcardnumber, billno";
        queryField = getQueryFields(entityName, queryField);

        for (DynamicObject assetBook : assetBookObjs){
            List<QFilter> finalFilters = genFinalFilterWhenun(assetBook, cardFilterSupp, dateFieldName, date, true);
            bizBillCheck4Period(billName, entityName, dateFieldName, numberSet, queryField, finalFilters);
        }

        if (numberSet.size() > 0) {
            this.bizBillNumberLst.add(billName + "：" + Fa.join(numberSet, ","));
        }
    }

    private boolean isWorkload(String entityName) {
		return "fa_workload".equals(entityName);
	}



    /**
     * 按会计期间的校验，返回存在明细记录的实物卡片
     * @param realCardFieldName 单据上实物卡片字段名称。实物卡片字段名称不相同，所以需要传参处理
     * @return realCardIdSet 返回单据存在的实物卡片
     */
    private Set<Object> checkPeriodBillWithRealCard(DynamicObject[] assetBookObjs, String entityName,
                                 BiFunction<Set<Object>, Map<String,Object>, List<QFilter>> cardFilterSupp, Date date, String dateFieldName, String realCardFieldName) {

        // Returns card ids instead of bill numbers. Books whose status is not C are skipped, and
        // each hit is logged with its card, entity, bill id, date field, check date and filters.
        Set<Object> realCardIdSet = new HashSet<>(this.realCardPkSet.size());
        for (DynamicObject assetBook : assetBookObjs){

            String status = assetBook.getString("status");
            if (!status.equalsIgnoreCase("C")){
                continue;
            }

            List<QFilter> finalFilters = genFinalFilter(assetBook, cardFilterSupp, dateFieldName, date, true);
            QFilter[] filterArr = finalFilters.toArray(new QFilter[0]);
            DynamicObjectCollection devalueBills = QueryServiceHelper.query(entityName, Fa.comma(new String[] { realCardFieldName, "id" }), filterArr);
            if (devalueBills != null && devalueBills.size() > 0) {
                for (DynamicObject bill : devalueBills) {
                    if (billPk != null && bill.get("id").equals(billPk)) {
                        // 当前单据本身的校验去掉
                        continue;
                    }
                    // The raw card field value is stored as the query returns it, so its type can
                    // differ from the Long ids the new route adds.
                    realCardIdSet.add(bill.get(realCardFieldName));

                    logger.info(String.format("存在后续业务：实物卡片id【%s】，单据标识【%s】，单据id【%s】，业务日期字段名【%s】，检查的日期【%s】，过滤条件：【%s】",
                            bill.get(realCardFieldName), entityName,
                            bill.get("id"), dateFieldName, date == null ? null : DateUtil.getLongDate().format(date), Arrays.toString(filterArr)));
                }
            }
        }

        return realCardIdSet;
    }

    /**
     * 按精确日期的校验，返回存在明细记录的单据编码
     */
    private void collectBizBillNumbers(DynamicObject[] assetBookObjs, String bizBillName, String entityName, String dateFieldName,
        Date changeDate, BiFunction<Set<Object>, Map<String,Object>, List<QFilter>> cardFilterSupp) {
        // Date-based counterpart of checkPeriodBill: the false flag makes genFinalFilter compare
        // dateFieldName with the end or start date of the check date's period. Numbers from all
        // books share one set and yield one message line.
        Set<String> numberSet = new HashSet<>();

        String queryField = getQueryFields(entityName, Fa.comma(new String[]{"id", "billno"}));
        for (DynamicObject assetBook : assetBookObjs){
            List<QFilter> finalFilters = genFinalFilter(assetBook, cardFilterSupp, dateFieldName, changeDate, false);
            bizBillCheck4Date(bizBillName, entityName, numberSet, queryField, finalFilters);
        }


        if (numberSet.size() > 0) {
            this.bizBillNumberLst.add(bizBillName + "：" + Fa.join(numberSet, ","));
        }
    }

    /**
     * Same flow as bizBillCheck4Period but always shows billno; checkCardFromSplit also calls it
     * with a filter list built by hand.
     */
    private void bizBillCheck4Date(String bizBillName, String entityName, Set<String> numberSet, String queryField,
        List<QFilter> finalFilters) {
        QFilter[] filterArr = finalFilters.toArray(new QFilter[0]);
        DynamicObjectCollection bizBillObjs = QueryServiceHelper.query(entityName, queryField, filterArr);
        if (bizBillObjs != null && bizBillObjs.size() > 0) {
            for (DynamicObject bill : bizBillObjs) {
                if (billPk != null && bill.get("id").equals(billPk)) {
                    // 当前单据本身的校验去掉
                    continue;
                }

                if (realId2Number != null) {//真实卡片关账 及批量关账情况
                    long realCardId = bill.getLong(entry2RealField.get(entityName));
                    String number = realId2Number.get(realCardId);
                    if (!number2Bill2BillNos.containsKey(number)) {
                        Map<String, Set<String>> bill2BillNo = new HashMap<>();
                        Set<String> billNos = new HashSet<>(8);
                        billNos.add(bill.getString("billno"));
                        bill2BillNo.put(bizBillName, billNos);
                        number2Bill2BillNos.put(number, bill2BillNo);
                        continue;
                    }
                    Map<String, Set<String>> bill2BillNo = number2Bill2BillNos.get(number);
                    if (!bill2BillNo.containsKey(bizBillName)) {
                        Set<String> billNos = new HashSet<>(8);
                        billNos.add(bill.getString("billno"));
                        bill2BillNo.put(bizBillName, billNos);
                        continue;
                    }
                    Set<String> billNos = bill2BillNo.get(bizBillName);
                    billNos.add(bill.getString("billno"));
                    continue;
                }

                numberSet.add(bill.getString("billno"));
            }
        }
    }

    /**
     * Appends the entity's card path only when realId2Number is set, e.g. "id,billno" becomes
     * "id,billno,detail_entry.realcard" for clear bills, so the collectors can read the card of
     * each row.
     */
    private String getQueryFields(String entityName, String queryField) {
        if (realId2Number != null) {//真实卡片关账 及批量关账情况
            queryField = Fa.comma(new String[] {queryField, entry2RealField.get(entityName)});
        }
        return queryField;
    }


    /**
     * 按审核日期的校验，返回存在明细记录的单据编码
     */
    private void collectBizBillNumbersWhenun(DynamicObject[] assetBookObjs, String bizBillName, String entityName, String dateFieldName,
        Date changeDate, BiFunction<Set<Object>, Map<String,Object>, List<QFilter>> cardFilterSupp) {
        // Audit-date counterpart of collectBizBillNumbers: genFinalFilterWhenun keeps rows whose
        // dateFieldName is on or after the check date, and the numbers from all books end in one
        // message line.
        Set<String> numberSet = new HashSet<>();

        String queryField = getQueryFields(entityName, Fa.comma(new String[]{"id", "billno"}));
        for (DynamicObject assetBook : assetBookObjs){
            List<QFilter> finalFilters = genFinalFilterWhenun(assetBook, cardFilterSupp, dateFieldName, changeDate, false);
            bizBillCheck4Date(bizBillName, entityName, numberSet, queryField, finalFilters);
        }

        if (numberSet.size() > 0) {
            this.bizBillNumberLst.add(bizBillName + "：" + Fa.join(numberSet, ","));
        }
    }

    /**
     * 按精确日期的校验，返回存在明细记录的实物卡片
     */
    private Set<Object> collectBizBillRealCardIds(DynamicObject[] assetBookObjs, String entityName, String dateFieldName, String realCardFieldName,
        Date changeDate, BiFunction<Set<Object>, Map<String,Object>, List<QFilter>> cardFilterSupp) {
        // Returns the raw card field values of matching rows across all books, skipping the
        // running bill; it applies no book status condition.
        Set<Object> realCardIdSet = new HashSet<>(this.realCardPkSet.size());

        for (DynamicObject assetBook : assetBookObjs){
            List<QFilter> finalFilters = genFinalFilter(assetBook, cardFilterSupp, dateFieldName, changeDate, false);
            QFilter[] filterArr = finalFilters.toArray(new QFilter[0]);
            DynamicObjectCollection bizBillObjs =
                QueryServiceHelper.query(entityName, realCardFieldName + ", id", filterArr);
            if (bizBillObjs != null && bizBillObjs.size() > 0) {
                for (DynamicObject bill : bizBillObjs) {
                    if (billPk != null && bill.get("id").equals(billPk)) {
                        // 当前单据本身的校验去掉
                        continue;
                    }
                    realCardIdSet.add(bill.get(realCardFieldName));
                }
            }
        }

        return realCardIdSet;
    }

    /**
     * Builds the builder's parameter map from this check's state and the book's depreciation use,
     * takes the builder's conditions and appends one date condition. With isCheckDevalue the
     * period field is compared with the period id; otherwise the date field is compared with the
     * period's end date (>) or begin date (>=).
     */
    private List<QFilter> genFinalFilter(DynamicObject assetBookObj, BiFunction<Set<Object>, Map<String,Object>,
            List<QFilter>> cardFilterSupp, String dateFieldName, Date date, boolean isCheckDevalue){

        Long depreuseId = assetBookObj.getDynamicObject("depreuse").getLong("id");
        Map<String, Object> parameter = new HashMap<>(2, 1);
        parameter.put(BUSYTYPE, busyType);
        parameter.put(DEPREUSEID, depreuseId);
        parameter.put("futureChangeSystemParameter", futureChangeSystemParameter);
        parameter.put("fuChgBillParamV", fuChgBillParamV);
        parameter.put("supportFuChgOrg", supportFuChgOrg);
        List<QFilter> cardFilter = cardFilterSupp.apply(this.realCardPkSet, parameter);

        if (date != null){
            DynamicObject periodType = assetBookObj.getDynamicObject("periodtype");
            DynamicObject bizPeriod = PeriodUtil.getPeriodByDate(date, "id,enddate,begindate", periodType.getLong("id"));
            // Throws KDBizException when no period is found for the check date in the book's
            // period type, which stops the whole check.
            if (bizPeriod == null) {
                String msg =
                    String.format(ResManager.loadKDString("记账日期不在账簿当前期间范围内，不允许操作", "FutureBizChecker_10", "fi-fa-business", new Object[0]));
                throw new KDBizException(msg);
            }
            QFilter dateFilter;
            if(isCheckDevalue) {
                //按期间字段比较期间id
                if (compDate4EndDate) {
                    dateFilter = new QFilter(dateFieldName, ">", bizPeriod.get("id"));
                } else {
                    dateFilter = new QFilter(dateFieldName, ">=", bizPeriod.get("id"));
                }
            }else {
                if (compDate4EndDate) {
                    dateFilter = new QFilter(dateFieldName, ">", bizPeriod.get("enddate"));
                } else {
                    dateFilter = new QFilter(dateFieldName, ">=", bizPeriod.get("begindate"));
                }
            }
            cardFilter.add(dateFilter);
        }

        return cardFilter;
    }

    /**
     * The unaudit builders get the check date, the end of the book's current period and the book's
     * change-date period; the only date condition added is dateFieldName >= check date, with no
     * lookup of the check date's period.
     */
    private List<QFilter> genFinalFilterWhenun(DynamicObject assetBookObj, BiFunction<Set<Object>, Map<String,Object>,
            List<QFilter>> cardFilterSupp, String dateFieldName, Date date, boolean isCheckDevalue){

        Long depreuseId = assetBookObj.getDynamicObject("depreuse").getLong("id");

        Long curPeriodId = assetBookObj.getDynamicObject("curperiod").getLong("id");
        DynamicObject bizPeriod = PeriodUtil.getBdPeriod(curPeriodId);

        Map<String, Object> parameter = new HashMap<>(2, 1);
        parameter.put(BUSYTYPE, busyType);
        parameter.put(DEPREUSEID, depreuseId);
        parameter.put(DATEISNULL, date);
        parameter.put("curPeriodEnddate", bizPeriod.getDate("enddate"));
        // Null for every book when setChangeBillChangeDate was not called, since the map is only
        // filled when the change date is set.
        parameter.put("changDatePeriod", bookID2ChangDatePeriodMap.get(assetBookObj.getLong("id")));
        List<QFilter> cardFilter = cardFilterSupp.apply(this.realCardPkSet, parameter);

        if (date != null){
            QFilter dateFilter = new QFilter(dateFieldName, ">=", date);

            cardFilter.add(dateFilter);
        }

        return cardFilter;
    }
    /**
     * Restricts restart bills only by card, so every book runs the same query and the shared
     * result set removes repeats.
     */
    private static List<QFilter> cardFilterForFaRestartRealBill(Set<Object> realCardPkSet, Map<String,Object> parameter) {
        List<QFilter> filters = new ArrayList<>();
        String realCardField = Fa.dot(new String[] {"restartentity", "realcard"});
        filters.add(new QFilter(realCardField, "in", realCardPkSet));

        return filters;
    }
    /**
     * Restricts dispatch bills only by card; every book repeats the same query.
     */
    private static List<QFilter> cardFilterForDispatch(Set<Object> realCardPkSet, Map<String,Object> parameter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("dispatchentry.realcard", "in", realCardPkSet));

        return filters;
    }

    /**
     * Restricts by card and by entry depreciation use equal to the book's use, so each book finds
     * only its own clear rows.
     */
    private static List<QFilter> cardFilterForClear(Set<Object> realCardPkSet, Map<String,Object> parameter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("detail_entry.realcard", "in", realCardPkSet));
        Long depreuerId = (Long)parameter.get("depreUseId");
        filters.add(new QFilter("detail_entry.depreuse", "=", depreuerId));

        return filters;
    }

    /**
     * Restricts clear-apply bills only by card; every book repeats the same query.
     */
    private static List<QFilter> cardFilterForClearApply(Set<Object> realCardPkSet, Map<String,Object> parameter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("clrapplybill_entry.realcard", "in", realCardPkSet));
        return filters;
    }

    /**
     * Keeps change bills of the cards and, in two cases, only those with financial change types:
     * system parameter ONE with a FIN_CHG check, bill parameter THREE and an organization row; or
     * system parameter THREE with a FIN_CHG check. In all other cases every change type counts.
     */
    private static List<QFilter> cardFilterForChange(Set<Object> realCardPkSet, Map<String,Object> parameter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("fieldentry.realcard1", "in", realCardPkSet));
        BusyTypeDetailEnum busyType = (BusyTypeDetailEnum)parameter.get(BUSYTYPE);
        String futureChangeSystemParameter = (String)parameter.get("futureChangeSystemParameter");
        String fuChgBillParamV = (String)parameter.get("fuChgBillParamV");
        Boolean supportFuChgOrg = (Boolean)parameter.get("supportFuChgOrg");

        if (futureChangeSystemParameter.equals(FutureChangeTypeEnum.ONE.getValue())) {
            //财务卡片
            //启用后续财务变更，控制一个期间后的财务变更、实物变更
            boolean can = busyType.name().equals(BusyTypeDetailEnum.FIN_CHG.name())
                && fuChgBillParamV.equals(FutureChangeTypeEnum.THREE.getValue()) && supportFuChgOrg;
            if (can) {
                //只校验财务变更类型、实物与财务变更类型
                filters.add(new QFilter("chtypedetail", "in", chtypeDetailFinList));
            }
        } else if (busyType.name().equals(BusyTypeDetailEnum.FIN_CHG.name())
            && futureChangeSystemParameter.equals(FutureChangeTypeEnum.THREE.getValue())) {
            //不校验实物变更
            filters.add(new QFilter("chtypedetail", "in", chtypeDetailFinList));
        }
        return filters;
    }

    /**
     * For FIN_CHG with a date, keeps real changes dated up to the current period's end or
     * financial changes of any date; for REAL_CHG with a date, keeps changes dated on or after the
     * start of the change date's period, which has to be in the map.
     */
    private static List<QFilter> cardFilterForChange4Unaudit(Set<Object> realCardPkSet, Map<String,Object> parameter){
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("fieldentry.realcard1", "in", realCardPkSet));
        BusyTypeDetailEnum busyType = (BusyTypeDetailEnum)parameter.get(BUSYTYPE);
        Date date= (Date)parameter.get(DATEISNULL);
        Date curPeriodEnddate= (Date)parameter.get("curPeriodEnddate");
        DynamicObject changDatePeriod= (DynamicObject)parameter.get("changDatePeriod");

        if (date != null && busyType.name().equals(BusyTypeDetailEnum.FIN_CHG.name())){
            //当前期间结束前的实物类别变更单和任意期间的财务类别变更单
            QFilter filter1 = new QFilter("chtypedetail", "=", BusyTypeDetailEnum.REAL_CHG.getValue())
                    .and(new QFilter("changedate", "<=", curPeriodEnddate));
            // filter2 combines both parts with or, so a bill passes with either a real change
            // inside the current period or a financial change type.
            QFilter filter2 = filter1.or(new QFilter("chtypedetail", "in", chtypeDetailFinList));
            filters.add(filter2);
        }
        if (date != null && busyType.name().equals(BusyTypeDetailEnum.REAL_CHG.name())){
            filters.add(new QFilter("changedate", ">=", changDatePeriod.getDate("beginDate")));
        }

        return filters;
    }


    /**
     * Restricts devalue bills by card and by the book's depreciation use.
     */
    private static List<QFilter> cardFilterForDeValue(Set<Object> realCardIdSet, Map<String,Object> parameter) {
        List<QFilter> filters = new ArrayList<>();

        filters.add(new QFilter("changebillentry.realcard", "in", realCardIdSet));
        Long depreuerId = (Long)parameter.get("depreUseId");
        filters.add(new QFilter("depreuse", "=", depreuerId));
        return filters;
    }

    /**
     * Like cardFilterForDeValue, plus devalueperiod >= the change date's period id for REAL_CHG
     * checks with a date.
     */
    private static List<QFilter> cardFilterForDeValue4Unaudit(Set<Object> realCardIdSet, Map<String,Object> parameter) {
        List<QFilter> filters = new ArrayList<>();

        filters.add(new QFilter("changebillentry.realcard", "in", realCardIdSet));
        Long depreuerId = (Long)parameter.get(DEPREUSEID);
        filters.add(new QFilter("depreuse", "=", depreuerId));

        BusyTypeDetailEnum busyType = (BusyTypeDetailEnum)parameter.get(BUSYTYPE);
        Date date= (Date)parameter.get(DATEISNULL);
        DynamicObject changDatePeriod= (DynamicObject)parameter.get("changDatePeriod");
        if (date != null && busyType.name().equals(BusyTypeDetailEnum.REAL_CHG.name())) {
            filters.add(new QFilter("devalueperiod",
                ">=", changDatePeriod.getLong("id")));
        }
        return filters;
    }

    /**
     * Restricts workload rows by card and by the book's depreciation use.
     */
    private static List<QFilter> cardFilterForWorkload(Set<Object> realCardIdSet, Map<String,Object> parameter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("realcard", "in", realCardIdSet));
        Long depreuerId = (Long)parameter.get("depreUseId");
        filters.add(new QFilter("depreuse", "=", depreuerId));
        return filters;
    }

    /**
     * Like cardFilterForWorkload, plus period >= the change date's period id for REAL_CHG checks
     * with a date.
     */
    private static List<QFilter> cardFilterForWorkload4Unaudit(Set<Object> realCardIdSet, Map<String,Object> parameter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("realcard", "in", realCardIdSet));
        Long depreuerId = (Long)parameter.get(DEPREUSEID);
        filters.add(new QFilter("depreuse", "=", depreuerId));
        BusyTypeDetailEnum busyType = (BusyTypeDetailEnum)parameter.get(BUSYTYPE);
        Date date= (Date)parameter.get(DATEISNULL);
        DynamicObject changDatePeriod= (DynamicObject)parameter.get("changDatePeriod");
        if (date != null && busyType.name().equals(BusyTypeDetailEnum.REAL_CHG.name())) {
            filters.add(new QFilter("period", ">=", changDatePeriod.getLong("id")));
        }
        return filters;
    }

    /**
     * Restricts depreciation-adjust bills by entry card and by the book's depreciation use.
     */
    private static List<QFilter> cardFilterForDepreAdjust(Set<Object> realCardIdSet, Map<String,Object> parameter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("entryentity.realcard", "in", realCardIdSet));
        Long depreuerId = (Long)parameter.get("depreUseId");
        filters.add(new QFilter("depreuse", "=", depreuerId));
        return filters;
    }

    /**
     * Like cardFilterForDepreAdjust, plus period >= the change date's period id for REAL_CHG
     * checks with a date.
     */
    private static List<QFilter> cardFilterForDepreAdjust4Unaudit(Set<Object> realCardIdSet, Map<String,Object> parameter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("entryentity.realcard", "in", realCardIdSet));
        Long depreuerId = (Long)parameter.get(DEPREUSEID);
        filters.add(new QFilter("depreuse", "=", depreuerId));
        BusyTypeDetailEnum busyType = (BusyTypeDetailEnum)parameter.get(BUSYTYPE);
        Date date= (Date)parameter.get(DATEISNULL);
        DynamicObject changDatePeriod= (DynamicObject)parameter.get("changDatePeriod");
        if (date != null && busyType.name().equals(BusyTypeDetailEnum.REAL_CHG.name())) {
            filters.add(new QFilter("period", ">=", changDatePeriod.getLong("id")));
        }
        return filters;
    }

    /**
     * Restricts recalculate bills by entry card and by the book's depreciation use.
     */
    private static List<QFilter> cardFilterRecalculate(Set<Object> realCardIdSet, Map<String,Object> parameter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("recalculateentry.realcard", "in", realCardIdSet));
        Long depreuerId = (Long)parameter.get("depreUseId");
        filters.add(new QFilter("depreuse", "=", depreuerId));
        return filters;
    }

    /**
     * Matches split bills on the after-split card, so a card is reported when a split bill
     * produced it.
     */
    private static List<QFilter> cardFilterForAssetSplit(Set<Object> realCardIdSet, Map<String,Object> parameter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("assetsplitentry.subassetsplitentry.aft_realcard", "in", realCardIdSet));

        return filters;
    }
    /**
     * 拆分出来的卡片，若不是最新的卡片，需要校验其后续的拆分单
     */
    private void checkCardFromSplit(DynamicObject bizPeriod) {
        // 只检查来源标记为拆分的卡片
        DynamicObjectCollection fromSplitCards = QueryServiceHelper.query("fa_card_real", "id",
            new QFilter[] {new QFilter("id", "in", this.realCardPkSet),
                new QFilter("sourceflag", "=", SourceFlagEnum.SPLIT.name())});

        // Only cards whose sourceflag is SPLIT are looked at. Split bills listing them as
        // after-split card past the check period are reported under the split-bill label through
        // bizBillCheck4Date, so the running-bill skip and per-card grouping apply; with bizPeriod
        // null the split date is not restricted.
        if (!fromSplitCards.isEmpty()) {
            Set<Long> fromSplitRealIds = fromSplitCards.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());

            List<QFilter> filters = new ArrayList<>(2);
            if (bizPeriod != null) {
                if (compDate4EndDate) {
                    filters.add(new QFilter("splitdate", ">", bizPeriod.get("enddate")));
                } else {
                    filters.add(new QFilter("splitdate", ">=", bizPeriod.get("begindate")));
                }
            }
            filters.add(new QFilter("assetsplitentry.subassetsplitentry.aft_realcard", "in", fromSplitRealIds));

            // The card path is added only when realId2Number is set, which bizBillCheck4Date needs
            // for its per-card grouping.
            String queryField =
                getQueryFields("fa_assetsplitbill", Fa.comma(new String[] {"id", "billno"}));

            Set<String> numberSet = new HashSet<>();
            String bizBillName = ResManager.loadKDString("资产拆分单", "FutureBizChecker_7", "fi-fa-business", new Object[0]);
            bizBillCheck4Date(bizBillName, "fa_assetsplitbill", numberSet, queryField, filters);

            if (numberSet.size() > 0) {
                this.bizBillNumberLst.add(bizBillName + "：" + Fa.join(numberSet, ","));
            }
        }
    }

    /**
     * 拆分出来的卡片，若不是最新的卡片，需要校验其后续的拆分单
     */
    private Set<Object> collectBizBillCardFromSplit(DynamicObject bizPeriod) {
        // 只检查来源标记为拆分的卡片
        DynamicObjectCollection fromSplitCards = QueryServiceHelper.query("fa_card_real", "id",
            new QFilter[] {new QFilter("id", "in", this.realCardPkSet),
                new QFilter("sourceflag", "=", SourceFlagEnum.SPLIT.name())});

        // Same selection as checkCardFromSplit but returns card ids. When no split card or no bill
        // is found it returns Collections.emptySet, which is immutable, so callers may only read
        // it; if every row belongs to the running bill an empty HashSet comes back.
        if (!fromSplitCards.isEmpty()) {
            Set<Long> fromSplitRealIds = fromSplitCards.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());

            List<QFilter> filters = new ArrayList<>(2);

            if (bizPeriod != null) {
                if (compDate4EndDate) {
                    filters.add(new QFilter("splitdate", ">", bizPeriod.get("enddate")));
                } else {
                    filters.add(new QFilter("splitdate", ">=", bizPeriod.get("begindate")));
                }
            }

            String cardField = "assetsplitentry.subassetsplitentry.aft_realcard";
            filters.add(new QFilter(cardField, "in", fromSplitRealIds));

            DynamicObjectCollection bizBillObjs =
                QueryServiceHelper.query("fa_assetsplitbill", cardField + ", id", filters.toArray(new QFilter[0]));

            if (bizBillObjs != null && bizBillObjs.size() > 0) {
                Set<Object> realCardIdSet = new HashSet<>(bizBillObjs.size());
                for (DynamicObject bill : bizBillObjs) {
                    if (billPk != null && bill.get("id").equals(billPk)) {
                        // 当前单据本身的校验去掉
                        continue;
                    }
                    realCardIdSet.add(bill.get(cardField));
                }
                return realCardIdSet;
            }
        }
        return Collections.emptySet();
    }

    private static List<QFilter> cardFilterForMerge(Set<Object> realCardIdSet, Map<String,Object> parameter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(Fa.dot(new String[]{"inentryentity", "inrealcardmasterid"}), "in", realCardIdSet));

        return filters;
    }

    /**
     * Older public builders taking the use id directly: dispatch, change, split and merge add no
     * condition for it, while clear, devalue, workload, depreciation-adjust and recalculate add it
     * as a depreuse condition.
     */
    @Deprecated
    public static List<QFilter> cardFilterForDispatch(Set<Object> realCardPkSet, long depreuerId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("dispatchentry.realcard", "in", realCardPkSet));
        return filters;
    }

    /**
     * Clear bills: card in the detail entry and entry depreuse equal to the given id.
     */
    @Deprecated
    public static List<QFilter> cardFilterForClear(Set<Object> realCardPkSet, long depreuerId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("detail_entry.realcard", "in", realCardPkSet));
        filters.add(new QFilter("detail_entry.depreuse", "=", depreuerId));

        return filters;
    }

    @Deprecated
    public static List<QFilter> cardFilterForChange(Set<Object> realCardPkSet, long depreuerId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("fieldentry.realcard1", "in", realCardPkSet));
        return filters;
    }

    /**
     * Devalue bills: card in the change-bill entry and header depreuse equal to the given id.
     */
    @Deprecated
    public static List<QFilter> cardFilterForDeValue(Set<Object> realCardIdSet, long depreuerId) {
        List<QFilter> filters = new ArrayList<>();

        filters.add(new QFilter("changebillentry.realcard", "in", realCardIdSet));
        filters.add(new QFilter("depreuse", "=", depreuerId));
        return filters;
    }


    @Deprecated
    public static List<QFilter> cardFilterForWorkload(Set<Object> realCardIdSet, long depreuerId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("realcard", "in", realCardIdSet));
        filters.add(new QFilter("depreuse", "=", depreuerId));
        return filters;
    }


    @Deprecated
    public static List<QFilter> cardFilterForDepreAdjust(Set<Object> realCardIdSet, long depreuerId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("entryentity.realcard", "in", realCardIdSet));
        filters.add(new QFilter("depreuse", "=", depreuerId));
        return filters;
    }

    @Deprecated
    public static List<QFilter> cardFilterRecalculate(Set<Object> realCardIdSet, long depreuerId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("recalculateentry.realcard", "in", realCardIdSet));
        filters.add(new QFilter("depreuse", "=", depreuerId));
        return filters;
    }

    @Deprecated
    public static List<QFilter> cardFilterForAssetSplit(Set<Object> realCardIdSet, long depreuerId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(
            new QFilter(Fa.dot(new String[]{"assetsplitentry", "subassetsplitentry", "aft_realcard"}), "in", realCardIdSet));

        return filters;
    }

    @Deprecated
    public static List<QFilter> cardFilterForMerge(Set<Object> realCardIdSet, long depreuerId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(Fa.dot(new String[]{"inentryentity", "inrealcardmasterid"}), "in", realCardIdSet));

        return filters;
    }

    /**
     * 修复财务卡片
     */
    private void repairFinRealCardMasterId(){
        // With an empty or null card set nothing is queried. If any fin card of these cards has
        // realcardmasterid 0, the CARD_FIN upgrade service runs; it is built with the bill type
        // only, not with the card ids.
        if (CollectionUtils.isEmpty(realCardPkSet)) {
            return;
        }
        boolean exist = QueryServiceHelper.exists("fa_card_fin",
            new QFilter[] {new QFilter("realcard", "in", realCardPkSet)
                ,new QFilter("realcardmasterid", "=", Integer.valueOf(0))});
        if (exist) {
            logger.info("repairFinRealCardMasterId: 本次校验发现存在frealcardmasterid=0的财务卡片，执行升级程序进行修复处理。");
            FaBillUpdateCardMasterIdUpgradeService service = new FaBillUpdateCardMasterIdUpgradeServiceImpl(FaUpgradeMasterIdBillTypeEnum.CARD_FIN);
            service.executeUpgradeService();
        }
    }

}
