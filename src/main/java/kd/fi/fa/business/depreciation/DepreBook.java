/*
 * Computes depreciation for the financial cards of one asset book in a chosen period, and can
 * write the results back. The first two constructors load the supporting data from the book: asset
 * policies, the period group, dispatch-in source dates, audited workloads and a map from method id
 * to method type. The third constructor leaves that loading to initCurPeriod. depreFinCards is the
 * main path: it loads cards, clones rows from earlier periods as history, wraps each card in
 * DayDepreCard or DepreCard and runs depre. When asked, it then saves the history rows,
 * batch-updates T_FA_CARD_FIN and locks real cards around the run. The other public methods reuse
 * the same card building for dry runs, net amounts and clear-value restarts, and the cards read
 * the shared state back through this object's getters.
 */
package kd.fi.fa.business.depreciation;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.DepreTimeEnum;
import kd.fi.fa.business.FaCopyFinCardDao.FaCopyFinCardService;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaCardBusCtrDetailPo;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaAssetCardFinEntryOriginalFinUtils;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.common.util.Tuple;

/**
 * Holds the book-level state for one depreciation run and hands itself to every card it builds, so
 * the cards can read period, policy, workload and logger data.
 */
public class DepreBook {

  /**
   * Used only in depreFinCards, to log a failure while releasing card locks.
   */
  private static final Log logger = LogFactory.getLog(DepreBook.class);


  /**
   * The book's org, read from its "org" field; its id goes into queries and lock parameters, and
   * its name goes into the operation log.
   */
  private final DynamicObject org;


  private final DynamicObject book;


  /**
   * The book's depreciation use; its id limits the workload, fin card and year-to-date queries.
   */
  private final DynamicObject depreUse;


  /**
   * Asset policies loaded by book id in init; matched against a category longnumber when
   * clear-value cards are built.
   */
  private List<Tuple<String, DynamicObject>> assetPolicyCache;


  /**
   * The period being depreciated. The third constructor leaves it null until initCurPeriod is
   * called.
   */
  private DynamicObject curPeriod;


  private final DynamicObject enablePeriod;


  /**
   * Built in init from the book's periodtype_id; supplies the year period count and the
   * date-to-period lookups.
   */
  private PeriodGroup periodGroup;


  private BigDecimal yearPeriodCount;


  private FaBizInfoPool bizInfoPool;


  /**
   * Amount precision of the book's base currency.
   */
  public final int precision;


  /**
   * Precision for intermediate arithmetic, three digits finer than the amount precision; for
   * example, an amount precision of 2 gives 5.
   */
  public final int calcPrecision;


  /**
   * Cache keyed by key and group; the given function builds the value on the first request. Entity
   * types and asset categories are stored here.
   */
  public final ObjectPool<Object> objPool = new ObjectPool<>();


  /**
   * Replaced by DepreLogger4Analyze when setAnalyzeMode is called.
   */
  private DepreLogger depreLogger = new DepreLogger();


  private boolean analyzeMode;


  /**
   * The upper date bound for dispatch-in bills and the curPeriodEndDate lock parameter. The first
   * constructor and initCurPeriod normalise it with Fa.getDFDate; the predict constructor uses the
   * raw end date.
   */
  private Date depreEndDate;


  /**
   * Set to the construction time by the first and third constructors; the predict constructor
   * leaves it null unless setBeginDate is called.
   */
  private Date beginDate;


  /**
   * Maps a source real card id to the finaccountdate of its fin row. readDispatchIn fills it, and
   * getSrcFinAccountDate reads it.
   */
  private final Map<Object, Date> dispatchOutFinDateCache = new HashMap<>();


  /**
   * Caller-supplied fin cards keyed by fin card id. getDepreCardList uses these in place of a
   * database load.
   */
  private Map<Long, DynamicObject> predictPrefinCardMap = new HashMap<>();


  /**
   * Maps a workload key, built by FaDepreUtil.getWorkLoadKey, to the workload amount. If two bills
   * produce the same key, the later one overwrites the earlier.
   */
  private Map<String, BigDecimal> cardtoworkloadMap = new HashMap<>();


  private static final String selectwkProperties = "org,depreuse,realcard,period,workload";


  /**
   * Written only by print.
   */
  private static final Log fileLogger = LogFactory.getLog(DepreBook.class);


  /**
   * Real card ids supplied by the caller. If one of these cards ends up not needing depreciation,
   * its history row is still saved and its fin row is zeroed by updateDB4NoEnterWk.
   */
  private Set<Long> noEnterWkRealSet = new HashSet<>(8);


  /**
   * Read by getDepreCardList4ClearRestart; depreFinCards uses its own parameter of the same name.
   */
  private boolean clearPreDepre = false;


  /**
   * Maps a real card master id to a date. The date is passed to setClearPreBizDate only for cards
   * whose method type is "51".
   */
  private Map<Long, Date> realMasterId2ClearBizdate = new HashMap<>(1);


  private boolean clearValueDepre = false;


  private Long clearValuePeriodId = 0L;


  /**
   * The statuses passed to batchLockCard2Book; the static block puts READY in it and nothing else.
   */
  private static final List<BizStatusEnum> startDepreBizStatusList = new ArrayList<>(2);

  static {
    startDepreBizStatusList.add(BizStatusEnum.READY);
  }

  /**
   * Ids of this year's periods up to the current one. init loads them only when the period number
   * is not 1, otherwise the list stays empty.
   */
  private List<Object> lessQualsCurPeriodidsInThisYear = new ArrayList<>(1);


  /**
   * The book's start period id; set only when the period number is not 1, otherwise it stays 0.
   */
  private Long startPeriodId = 0L;


  /**
   * Copied from the global bill parameter in init and exposed to the cards through a getter.
   */
  private boolean hasValueDepreIsNetamountLargePreresidualval = false;


  /**
   * Every fa_depremethod id mapped to its type; getDepreCardList uses it to choose the card class.
   */
  private Map<Long, String> depreMethodId2TypeMap = new HashMap<>(10);


  /**
   * Copied onto every card built by getDepreCardList.
   */
  private boolean ignoreUseStatus;

  /**
   * Depreciates the book's own current period. depreEndDate is set before init because
   * readDispatchIn uses it as the upper bound of its date filter. The workload map is built after
   * init because it needs periodGroup.
   */
  public DepreBook(DynamicObject book) {
    DynamicObject currentPeriod = book.getDynamicObject("curperiod");
    this.book = book;
    this.org = book.getDynamicObject("org");
    this.depreUse = book.getDynamicObject("depreUse");
    this.enablePeriod = book.getDynamicObject("startperiod");
    this.precision = this.book.getInt("basecurrency.amtprecision");
    this.calcPrecision = precision + 3;
    this.depreEndDate = Fa.getDFDate(currentPeriod.getDate("enddate"));
    this.beginDate = new Date();
    init(currentPeriod);
    initWorkLoadBaseData();
    initDepreMethod();

  }

  /**
   * Prediction variant. It uses the given period instead of the book's curperiod, and sets
   * predictPrefinCardMap first so that later loads prefer those cards.
   */
  public DepreBook(DynamicObject book, DynamicObject predictPeroid, Map<Long, DynamicObject> predictPrefinCardMap) {
    DynamicObject currentPeriod = predictPeroid;
    this.predictPrefinCardMap = predictPrefinCardMap;
    this.book = book;
    this.org = book.getDynamicObject("org");
    this.depreUse = book.getDynamicObject("depreUse");
    this.enablePeriod = book.getDynamicObject("startperiod");
    this.precision = this.book.getInt("basecurrency.amtprecision");
    this.calcPrecision = precision + 3;
    this.depreEndDate = currentPeriod.getDate("enddate");
    init(currentPeriod);
    initWorkLoadBaseData();
    initDepreMethod();
  }

  /**
   * Clear-value variant. It skips init and the workload load, so curPeriod, periodGroup,
   * bizInfoPool and depreEndDate stay null until initCurPeriod runs. The workload map stays empty
   * unless setCardtoworkloadMap is called.
   */
  public DepreBook(DynamicObject book, boolean clearValueDepre, Long clearValuePeriodId) {
    this.book = book;
    this.org = book.getDynamicObject("org");
    this.depreUse = book.getDynamicObject("depreUse");
    this.enablePeriod = book.getDynamicObject("startperiod");
    this.precision = this.book.getInt("basecurrency.amtprecision");
    this.calcPrecision = precision + 3;
    this.beginDate = new Date();
    this.clearValueDepre = clearValueDepre;
    this.clearValuePeriodId = clearValuePeriodId;
    initDepreMethod();
  }

  /**
   * Rebuilds the state that depends on the period. curPeriod must be assigned before
   * readDispatchIn, which reads its begindate. bizInfoPool is created after periodGroup.
   */
  private void init(DynamicObject currentPeriod) {
    assetPolicyCache = AssetPolicyUtil.getAssetPolicyInfoByBookId(book.get("id"));
    this.curPeriod = currentPeriod;
    this.periodGroup = new PeriodGroup(book.get("periodtype_id"));
    this.yearPeriodCount = this.periodGroup.getYearPeriodCount();
    this.bizInfoPool = new FaBizInfoPool(this);
    readDispatchIn();
    // In period 1 the year-to-date list and startPeriodId keep their defaults, and depreFinCards
    // skips the year-to-date update in that period.
    if (curPeriod.getInt("periodnumber") != 1) {

      this.startPeriodId = book.getLong("startperiod.id");
      this.lessQualsCurPeriodidsInThisYear = FaPeriodUtils.getLessEqualsCuPeriods(currentPeriod);
    }

    // Reads the bill parameter with a null context for all three arguments; the field is only ever
    // switched on here.
    boolean enableFlag = FaBillParamUtils.getBooleanValue(null, null, null,
        "HAS_VALUE_DEPRE_IS_NETAMOUNT_LARGE_PRERESIDUALVAL");
    if (enableFlag) {
      this.hasValueDepreIsNetamountLargePreresidualval = true;
    }

  }

  /**
   * Fills cardtoworkloadMap from audited (billstatus C) workload bills. If FaDepreUtil reports a
   * minimum adjust date for traced department changes, cards in its set get every workload from
   * that date's period onward and all other cards get only the current period. Otherwise every
   * card gets only the current period.
   */
  private void initWorkLoadBaseData() {
    Map<String, Object> changeDeptInfo = FaDepreUtil.getTraceChangeDeptInfo(book);
    Date minAdjustDate = (Date) changeDeptInfo.get("minAjustDate");
    Set<Long> realCardIdList = (Set<Long>) changeDeptInfo.get("realCardIdSet");

    if (minAdjustDate != null) {

      // A null period for the adjust date stops the whole construction with an exception.
      DynamicObject minPeriod = periodGroup.getPeriod(minAdjustDate, null);
      if (minPeriod == null) {
        throw new KDBizException(String
            .format(ResManager.loadKDString("日期“%s”获取会计期间为空。", "DepreBook_0", "fi-fa-business"),
                minAdjustDate));
      }

      // For the traced cards, loads bills from the period of the adjust date onward, so workloads
      // from earlier periods are available too.
      QFilter[] filters = {new QFilter("period", ">=", minPeriod.get("id")),
          new QFilter("org", "=", org.get("id")), new QFilter("depreuse", "=", depreUse.get("id")),
          new QFilter("billstatus", "=", BillStatus.C.name()),
          new QFilter("realcard", "in", realCardIdList)};

      DynamicObject[] workloadHasHis =
          BusinessDataServiceHelper.load("fa_workload", selectwkProperties, filters);
      for (DynamicObject workload : workloadHasHis) {
        String key = FaDepreUtil.getWorkLoadKey(workload);
        cardtoworkloadMap.put(key, workload.getBigDecimal("workload"));
      }

      // Loads current-period bills only for the cards outside the traced set, so the same bill is
      // not loaded twice.
      filters = new QFilter[]{new QFilter("period", "=", book.getLong("curperiod.id")),
          new QFilter("org", "=", org.get("id")), new QFilter("depreuse", "=", depreUse.get("id")),
          new QFilter("billstatus", "=", BillStatus.C.name()),
          new QFilter("realcard", "not in", realCardIdList)};

      DynamicObject[] workloadCurr =
          BusinessDataServiceHelper.load("fa_workload", selectwkProperties, filters);
      for (DynamicObject workload : workloadCurr) {
        String key = FaDepreUtil.getWorkLoadKey(workload);
        cardtoworkloadMap.put(key, workload.getBigDecimal("workload"));
      }
    } else {
      QFilter[] filters =
          {new QFilter("period", "=", book.getLong("curperiod.id")),
              new QFilter("org", "=", org.get("id")),
              new QFilter("depreuse", "=", depreUse.get("id")),
              new QFilter("billstatus", "=", BillStatus.C.name())};

      DynamicObject[] workloadCurr =
          BusinessDataServiceHelper.load("fa_workload", selectwkProperties, filters);
      for (DynamicObject workload : workloadCurr) {
        String key = FaDepreUtil.getWorkLoadKey(workload);
        cardtoworkloadMap.put(key, workload.getBigDecimal("workload"));
      }
    }

  }

  private void initDepreMethod() {
    // Passes a null filter, so every depreciation method is loaded.
    DynamicObjectCollection depreMethods =
        QueryServiceHelper.query("fa_depremethod", "id,type", null);
    for (DynamicObject depreMethod : depreMethods) {
      depreMethodId2TypeMap.put(depreMethod.getLong("id"), depreMethod.getString("type"));
    }
  }

  /**
   * Finds dispatch-in bills into this org with status D and a dispatch date inside the current
   * period, and collects the real cards on their entries. For those cards it then caches the
   * finaccountdate of the fin row whose endperiod equals 99999999999L.
   */
  private void readDispatchIn() {
    String selectFields = Fa.dot("dispatchentry", "realcard");
    QFilter[] filters = {
        new QFilter("inorg", "=", org.get("id")),
        new QFilter("dispatchdate", ">=", curPeriod.getDate("begindate")),
        new QFilter("dispatchdate", "<=", depreEndDate), new QFilter("billstatus", "=", "D")};
    DynamicObjectCollection dispatchBills =
        QueryServiceHelper.query("fa_dispatch_in", selectFields, filters);
    // Collecting into a set removes duplicates when the same card appears on several bills.
    Set<Object> srcRealIds = dispatchBills.stream()
        .map(v -> v.get(Fa.dot(new String[]{"dispatchentry", "realcard"})))
        .collect(Collectors.toSet());
    selectFields =
        Fa.comma("realcard", "finaccountdate");
    filters = new QFilter[]{
        new QFilter("endperiod", "=", 99999999999L),
        new QFilter("realcard", "in", srcRealIds)};
    DynamicObjectCollection srcFincards =
        QueryServiceHelper.query("fa_card_fin", selectFields, filters);
    for (DynamicObject srcFinCard : srcFincards) {
      dispatchOutFinDateCache.put(srcFinCard.get("realcard"), srcFinCard.getDate("finaccountdate"));
    }
  }

  /**
   * Runs a dry depreciation, with no database writes and no locks, and returns the ids of the fin
   * cards that still report isNeedDepre.
   */
  public Set isNeedRedepre(Set<Long> finCardIdSet) {

    List<DepreAlgoInter> cardBoxes = depreFinCards(finCardIdSet, false, false, false);

    return cardBoxes.stream().filter(v -> v.isNeedDepre()).map(v -> v.getFinCard().get("id"))
        .collect(Collectors.toSet());
  }

  /**
   * Takes master id to period id pairs and returns each master's netamount computed with decval
   * ignored; nothing is written. For example, {m1→p1, m2→p2} builds the filter (masterid m1 and
   * bizperiod p1) or (masterid m2 and bizperiod p2).
   */
  public Map<Object, BigDecimal> calcNetAmountWithoutDecval(Map<Object, Object> cardMap) {
    Set<Entry<Object, Object>> entrySet = cardMap.entrySet();
    QFilter cardFilter = null;
    for (Entry<Object, Object> entry : entrySet) {
      Object realCardMasterId = entry.getKey();
      Object periodId = entry.getValue();
      if (cardFilter == null) {
        cardFilter =
            new QFilter("realcard.masterid", "=", realCardMasterId).and("bizperiod.id", "=",
                periodId);
        continue;
      }
      cardFilter = cardFilter.or(new QFilter("realcard.masterid", "=", realCardMasterId)
          .and("bizperiod.id", "=", periodId));
    }
    DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "id",
        new QFilter[]{new QFilter("depreuse", "=", depreUse.getPkValue()), cardFilter});

    Set<Long> finCardIdSet = finCards.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
    // The short overload throws away its history map and skips restart tracking, so the clones it
    // builds are never saved.
    List<DepreAlgoInter> depreCardLst = getDepreCardList(finCardIdSet);
    Map<Long, Date> realIdToDisptDateMap = updateRealCarIdToDisptDateMap(depreCardLst);
    Map<Object, BigDecimal> result = new HashMap<>(depreCardLst.size());
    for (DepreAlgoInter depreCard : depreCardLst) {

      // Must be set before depre() runs so that the card computes netamount without decval.
      depreCard.setIgnoreDecVal(true);

      DynamicObject finCard = depreCard.getFinCard();
      DynamicObject realCard = finCard.getDynamicObject("realcard");

      Date dispatchDate = realIdToDisptDateMap.get(realCard.getLong("id"));
      if (dispatchDate != null) {
        depreCard.setDispatchDate(dispatchDate);
      }

      depreCard.depre();

      Object masterid = depreCard.getRealCard().get("masterid");
      result.put(masterid, depreCard.getFinCard().getBigDecimal("netamount"));
    }
    return result;
  }

  /**
   * Dry run. Each row is: fin id, predicted depreciation, accumdepre, networth, decval, netamount,
   * in that order.
   */
  public List<Object[]> predictAccumDepre(Set<Long> finCardIdSet) {
    List<DepreAlgoInter> cardBoxes = depreFinCards(finCardIdSet, false, false, false);

    return cardBoxes.stream()
        .map(v -> new Object[]{v.getFinCard().get("id"), v.getPredictDepre(),
            v.getFinCard().get("accumdepre"), v.getFinCard().get("networth"),
            v.getFinCard().get("decval"), v.getFinCard().get("netamount")})
        .collect(Collectors.toList());
  }

  /**
   * Wraps depreFinCards in an operation log. The op type is IMMEDIATELY when writing and PREDICTED
   * otherwise. The log row is inserted before the run and then marked SUCCESS or FAILED. If the
   * insert itself failed, a new row is inserted directly as FAILED, and the original error is then
   * rethrown.
   */
  public List<DepreAlgoInter> depreFinCardsAndRecordLog(String fromEntityName,
      Set<Long> finCardIdSet, boolean updateDB, boolean isAddCardLock, boolean clearPreDepre) {
    List<DepreAlgoInter> result = null;
    Long depreLogId = null;
    FaOperationOpTypeEnum opTypeEnum =
        updateDB ? FaOperationOpTypeEnum.IMMEDIATELY : FaOperationOpTypeEnum.PREDICTED;
    String logParams = String.format("orgId:%s; depreuseId:%s; depreFinIdSet:%s", org.getLong("id"),
        depreUse.getLong("id"), JSON.toJSONString(finCardIdSet));
    FaOperationLogInsertPo insertLogPo =
        new FaOperationLogInsertPo(org.getString("name"), depreUse.getString("name"),
            book.getString("name"), book.getDynamicObject("curperiod").getString("name"),
            finCardIdSet.size(), fromEntityName, logParams, opTypeEnum);
    try {
      depreLogId = FaOperationLogUtils.insertOperationLog(insertLogPo);
      result = depreFinCards(finCardIdSet, updateDB, isAddCardLock, clearPreDepre);

      FaOperationLogUtils.updateOperationLog(depreLogId, FaOperationStatusEnum.SUCCESS, null);
      return result;
    } catch (Throwable e) {
      String errorMsg = ThrowableHelper.toString(e);
      if (depreLogId != null) {

        FaOperationLogUtils.updateOperationLog(depreLogId, FaOperationStatusEnum.FAILED, errorMsg);
      } else {

        FaOperationLogUtils.insertOperationLog(insertLogPo, FaOperationStatusEnum.FAILED, errorMsg);
      }
      throw e;
    }
  }


  /**
   * Main path: build cards, optionally lock their real cards, run depre, refuse to continue on any
   * card alert, and then, when updateDB is true, persist everything. The returned list leaves out
   * cards that no longer need depreciation only when updateDB is true; a dry run returns every
   * card.
   */
  public List<DepreAlgoInter> depreFinCards(Set<Long> finCardIdSet, boolean updateDB,
      boolean isAddCardLock, boolean clearPreDepre) {


    // An empty set returns before any query, lock or log.
    if (finCardIdSet.isEmpty()) {
      return new ArrayList<>();
    }

    // Keyed by real card id; holds the history clones that getDepreCardList makes of rows from
    // earlier periods.
    Map<Long, DynamicObject> prevFinCardMap = new HashMap<>();
    FaCopyFinCardService copycard = new FaCopyFinCardService(true, true);
    Map<Object, Object> initOriginalCopyMap = new HashMap<>(finCardIdSet.size());
    // Collects ids of fin cards whose restart amounts were non-zero, so that updateDB4Restart
    // zeros them in the database.
    Set<Long> restartDepreSet2Zero = new HashSet<Long>(200);
    List<DepreAlgoInter> depreCardLst =
        getDepreCardList(finCardIdSet, prevFinCardMap, copycard, clearPreDepre, initOriginalCopyMap,
            restartDepreSet2Zero);
    Set<Long> realCardMasterIdSet = new HashSet<>(finCardIdSet.size());
    // The DataSet is closed by try-with-resources even if reading a row fails.
    try (DataSet dataSet =
        QueryServiceHelper.queryDataSet("DepreBook.depreFinCards", "fa_card_fin", "realcardmasterid",
            new QFilter[]{new QFilter("id", "in", finCardIdSet)}, null)) {
      for (Row row : dataSet) {
        realCardMasterIdSet.add(row.getLong("realcardmasterid"));
      }
    }
    // For every master id, finds the earliest dynamic record up to the end of the current period,
    // and notes which masters have any record raised from fa_card_fin.
    String fields = String.join(",", "realcard", "date", "entityname");
    QFilter[] filters = {new QFilter("assetbook", "=", book.getPkValue()),
        new QFilter("date", "<=", curPeriod.getDate("endDate")),
        new QFilter("realcard", "in", realCardMasterIdSet)};
    DynamicObjectCollection dynamicCards =
        QueryServiceHelper.query("fa_card_dynamic", fields, filters);
    Map<Object, Date> dynamicMap = new HashMap<>();
    Set<Long> dynRealCardIds = new HashSet<>(10);
    for (DynamicObject dynamicCard : dynamicCards) {
      Object realCardId = dynamicCard.get("realcard");
      Date date = dynamicCard.getDate("date");
      // Keeps the earliest date; for example, records dated the 5th and then the 2nd leave the
      // 2nd.
      if (!dynamicMap.containsKey(realCardId) || dynamicMap.get(realCardId).compareTo(date) > 0) {
        dynamicMap.put(realCardId, date);
      }
      if ("fa_card_fin".equalsIgnoreCase(dynamicCard.getString("entityname"))
          && !dynRealCardIds.contains(realCardId)) {
        dynRealCardIds.add(Long.parseLong(realCardId.toString()));
      }
    }
    Map<Long, Date> realIdToDisptDateMap = updateRealCarIdToDisptDateMap(depreCardLst);
    Map<Long, FaCardBusCtrDetailPo> masterId2detailMap = new HashMap<>(depreCardLst.size(), 1.0f);

    // One detail object is shared by every master id in the lock map.
    FaCardBusCtrDetailPo cardBusCtrDetailPo = new FaCardBusCtrDetailPo();
    cardBusCtrDetailPo.setAssetBookId(book.getLong("id"));
    cardBusCtrDetailPo.setSourceEntityType("fa_depre");
    // Locks non-deleted real cards in a separate transaction that commits at once, so the locks do
    // not depend on the caller's transaction. The finally block releases the same map.
    if (updateDB && isAddCardLock) {
      for (DepreAlgoInter depreCard : depreCardLst) {
        if (!depreCard.getRealCard().getString("bizstatus").equals(BizStatusEnum.DELETE.name())) {
          masterId2detailMap.put(depreCard.getRealCard().getLong("masterid"), cardBusCtrDetailPo);
        }
      }

      try (TXHandle h = TX.requiresNew()) {
        try {
          Map<String, Object> extParameterMap = new HashMap<>(2, 1.0f);
          extParameterMap.put("orgId", org.get("id"));
          extParameterMap.put("curPeriodEndDate", depreEndDate);

          FaRealCardDaoFactory.getInstance().batchLockCard2Book(BizStatusEnum.READY,
              startDepreBizStatusList, masterId2detailMap, extParameterMap);
          h.commit();
        } catch (Throwable e) {
          h.markRollback();
          throw e;
        }
      }
    }
    try {
      List<DepreAlgoInter> noNeedDepreLst = new ArrayList<>();
      List<DynamicObject> noEnterWkNewFinSet = new ArrayList<>(noEnterWkRealSet.size());
      List<DepreAlgoInter> noEnterWkDepreCardSet = new ArrayList<>(noEnterWkRealSet.size());
      for (DepreAlgoInter depreCard : depreCardLst) {
        // Keys are master ids, so the lookups use the real card's masterid and not its id.
        if (dynamicMap.containsKey(depreCard.getRealCard().get("masterid"))) {
          depreCard.setDynamicBeginDate(dynamicMap.get(depreCard.getRealCard().get("masterid")));
        }
        if (dynRealCardIds.contains(depreCard.getRealCard().get("masterid"))) {
          depreCard.setInitFromFinCard(true);
        }
        DynamicObject finCard = depreCard.getFinCard();
        DynamicObject realCard = finCard.getDynamicObject("realcard");

        Date dispatchDate = realIdToDisptDateMap.get(realCard.getLong("id"));
        if (dispatchDate != null) {
          depreCard.setDispatchDate(dispatchDate);
        }

        try {
          depreCard.depre();
        } catch (Exception e) {
          throw e;
        }
        // A card that needs no depreciation has its history clone dropped, so no history row is
        // written for it. Cards in noEnterWkRealSet keep their clone aside to be saved later.
        if (!depreCard.isNeedDepre()) {
          noNeedDepreLst.add(depreCard);
          Object realCardId = depreCard.getRealCard().get("id");
          DynamicObject finTemp = prevFinCardMap.remove(realCardId);
          if (noEnterWkRealSet.contains(realCardId) && (finTemp != null)) {
            noEnterWkNewFinSet.add(finTemp);
            noEnterWkDepreCardSet.add(depreCard);
          }
        }
        // Day-method cards are logged under their own key.
        if (depreCard instanceof DayDepreCard) {
          depreLogger.log("assetNumber4Day", depreCard);
        } else {
          depreLogger.log("assetNumber", depreCard);
        }
      }
      // Joins the alert texts of the cards; the loop stops once 100 cards have contributed, since
      // i reaching 100 breaks. Any alert aborts the run before anything is written, and the locks
      // are still released.
      StringBuilder alterSb = new StringBuilder();
      int i = 0;
      for (DepreAlgoInter depreCard : depreCardLst) {
        if (!StringUtils.isEmpty(depreCard.getAlterStr())) {
          alterSb.append(depreCard.getAlterStr());
          i++;
        }
        if (i > 99) {
          break;
        }
      }
      if (alterSb.length() > 0) {
        throw new KDBizException(alterSb.toString());
      }
      // Writes in this order: history rows, original-id links, batched card updates, restart
      // resets, need-depre flags, zeroed rows for cards without workload, and finally the
      // year-to-date totals.
      if (updateDB) {
        Collection<DynamicObject> prevFinCardCol = prevFinCardMap.values();
        if (!prevFinCardCol.isEmpty()) {
          DynamicObject[] array = new DynamicObject[prevFinCardCol.size()];
          copycard
              .saveService(prevFinCardCol.stream().collect(Collectors.toList()).toArray(array));

          // Keeps only the links whose history row was actually saved; entries for cards dropped
          // as not needing depreciation fall away here.
          Map<Object, Object> initOriginalCopyMap4Save = new HashMap<>(finCardIdSet.size());
          for (DynamicObject finCard : array) {
            Object backId = finCard.getPkValue();
            if (initOriginalCopyMap.containsKey(backId)) {
              initOriginalCopyMap4Save.put(backId, initOriginalCopyMap.get(backId));
            }
          }

          if (!initOriginalCopyMap4Save.isEmpty()) {
            FaAssetCardFinEntryOriginalFinUtils
                .updateOriginal4OriginalId(initOriginalCopyMap4Save);
          }
        }

        // Cards that no longer need depreciation only get their flag updated, not a full update.
        depreCardLst.removeAll(noNeedDepreLst);
        if (!depreCardLst.isEmpty()) {
          // write back in batches of 1999 cards
          List<DepreAlgoInter> tempDepreCardList = new ArrayList<>(1999);
          i = 0;
          for (DepreAlgoInter depreCard : depreCardLst) {
            // Flushes every 1999 cards; for example, 4500 cards are written as 1999, 1999 and 502.
            if (i == 1999) {
              updateDB(tempDepreCardList);
              tempDepreCardList = new ArrayList<>(1999);
              i = 0;
            }
            tempDepreCardList.add(depreCard);
            i++;
          }
          if (tempDepreCardList.size() > 0) {
            updateDB(tempDepreCardList);
          }
        }

        if (restartDepreSet2Zero.size() > 0) {
          updateDB4Restart(restartDepreSet2Zero);
        }

        if (!noNeedDepreLst.isEmpty()) {
          updateNoNeedDepre(noNeedDepreLst);
        }

        if (noEnterWkNewFinSet.size() > 0) {
          copycard.saveService(noEnterWkNewFinSet
              .toArray(new DynamicObject[noEnterWkNewFinSet.size()]));
          updateDB4NoEnterWk(noEnterWkDepreCardSet);
        }
        // Outside period 1, recomputes year-to-date depreciation for the card numbers of both the
        // depreciated cards and the cards that no longer need it.
        if (getCurPeriod().getInt("periodnumber") != 1) {
          Set<String> numbers = new HashSet<>(depreCardLst.size(), 1.0f);
          for (DepreAlgoInter depreCard : depreCardLst) {
            numbers.add(depreCard.getCardNumber());
          }
          for (DepreAlgoInter depreCard : noNeedDepreLst) {
            numbers.add(depreCard.getCardNumber());
          }
          FaDepreUtil.updateLessQualsCurPeriodYearDepre(org.getLong("id"), depreUse.getLong("id"),
              startPeriodId, getCurPeriod().getLong("id"), numbers, lessQualsCurPeriodidsInThisYear);
        }

      }
      return depreCardLst;
    } catch (Exception e) {
      throw e;
    } finally {
      // A failure while unlocking is logged, not thrown, so the result or the original exception
      // still reaches the caller.
      if (updateDB && isAddCardLock) {

        try (TXHandle h = TX.requiresNew()) {
          try {
            FaRealCardDaoFactory.getInstance().batchUnLockCard2Book(masterId2detailMap);
            h.commit();
          } catch (Throwable e) {
            h.markRollback();
            logger.error("折旧出现异常", e);
          }
        }
      }
    }
  }

  /**
   * Re-runs depreciation after a clear-value restart without writing or locking. With a non-empty
   * map it rebuilds the current-period cards with the clear values substituted and sets their
   * dynamic begin dates. Otherwise it reuses the given cards with monthdepre and addidepreamount
   * zeroed, or returns an empty list when none are given. Alerts abort the run as in
   * depreFinCards.
   */
  public List<DepreAlgoInter> depreClearValue2Restartbill(
      Map<Long, ClearValue> realMasterId2ClrValueMap, List<DepreAlgoInter> depreCardLstPa) {

    List<DepreAlgoInter> depreCardLst = null;
    if ((realMasterId2ClrValueMap != null) && (realMasterId2ClrValueMap.size() > 0)) {
      depreCardLst = getDepreCardList4ClearRestart(realMasterId2ClrValueMap);
      String fields = String.join(",", "realcard", "date", "entityname");
      QFilter[] filters = {new QFilter("assetbook", "=", book.getPkValue()),
          new QFilter("date", "<=", curPeriod.getDate("endDate")),
          new QFilter("realcard", "in", realMasterId2ClrValueMap.keySet())};
      DynamicObjectCollection dynamicCards =
          QueryServiceHelper.query("fa_card_dynamic", fields, filters);
      Map<Object, Date> dynamicMap = new HashMap<>();
      Set<Long> dynRealCardIds = new HashSet<>(10);
      for (DynamicObject dynamicCard : dynamicCards) {
        Object realCardId = dynamicCard.get("realcard");
        Date date = dynamicCard.getDate("date");
        if (!dynamicMap.containsKey(realCardId) || dynamicMap.get(realCardId).compareTo(date) > 0) {
          dynamicMap.put(realCardId, date);
        }
        if ("fa_card_fin".equalsIgnoreCase(dynamicCard.getString("entityname"))
            && !dynRealCardIds.contains(realCardId)) {
          dynRealCardIds.add(Long.parseLong(realCardId.toString()));
        }
      }

      // Same earliest-date and fa_card_fin rules as in depreFinCards, keyed by master id.
      for (DepreAlgoInter depreCard : depreCardLst) {
        if (dynamicMap.containsKey(depreCard.getRealCard().get("masterid"))) {
          depreCard.setDynamicBeginDate(dynamicMap.get(depreCard.getRealCard().get("masterid")));
        }
        if (dynRealCardIds.contains(depreCard.getRealCard().get("masterid"))) {
          depreCard.setInitFromFinCard(true);
        }
      }
    } else {
      if (depreCardLstPa == null) {
        return new ArrayList<>();
      }
      depreCardLst = depreCardLstPa;
      for (DepreAlgoInter depreCard : depreCardLst) {
        DynamicObject finCard = depreCard.getFinCard();
        finCard.set("monthdepre", BigDecimal.ZERO);
        finCard.set("addidepreamount", BigDecimal.ZERO);
      }
    }
    try {
      for (DepreAlgoInter depreCard : depreCardLst) {

        try {
          depreCard.depre();
        } catch (Exception e) {
          throw e;
        }
        depreLogger.log("assetNumber", depreCard);
      }

      // Collects at most 100 alert texts and throws if there is any.
      StringBuilder alterSb = new StringBuilder();
      int i = 0;
      for (DepreAlgoInter depreCard : depreCardLst) {
        if (!StringUtils.isEmpty(depreCard.getAlterStr())) {
          alterSb.append(depreCard.getAlterStr());
          i++;
        }
        if (i > 99) {
          break;
        }
      }
      if (alterSb.length() > 0) {
        throw new KDBizException(alterSb.toString());
      }
      return depreCardLst;
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * For cards whose real card came from a dispatch and whose finaccountDate falls in the current
   * period, maps the real card id to the dispatchdate of its source bill (srcbillid). A bill that
   * is not found leaves a null value, and callers skip null.
   */
  private Map<Long, Date> updateRealCarIdToDisptDateMap(List<DepreAlgoInter> depreCardLst) {
    Map<Long, Date> realIdToDisptDateMap = new HashMap<>(12);
    Set<Long> disptBillIds = new HashSet<>();

    Map<Long, Long> realCardIdTodisptBillId = new HashMap<>();
    for (DepreAlgoInter depreCard : depreCardLst) {
      DynamicObject finCard = depreCard.getFinCard();
      DynamicObject realCard = finCard.getDynamicObject("realcard");
      String sourceflag = realCard.getString("sourceflag");
      Date finAccountDate = depreCard.getFinCard().getDate("finaccountDate");
      boolean fromDispatch = sourceflag.equals(SourceFlagEnum.DISPATCH.name())
          && getPeriodGroup().dateCmpToPeriod(finAccountDate, getCurPeriod()) == 0;

      if (fromDispatch) {
        Long srcbillid = realCard.getLong("srcbillid");
        disptBillIds.add(srcbillid);
        realCardIdTodisptBillId.put(realCard.getLong("id"), srcbillid);
      }
    }
    String selectFields = Fa.comma("id", "dispatchdate");
    QFilter[] filters = {new QFilter("id", "in", disptBillIds)};
    Map<Long, Date> disptBillIdToDate = new HashMap<Long, Date>();
    DynamicObjectCollection dispatchBills =
        QueryServiceHelper.query("fa_dispatch_in", selectFields, filters);
    for (DynamicObject dispatchBill : dispatchBills) {
      Long dispatchId = dispatchBill.getLong("id");
      Date dispatchDate = dispatchBill.getDate("dispatchdate");
      disptBillIdToDate.put(dispatchId, dispatchDate);
    }
    for (Entry<Long, Long> realIdTodisptIdEntry : realCardIdTodisptBillId.entrySet()) {
      Long realId = realIdTodisptIdEntry.getKey();
      Long disptId = realIdTodisptIdEntry.getValue();
      Date dispatchDate = disptBillIdToDate.get(disptId);
      realIdToDisptDateMap.put(realId, dispatchDate);
    }
    return realIdToDisptDateMap;
  }


  /**
   * Parameters from getUpdateDBParam must match the placeholders in order: 14 SET values, then FID
   * last, 15 in total.
   */
  private void updateDB(List<DepreAlgoInter> depreCardLst) {
    String sql =
        "UPDATE T_FA_CARD_FIN SET FMONTHDEPRE=?,FDEPRERATE=?,FDEPREDAMOUNT=?,FADDIDEPREAMOUNT=?,FACCUMDEPRE=?,FADDUPYEARDEPRE=?,FNETWORTH=?"
            + ",FNETAMOUNT=?,FISNEEDDEPRE=?,fbizperiodid=?,fmonthorigvalchg=?,fmonthdeprechg=?"
            + ",fyearorigvalchg=?,fmonthaccumdeprechg=? WHERE FID=?";
    int cardSize = depreCardLst.size();
    List<Object[]> params = new ArrayList<>(cardSize);
    for (int i = 0; i < cardSize; i++) {
      params.add(depreCardLst.get(i).getUpdateDBParam());
    }
    DB.executeBatch(DBRoute.of("fa"), sql, params);
  }


  /**
   * The batched update does not include the restart columns, so the zeros set in memory by
   * getDepreCardList are written here.
   */
  private void updateDB4Restart(Set<Long> restartDepreSet2Zero) {
    SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.append(
        "UPDATE T_FA_CARD_FIN SET frestartaddeddepre=0,frestartdepreamount=0 WHERE ");
    sqlBuilder.appendIn("FID", restartDepreSet2Zero.toArray());
    DB.execute(DBRoute.of("fa"), sqlBuilder);
  }


  /**
   * Zeroes the current-period amounts and moves bizperiod to the current period. In period 1 the
   * year total FADDUPYEARDEPRE is reset as well. Each parameter row is period id, then fin id.
   */
  private void updateDB4NoEnterWk(List<DepreAlgoInter> noEnterWkDepreCardSet) {
    String sql =
        "UPDATE T_FA_CARD_FIN SET FMONTHDEPRE=0,FDEPRERATE=0,FADDIDEPREAMOUNT=0,FISNEEDDEPRE=0"
            + ",fbizperiodid=?,fmonthorigvalchg=0,fmonthdeprechg=0,fyearorigvalchg=0 WHERE FID=?";
    if (curPeriod.getInt("periodnumber") == 1) {
      sql = "UPDATE T_FA_CARD_FIN SET FMONTHDEPRE=0,FDEPRERATE=0,FADDIDEPREAMOUNT=0"
          + ",FADDUPYEARDEPRE=0,FISNEEDDEPRE=0"
          + ",fbizperiodid=?,fmonthorigvalchg=0,fmonthdeprechg=0,fyearorigvalchg=0 WHERE FID=?";
    }
    List<Object[]> params = new ArrayList<>(noEnterWkDepreCardSet.size());
    for (DepreAlgoInter noEnterWkDepreCard : noEnterWkDepreCardSet) {
      params.add(new Object[]{curPeriod.getLong("id"), noEnterWkDepreCard.getFinCard().get("id")});
    }
    DB.executeBatch(DBRoute.of("fa"), sql, params);
  }



  /**
   * Writes false into FISNEEDDEPRE for each card given.
   */
  private void updateNoNeedDepre(List<DepreAlgoInter> noNeedDepreLst) {
    String sql;
    sql = "UPDATE T_FA_CARD_FIN SET FISNEEDDEPRE=? WHERE FID=?";

    int cardSize = noNeedDepreLst.size();
    List<Object[]> params = new ArrayList<>(cardSize);
    for (int i = 0; i < cardSize; i++) {
      params.add(new Object[] {false, noNeedDepreLst.get(i).getFinCard().get("id")});
    }
    DB.executeBatch(DBRoute.of("fa"), sql, params);
  }

  private List<DepreAlgoInter> getDepreCardList(Set<Long> finCardIdSet) {
    return getDepreCardList(finCardIdSet, new HashMap(),
        new FaCopyFinCardService(Boolean.valueOf(true), Boolean.valueOf(true)), false,
        new HashMap<>(), null);
  }

  /**
   * Loads fin cards, taking prediction copies first, and prepares each card for the current
   * period. A card whose business period is earlier gets a history clone ending at the current
   * period, and its live row has the current-period amounts reset. It then attaches the real card
   * and its business info, and wraps it in the card class chosen by method type.
   */
  private List<DepreAlgoInter> getDepreCardList(Set<Long> finCardIdSet,
      Map<Long, DynamicObject> prevFinCardMap, FaCopyFinCardService copycard, boolean clearPreDepre,
      Map<Object, Object> initOriginalCopyMap, Set<Long> restartDepreSet2Zero) {

    DynamicObjectType subType = getFinCardSubEntityType();


    List<DynamicObject> depreCardsList = new ArrayList<>();
    Set<Long> selectFromDBfinCardIdSet = new HashSet<Long>();
    // A card found in the prediction map is used as supplied; only the missing ids are loaded from
    // the database.
    if ((predictPrefinCardMap != null) && predictPrefinCardMap.size() > 0) {
      for (Long finCardId : finCardIdSet) {

        DynamicObject finCard = predictPrefinCardMap.get(finCardId);
        if (finCard != null) {
          depreCardsList.add(finCard);
        } else {
          selectFromDBfinCardIdSet.add(finCardId);
        }
      }
    } else {

      selectFromDBfinCardIdSet = finCardIdSet;
    }



    if ((selectFromDBfinCardIdSet != null) && selectFromDBfinCardIdSet.size() > 0) {
      DynamicObject[] fromDBfinCards =
          BusinessDataReader.load(selectFromDBfinCardIdSet.toArray(), subType, false);
      depreCardsList.addAll(Arrays.asList(fromDBfinCards));
    }

    long curPeriodId = curPeriod.getLong("id");
    // One id is generated for every card, but only cards that get cloned use one, so i counts
    // clones.
    long[] copyFinIds = DBServiceHelper.genLongIds("t_fa_card_fin", depreCardsList.size());
    int i = 0;
    for (DynamicObject finCard : depreCardsList) {
      // Cards already in the current period, such as on a re-run, are not cloned again.
      if (finCard.getLong("bizPeriod_id") < curPeriodId) {
        DynamicObject prevFinCard = copycard.clone(subType, finCard);
        prevFinCard.set("endperiod", curPeriod);
        prevFinCard.set("id", copyFinIds[i++]);
        prevFinCard.set("createtime", new Date());
        prevFinCardMap.put(finCard.getLong("realcard_id"), prevFinCard);
        finCard.set("monthdepre", BigDecimal.ZERO);
        finCard.set("addidepreamount", BigDecimal.ZERO);

        // Only the full path passes a set; the short overload passes null and skips this tracking.
        if (restartDepreSet2Zero != null) {
          if (((finCard.getBigDecimal("restartaddeddepre").compareTo(BigDecimal.ZERO) != 0)
              || (finCard.getBigDecimal("restartdepreamount")
                  .compareTo(BigDecimal.ZERO) != 0))) {
            restartDepreSet2Zero.add(finCard.getLong("id"));
          }
        }

        finCard.set("restartaddeddepre", BigDecimal.ZERO);
        finCard.set("restartdepreamount", BigDecimal.ZERO);
        // The first period of a year starts the year-to-date total from zero.
        if (curPeriod.getInt("periodnumber") == 1) {
          finCard.set("addupyeardepre", BigDecimal.ZERO);
        }



        // A clone whose bizperiod is 0 is linked to the live card's id so that
        // updateOriginal4OriginalId can update the original references.
        long bizPeriodId = prevFinCard.getLong(Fa.id("bizperiod"));
        if (bizPeriodId == 0L) {
          initOriginalCopyMap.put(prevFinCard.getPkValue(), finCard.getPkValue());
        }
      }
    }

    Set<Object> realCardIdSet = new HashSet<>(depreCardsList.size());
    for (DynamicObject finCard : depreCardsList) {
      realCardIdSet.add(finCard.getLong("realcard_id"));
    }
    DynamicObjectType entityType = (DynamicObjectType) objPool.get("fa_card_real",
        "fa_card_real_subType", this::getReadCardSubEntityType);
    DynamicObject[] realCards = BusinessDataReader.load(realCardIdSet.toArray(), entityType, true);
    Map<Object, DynamicObject> realCardMap = new HashMap<>(realCards.length);


    Set<Object> realcardMasterISet = new HashSet<>(realCards.length);
    for (DynamicObject realCard : realCards) {
      realCardMap.put(realCard.getPkValue(), realCard);
      realcardMasterISet.add(realCard.get("masterid"));
    }

    // Business info is fetched once for all master ids, not card by card.
    Map<Object, List<FaBizInfo>> bizDataMap = getBizInfoPool().getBizData(realcardMasterISet);


    List<DepreAlgoInter> depreCardList = new ArrayList<>(depreCardsList.size());
    for (DynamicObject finCard : depreCardsList) {
      DynamicObject realCardDo = realCardMap.get(finCard.getLong("realcard_id"));
      // Every fin card must resolve to a real card, otherwise the whole batch fails.
      if (realCardDo == null) {
        throw new KDBizException(
            String.format(ResManager.loadKDString("卡片“%s”不存在对应的实物卡片。", "DepreBook_1", "fi-fa-business"),
                finCard.getString("number")));
      }
      finCard.set("realcard", realCardDo);


      Long depreMethodId = finCard.getLong("depremethod_id");


      String depreMethodType = depreMethodId2TypeMap.get(depreMethodId);

      DepreAlgoInter card = null;
      // Method type "51" selects DayDepreCard; a method missing from the map falls to DepreCard.
      if ((depreMethodType != null) && depreMethodType.equals("51")) {
        card = new DayDepreCard(finCard, this);
      } else {
        card = new DepreCard(finCard, this);
      }
      card.setClearPreDepre(clearPreDepre);


      if ((depreMethodType != null) && depreMethodType.equals("51")) {
        Date bizDate = realMasterId2ClearBizdate.get(finCard.getLong("realcardmasterid"));
        if (bizDate != null) {
          card.setClearPreBizDate(bizDate);
        }
      }
      card.setIgnoreUseStatus(ignoreUseStatus);
      List<FaBizInfo> bizInfoLst = null;
      if (bizDataMap != null) {
        bizInfoLst = bizDataMap.get(finCard.get("realcard.masterid"));
      }
      // A card without business data still gets an empty list, never null.
      if (bizInfoLst == null) {
        bizInfoLst = new ArrayList<>(16);
      }
      card.setBizInfoLst(bizInfoLst);

      depreCardList.add(card);
    }
    return depreCardList;
  }


  /**
   * Loads the non-original fin rows of the current period for the given masters, at most 100000
   * ids, and replaces originalval, accumdepre, decval and preresidualval with the clear values.
   * Cards whose policy has no depreTime are left out of the result. The result is always
   * DepreCard, whatever the method type, with empty business info.
   */
  private List<DepreAlgoInter> getDepreCardList4ClearRestart(
      Map<Long, ClearValue> realMasterId2ClrValueMap) {

    DynamicObjectType subType = getFinCardSubEntityType();


    List<DynamicObject> depreCardsList = new ArrayList<>();
    long curPeriodId = curPeriod.getLong("id");


    if (realMasterId2ClrValueMap.size() > 0) {
      QFilter[] finFilters = {new QFilter("realcardmasterid", "in", realMasterId2ClrValueMap.keySet()),
          new QFilter("bizperiod", "=", curPeriodId),
          new QFilter("originaldata", "=", Boolean.FALSE)};

      List<Object> finIdList =
          QueryServiceHelper.queryPrimaryKeys("fa_card_fin", finFilters, null, 100000);
      // No matching rows gives an empty list, not an exception.
      if ((finIdList == null) || (finIdList.size() == 0)) {
        return new ArrayList<>(1);
      }

      DynamicObject[] fromDBfinCards = BusinessDataReader.load(finIdList.toArray(), subType, false);
      if ((fromDBfinCards == null) || (fromDBfinCards.length == 0)) {
        return new ArrayList<>(1);
      }
      depreCardsList.addAll(Arrays.asList(fromDBfinCards));
    }

    Set<Object> realCardIdSet = new HashSet<>(depreCardsList.size());
    for (DynamicObject finCard : depreCardsList) {
      realCardIdSet.add(finCard.getLong("realcard_id"));
    }
    DynamicObjectType entityType = (DynamicObjectType) objPool.get("fa_card_real",
        "fa_card_real_subType", this::getReadCardSubEntityType);
    DynamicObject[] realCards = BusinessDataReader.load(realCardIdSet.toArray(), entityType, true);
    Map<Object, DynamicObject> realCardMap = new HashMap<>(realCards.length);
    for (DynamicObject realCard : realCards) {
      realCardMap.put(realCard.getPkValue(), realCard);
    }

    List<DepreAlgoInter> depreCardList = new ArrayList<>(depreCardsList.size());
    for (DynamicObject finCard : depreCardsList) {
      DynamicObject realCardDo = realCardMap.get(finCard.getLong("realcard_id"));
      if (realCardDo == null) {
        throw new KDBizException(
            String.format(ResManager.loadKDString("卡片“%s”不存在对应的实物卡片。", "DepreBook_1", "fi-fa-business"),
                finCard.getString("number")));
      }
      finCard.set("realcard", realCardDo);



      Long realCardMasterId = finCard.getLong("realcardmasterid");
      ClearValue clearValue = realMasterId2ClrValueMap.get(realCardMasterId);
      // Every loaded card must have clear values, otherwise the batch fails.
      if (clearValue == null) {
        throw new KDBizException(String.format(ResManager.loadKDString("卡片[%s]没有清理参数",
            "DepreBook_7", "fi-fa-business"), finCard.getString("number")));
      }

      finCard.set("originalval", clearValue.getClearAssetvalue());


      finCard.set("accumdepre", clearValue.getClearAddupdepre());


      finCard.set("decval", clearValue.getClearDecval());


      finCard.set("preresidualval", clearValue.getClearPreresidualval());


      Long assetCatId = realCardDo.getLong("assetcat_id");
      String number = realCardDo.getString("number");
      DynamicObject cate = getAssetCategory(assetCatId);
      if (cate == null) {
        throw new KDBizException(
            String.format(ResManager.loadKDString("卡片编码“%s”对应的资产类别为空。", "DepreCard_0", "fi-fa-business"),
                number));
      }
      DynamicObject policy = AssetPolicyUtil
          .getByAssetPolicyInfoAndCateLongNumber(cate.getString("longnumber"), getAssetPolicyCache());
      if (policy == null) {
        throw new KDBizException(String
            .format(ResManager.loadKDString("卡片编码“%s”对应的资产类别没有配置资产政策。", "DepreCard_1", "fi-fa-business"),
                number));
      }
      String depreTime1 = policy.getString("depreTime");
      if (kd.bos.util.StringUtils.isEmpty(depreTime1)) {
        // Skipping here leaves the card out of the returned list entirely.
        continue;
      }
      DepreTimeEnum depreTime = DepreTimeEnum.valueOf(depreTime1);
      BigDecimal additinalDepreAmount = finCard.getBigDecimal("addidepreamount");
      BigDecimal depreAount = finCard.getBigDecimal("depredamount");
      // For NEW the current addidepreamount is taken off depredamount before it is zeroed; for
      // example, 1200 with 200 added leaves 1000.
      if (DepreTimeEnum.NEW == depreTime) {

        finCard.set("depredamount", depreAount.subtract(additinalDepreAmount));
      }

      finCard.set("monthdepre", BigDecimal.ZERO);
      finCard.set("addidepreamount", BigDecimal.ZERO);



      DepreAlgoInter card = new DepreCard(finCard, this);
      card.setClearPreDepre(clearPreDepre);

      List<FaBizInfo> bizInfoLst = new ArrayList<>(16);
      card.setBizInfoLst(bizInfoLst);
      depreCardList.add(card);
    }
    return depreCardList;
  }

  /**
   * Each category is queried once per book through objPool; queryOne can give null, and the caller
   * then throws.
   */
  private DynamicObject getAssetCategory(Long assetCatId) {


    return (DynamicObject) objPool.get(assetCatId, "fa_assetcategory",
        this::objToAssetCat);
  }

  private DynamicObject objToAssetCat(Object assetCategoryId) {
    DynamicObject assetCategoryObj = QueryServiceHelper.queryOne("fa_assetcategory",
        "id, longnumber", new QFilter("id", "=", assetCategoryId).toArray());
    return assetCategoryObj;
  }

  /**
   * The fin card type carries every field, so the loaded cards can be cloned and saved in full.
   */
  private DynamicObjectType getFinCardSubEntityType() {
    return (DynamicObjectType) objPool.get("fa_card_fin",
        "fa_card_fin_subType", this::_getFinCardSubEntityType);
  }

  private DynamicObjectType _getFinCardSubEntityType(Object entityName) {
    Set<String> selector = EntityMetadataCache.getDataEntityType("fa_card_fin")
        .getFields().keySet();
    return EntityMetadataCache.getSubDataEntityType("fa_card_fin", selector);
  }

  /**
   * Only these real card fields are loaded, so a new read on the real card needs its field added
   * here.
   */
  private DynamicObjectType getReadCardSubEntityType(Object entityName) {
    Set<String> selector = new HashSet<>();
    selector.add("id");
    selector.add("masterid");
    selector.add("assetcat");
    selector.add("usestatus");
    selector.add("headusedept");
    selector.add("realaccountdate");
    selector.add("sourceflag");
    selector.add("sourceentryid");
    selector.add("srcbillid");
    selector.add("bizstatus");
    selector.add("number");
    return EntityMetadataCache.getSubDataEntityType("fa_card_real", selector);
  }



  /**
   * Logs a tree of Tuple and List values, indenting each nested list by two spaces; for example,
   * Tuple("a", [Tuple("b", 1)]) logs "a" and then "  b: 1". Other value types are ignored.
   */
  private void print(String prefix, Object obj) {
    String TAB = "  ";
    if (obj instanceof Tuple) {
      @SuppressWarnings("unchecked") Tuple<String, Object> tuple = (Tuple<String, Object>) obj;
      String msg = tuple.item1;
      Object value = tuple.item2;
      if (value instanceof List) {
        fileLogger.info(String.format("%s%s", prefix, msg));
        print(prefix + TAB, value);
      } else {
        fileLogger.info(String.format("%s%s: %s", prefix, msg, value.toString()));
      }
    } else if (obj instanceof List) {
      List lst = (List) obj;
      for (Object value : lst) {
        print(prefix, value);
      }
    }
  }

  public DynamicObject getDepreUse() {
    return depreUse;
  }

  public PeriodGroup getPeriodGroup() {
    return periodGroup;
  }

  public DynamicObject getCurPeriod() {
    return curPeriod;
  }

  public DynamicObject getOrg() {
    return org;
  }

  public List<Tuple<String, DynamicObject>> getAssetPolicyCache() {
    return assetPolicyCache;
  }

  public DynamicObject getBook() {
    return book;
  }

  public boolean isAnalyzeMode() {
    return analyzeMode;
  }

  /**
   * Must be called before cards are depreciated, because cards log through getLogger.
   */
  public void setAnalyzeMode() {
    this.depreLogger = new DepreLogger4Analyze(this);
    this.analyzeMode = true;
  }

  public DepreLogger getLogger() {
    return depreLogger;
  }

  public BigDecimal getYearPeriodCount() {
    return yearPeriodCount;
  }

  public DynamicObject getEnablePeriod() {
    return enablePeriod;
  }

  public FaBizInfoPool getBizInfoPool() {
    return bizInfoPool;
  }

  public Date getDepreEndDate() {
    return depreEndDate;
  }

  /**
   * Changing the end date does not reload the dispatch cache built in init.
   */
  public void setDepreEndDate(Date depreEndDate) {
    this.depreEndDate = depreEndDate;
  }

  /**
   * Null for any card that was not dispatched in during the current period.
   */
  public Date getSrcFinAccountDate(Object srcRealCardId) {
    return dispatchOutFinDateCache.get(srcRealCardId);
  }

  public Map<String, BigDecimal> getCardtoworkloadMap() {
    return cardtoworkloadMap;
  }

  public void setCardtoworkloadMap(Map<String, BigDecimal> cardtoworkloadMap) {
    this.cardtoworkloadMap = cardtoworkloadMap;
  }

  public boolean isClearPreDepre() {
    return clearPreDepre;
  }

  public void setClearPreDepre(boolean clearPreDepre) {
    this.clearPreDepre = clearPreDepre;
  }

  public Date getBeginDate() {
    return beginDate;
  }

  public void setBeginDate(Date beginDate) {
    this.beginDate = beginDate;
  }

  public Set<Long> getNoEnterWkRealSet() {
    return noEnterWkRealSet;
  }

  public void setNoEnterWkRealSet(Set<Long> noEnterWkRealSet) {
    this.noEnterWkRealSet = noEnterWkRealSet;
  }

  public boolean isHasValueDepreIsNetamountLargePreresidualval() {
    return hasValueDepreIsNetamountLargePreresidualval;
  }

  public boolean isClearValueDepre() {
    return clearValueDepre;
  }

  public void setClearValueDepre(boolean clearValueDepre) {
    this.clearValueDepre = clearValueDepre;
  }

  public Long getClearValuePeriodId() {
    return clearValuePeriodId;
  }

  public void setClearValuePeriodId(Long clearValuePeriodId) {
    this.clearValuePeriodId = clearValuePeriodId;
  }

  public boolean isIgnoreUseStatus() {
    return ignoreUseStatus;
  }

  public void setIgnoreUseStatus(boolean ignoreUseStatus) {
    this.ignoreUseStatus = ignoreUseStatus;
  }

  /**
   * Required after the clear-value constructor. The end date is set before init because
   * readDispatchIn filters on it, and the workload map is not rebuilt here.
   */
  public void initCurPeriod(DynamicObject curPeriod) {
    this.curPeriod = curPeriod;
    this.depreEndDate = Fa.getDFDate(curPeriod.getDate("enddate"));
    this.init(curPeriod);
  }

  public Map<Long, Date> getRealMasterId2ClearBizdate() {
    return realMasterId2ClearBizdate;
  }

  /**
   * Takes effect only on cards built after it is set.
   */
  public void setRealMasterId2ClearBizdate(Map<Long, Date> realMasterId2ClearBizdate) {
    this.realMasterId2ClearBizdate = realMasterId2ClearBizdate;
  }

}
