/*
 * Recomputes one fixed-asset card's depreciation for the book's current period. The constructor
 * first backs the card's stored current-period figures out of its running totals. depre() then
 * picks the date to recompute from, restores an older stored snapshot or undoes later business
 * changes as needed, and applies traced and untraced changes. It splits the periods into segments
 * and lets a DepreMethod compute each segment's amount. The results are written back onto the fin
 * card, leaving either a positional update parameter array or a warning text for the caller.
 * setBizInfoLst and the other setters must be called before depre(), which reads their values from
 * its first step.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.DepreTimeEnum;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;

/**
 * Implements DepreAlgoInter for one fin card; its fields carry the card's state between the
 * constructor, the setters and depre().
 */
public class DepreCard implements DepreAlgoInter {

  private static final Log flogger = LogFactory.getLog(DepreCard.class);
  private DynamicObject policy = null;
  // 折旧时机(判断折旧方式是否生效)
  private DepreTimeEnum depreTime = null;
  // 财务卡片（fa_card_fin）--存放卡片的动态折旧数据
  private final DynamicObject finCard;
  /**
   * True when the fin card's period_id is 0; such cards skip the new-card and
   * current-period-initialisation branches in depre() and analyzeBizInfo().
   */
  private final boolean isInitCard; // 是否初始化卡

  /**
   * Set only through setInitFromFinCard, and true only when the card also belongs to the book's
   * current period.
   */
  private boolean isInitFromFinCard;

  /**
   * Raw flag passed to setInitFromFinCard, kept whatever the card's period is; it decides whether
   * realaccountdate replaces adjustDate and whether the first CLEAR segment loses a period.
   */
  private boolean isNewCurPeriodWithAccum;
  // 卡片编码
  private final String cardNumber;

  /**
   * The before* values are read in the constructor before any reversal, so they hold the card as
   * stored; netWorth, netAmount and the no-change check in depre() use them.
   */
  private final BigDecimal beforeOriginalVal;

  private final BigDecimal beforeDecVal;

  private final BigDecimal beforeMonthDepre;

  private final BigDecimal beforeDepredAmount;

  /**
   * Cleared when the policy forbids depreciation or when the recomputed depredAmount and
   * monthDepre equal the stored ones.
   */
  private boolean needDepre = true; // 是否需要实际计提计算

  private boolean needPredictData = true; // 是否需要计算预测数据
  
  /**
   * Whole years of planned use, derived in analyzeYearInfo().
   */
  private BigDecimal preUseYear;
  // 第 periodNumber 期间，会计期间的期
  private BigDecimal periodNumber;

  // 实物卡片
  private final DynamicObject realCard;
  private final DepreBook book;

  /**
   * Every business record for the card, supplied through setBizInfoLst; depre() reads it at once,
   * so it must be set first. Bill-date and biz-date period ids are filled in lazily on these
   * objects.
   */
  private List<FaBizInfo> bizInfoLst;
  // 动态折旧开始日期，该日期不晚于调整日期时按动态折旧处理
  private Date dynamicBeginDate = null;

  /**
   * Stored through setDispatchDate and returned by getDispatchDate; depre() does not read it.
   */
  private Date dispatchDate = null;

  /**
   * Set in depre() when recomputation must start in a period before the current one; periodOfBak
   * is that period, and reverseToDepreBeginCard() loads the card snapshot for it.
   */
  private boolean needQueryBak;

  private DynamicObject periodOfBak;

  /**
   * Stays null when depre() returns early for a no-depreciation policy or ends with a negative net
   * worth, net amount or accumulated depreciation.
   */
  private Object[] updateDBParam;

  /**
   * When true, decval is zeroed on the card after the segments are built and before any amount is
   * computed.
   */
  private boolean ignoreDecVal;

  /**
   * Makes the last segment under the NEW depreciation time count one period less.
   */
  private boolean clearPreDepre = false;

  private BigDecimal predictDepre = BigDecimal.ZERO;

  /**
   * Chosen by the book's analyze mode; begin/end calls nest so each step's entries are grouped.
   */
  private final DepreLogger logger;

  /**
   * Warning text set by depre() when a result turns negative.
   */
  private String alterStr;

  /**
   * When true, the use status isdepre check is bypassed in the segment loop.
   */
  private boolean ignoreUseStatus = false;

  /**
   * Captures the stored values first, then reverses the last run's month figures on the card so
   * depre() starts from the state before this period was depreciated.
   */
  public DepreCard(DynamicObject fincard, DepreBook book) {
    this.finCard = fincard;
    this.cardNumber = finCard.getString("number");
    this.isInitCard = finCard.getLong("period_id") == 0;
    // 上一次计提之前的卡片信息
    this.beforeOriginalVal = fincard.getBigDecimal("originalval");
    this.beforeDecVal = fincard.getBigDecimal("decval");
    this.beforeMonthDepre = fincard.getBigDecimal("monthdepre");
    this.beforeDepredAmount = fincard.getBigDecimal("depredamount");
    this.realCard = (DynamicObject)fincard.get("realcard");
    this.book = book;
    if (book.isAnalyzeMode()) {
      this.logger = new DepreLogger4Analyze(book);
    } else {
      this.logger = new DepreLogger();
    }
    // 将卡片上的折旧信息，恢复到开始计提的情景
    logger.begin("reverseCurDepre");
    // Each pair subtracts the month amount and adds back the restart amount. Example: accumDepre
    // 1000, monthDepre 100, restartaddeddepre 20 gives 1000 - 100 + 20 = 920.
    addValue(finCard, "accumDepre", "monthDepre", false);
    addValue(finCard, "accumDepre", "restartaddeddepre", true);
    addValue(finCard, "addupYearDepre", "monthDepre", false);
    addValue(finCard, "addupYearDepre", "restartaddeddepre", true);
    addValue(finCard, "depredAmount", "addidepreamount", false);
    addValue(finCard, "depredAmount", "restartdepreamount", true);
    logger.end();
    analyzeYearInfo();
  }

  /**
   * preusingamount counts periods. Below one year's period count it is treated as one year;
   * otherwise it is divided by the period count and rounded up to a whole number. Example: 30
   * periods at 12 per year gives 2.5, rounded up to 3; 6 periods gives 1.
   */
  private void analyzeYearInfo() {
    BigDecimal preUsingAmount = finCard.getBigDecimal("preusingamount");
    BigDecimal yearPeriodCount = book.getYearPeriodCount();
    if(preUsingAmount.compareTo(yearPeriodCount) < 0) {
      preUseYear = new BigDecimal(1);
    }else {
      preUseYear = new Fraction(preUsingAmount, yearPeriodCount).toBigDecimal(0, RoundingMode.UP);
    }
  }

  /**
   * 获取单据日期所在期间位于最早调整期间到当前期间之间的业务数据
   * 
   * @param beginPeriod
   * @param curPeriod
   * @return
   */
  private List<FaBizInfo> getAdjustPeriodBizInfos(DynamicObject beginPeriod, DynamicObject curPeriod) {
    // No business records, so there is nothing to resolve or filter.
    if (bizInfoLst.isEmpty()) {
      return new ArrayList<>(1);
    }
    // 获取这些变更数据的单据日期期间
    for (FaBizInfo bizInfo : bizInfoLst) {
      if (bizInfo.getBillDatePeriodId() != null && bizInfo.getBillDatePeriodId() != 0) {
        continue;
      }
      DynamicObject periodId = book.getPeriodGroup().getPeriod(bizInfo.billDate, cardNumber);
      bizInfo.setBillDatePeriodId(periodId.getLong("id"));
    }

    // Keeps records whose bill-date period id lies between the earliest period reached by the
    // backward search and the current period id, both inclusive, comparing ids as numbers.
    Long minAdjustPeriodId = getAdjustMinPeriodId4Recur(beginPeriod.getLong("id"), curPeriod.getLong("id"));
    List<FaBizInfo> list = new ArrayList<>(16);
    for (FaBizInfo bizInfo : bizInfoLst) {
      if (minAdjustPeriodId <= bizInfo.getBillDatePeriodId()
          && bizInfo.getBillDatePeriodId() <= curPeriod.getLong("id")) {
        list.add(bizInfo);
      }
    }
    return list;
  }

  /**
   * Searches backwards for the earliest period a chain of back-dated changes reaches, treating
   * larger ids as later periods. Among records billed in [beginPeriodId, endPeriodId], a type 2
   * record ends the search at beginPeriodId, and type 1 records pull the minimum down to their
   * biz-date period. If the minimum moved, the search repeats over [minimum, period before begin].
   * Example: a P10 bill dated P7 gives P7; a P8 bill dated P5 then gives P5; the search stops when
   * nothing earlier appears.
   */
  private Long getAdjustMinPeriodId4Recur(Long beginPeriodId, Long endPeriodId) {
    boolean isTraceAdjust = false;
    Long minAdjustPeriodId = beginPeriodId;
    for (FaBizInfo bizInfo : bizInfoLst) {
      Long billDatePeriodId = bizInfo.getBillDatePeriodId();
      if (beginPeriodId > billDatePeriodId || billDatePeriodId > endPeriodId) {
        continue;
      }
      if (bizInfo.type == 2) {
        isTraceAdjust = true;
        break;
      }
      if (bizInfo.type == 1) {
        Long bizDatePeriodId = bizInfo.getBizDatePeriodId();
        // The biz-date period id is resolved lazily and cached on the record.
        if (bizDatePeriodId == null || bizDatePeriodId == 0) {
          DynamicObject bizDatePeriod = book.getPeriodGroup().getPeriod(bizInfo.bizDate, cardNumber);
          bizDatePeriodId = bizDatePeriod.getLong("id");
          bizInfo.setBizDatePeriodId(bizDatePeriodId);
        }
        if (bizDatePeriodId < minAdjustPeriodId) {
        	minAdjustPeriodId = bizDatePeriodId;
        }
      }
    }
    if (isTraceAdjust) {
      return beginPeriodId;
    }
    if (minAdjustPeriodId.compareTo(beginPeriodId) == 0) {
      return beginPeriodId;
    }
    // Without an earlier period, the upper bound stays at beginPeriodId.
    DynamicObject preBeginPeriod = book.getPeriodGroup().getPrevPeriod(beginPeriodId);
    Long preBeginPeriodId = null;
    if (preBeginPeriod != null) {
      preBeginPeriodId = preBeginPeriod.getLong("id");
    } else {
      preBeginPeriodId = beginPeriodId;
    }
    return getAdjustMinPeriodId4Recur(minAdjustPeriodId, preBeginPeriodId);
  }

  /**
   * 将业务数据按照业务时间排序，确定需要重新计提的期间，按区间分段逐段计提，并将结果刷新到卡片上
   */
  @Override
  public void depre() {
    // 1、加载当前期间相关的业务数据
    List<FaBizInfo> curPeriodBizInfoLst = getAdjustPeriodBizInfos(book.getCurPeriod(), book.getCurPeriod());

    // Type 2 records go to the true side and are handled as traced changes; type 4 records are
    // then dropped from the other side.
    Map<Boolean, List<FaBizInfo>> map = curPeriodBizInfoLst.stream().collect(Collectors.partitioningBy(
        new Predicate<FaBizInfo>() {
          @Override
          public boolean test(FaBizInfo v) {
            return v.type == 2;
          }
        }));
    List<FaBizInfo> notTraceBizInfoLst = map.get(false).stream().filter(new Predicate<FaBizInfo>() {
      @Override
      public boolean test(FaBizInfo v) {
        return v.type != 4;
      }
    }).collect(Collectors.toList());// 当前期间非追踪变更的业务
    List<FaBizInfo> traceBizInfoLst = map.get(true); // 当前期间追踪变更的业务
    // 2、确定最早变更日期，结合业务单据所在期间，来确定要重新计提的期间
    Date adjustDate = book.getCurPeriod().getDate("endDate"); // 本次开始计提的日期
    Date finAccountDate = finCard.getDate("finaccountDate");
    // 转入点的判断:
    // 1、卡片来源为调入
    // 2、财务入账日期在全局当前期间
    // 满足上述条件，则此卡片认为是新卡，从本期开始折旧
    boolean fromDispatch = "DISPATCH".equals(realCard.getString("sourceflag"))
        && book.getPeriodGroup().dateCmpToPeriod(finAccountDate, book.getCurPeriod()) == 0;
    // 转入月当期为新卡
    boolean dispatchAtNew = false;
    if (fromDispatch) {
      adjustDate = finAccountDate; // 本次开始计提的日期
      dispatchAtNew = true; // 转入月当期为新卡
    }
    // Only the first matching case applies: traced changes win; then a non-init card initialised
    // in the current period; then a non-dispatched card whose fin account date shares adjustDate's
    // period; otherwise the earliest biz date among the current records, if it precedes the period
    // end.
    if (!traceBizInfoLst.isEmpty()) {
      // 当前期间有追踪变更业务，本次计提事项期初为实卡入账日期
      adjustDate = realCard.getDate("realaccountdate");
    } else if (!isInitCard && finCard.getLong("period_id") == book.getCurPeriod().getLong("id")
        && isInitFromFinCard) { // 初始化卡不考虑
      // 当期初始化的卡片，期初为财务入账日期
      adjustDate = finCard.getDate("finaccountdate");
    } else if (!isInitCard && book.getPeriodGroup().cmdPeriodByDate(adjustDate, finAccountDate, null) == 0
        && !fromDispatch) { // 财务入账日期在当前期间，取实卡入账日期
      adjustDate = realCard.getDate("realaccountdate");
    } else if (curPeriodBizInfoLst.size() > 0) {
      // 从当前期间，所有业务发生变更来看，是否比本期期初早
      Date _adjustDate = curPeriodBizInfoLst.stream().map(v -> v.bizDate)
          .min(Date::compareTo).get();
      if (_adjustDate.compareTo(adjustDate) < 0) { // 获取所有业务发生日期中最先变更的日期
        adjustDate = _adjustDate;
      }
    }
    // _date marks the period whose stored snapshot recomputation starts from. It keeps the fin
    // account date unless the card is an init card or adjustDate is in a later period. When both
    // share a period and the card is not new with accumulated figures, or when adjustDate is
    // earlier and the card was not dispatched, adjustDate falls back to realaccountdate. Cards
    // initialised from the fin card in this period skip all of this.
    Date _date = finAccountDate;
    if (!isInitFromFinCard()){
      if (isInitCard || book.getPeriodGroup().cmdPeriodByDate(adjustDate, _date, cardNumber) > 0) {
        _date = adjustDate;
      } else if (book.getPeriodGroup().cmdPeriodByDate(adjustDate, _date, cardNumber) == 0) {
        if (!isNewCurPeriodWithAccum) {
          adjustDate = realCard.getDate("realaccountdate");
        }
      } else if (!fromDispatch) {
        // 本次调整所在期间早于财务入账，以实物入账日期为准
        adjustDate = realCard.getDate("realaccountdate");
      }
    }

    // _date所在期间早于当前期间时，需要从库中读取该期间的卡片数据进行回溯恢复
    if (book.getPeriodGroup().dateCmpToPeriod(_date, book.getCurPeriod()) < 0) {
      // The snapshot itself is loaded later by reverseToDepreBeginCard(), and only if the restore
      // branch below runs.
      needQueryBak = true;
      periodOfBak = book.getPeriodGroup().getPeriod(_date, cardNumber);
      logger.log("queryBakCard", periodOfBak);
    }

    Date curPeriodBeginDate = book.getCurPeriod().getDate("beginDate");
    Date curPeriodEndDate = book.getCurPeriod().getDate("endDate");
    // 单据在本期、业务日期在本期之后的未来业务需要回退
    List<FaBizInfo> futureBizLst = new ArrayList<>();
    // A record billed in this period but with a biz date after its end is undone before
    // recomputing. Reversing the latest audit first lets each old value restore the state that
    // existed before that record.
    for (FaBizInfo notTraceBizInfo : notTraceBizInfoLst) {
      if (book.getPeriodGroup().dateCmpToPeriod(notTraceBizInfo.billDate, book.getCurPeriod()) == 0
          && notTraceBizInfo.bizDate.compareTo(curPeriodEndDate) > 0) {

        futureBizLst.add(notTraceBizInfo);
      }
    }
    if (!futureBizLst.isEmpty()) {
      logger.begin("reverseFutureBiz");
      futureBizLst.sort((v1, v2) -> v2.auditDate.compareTo(v1.auditDate)); // 按审核日期倒序
      for (FaBizInfo futureBiz : futureBizLst) {
        reverseCard(futureBiz, finCard);
      }
      logger.end();
    }

    // 记录计提前的折旧数据
    BigDecimal accumDepreBeforeDepre = finCard.getBigDecimal("accumDepre");
    BigDecimal addupYearDepre = finCard.getBigDecimal("addupYearDepre");
    BigDecimal curPeriodBeginDepredAmount = finCard.getBigDecimal("depredAmount");
    BigDecimal restartaddeddepre = finCard.getBigDecimal("restartaddeddepre");
    BigDecimal restartdepreamount = finCard.getBigDecimal("restartdepreamount");
    logger.log("depreInfoBeforeRunDepre", accumDepreBeforeDepre, addupYearDepre, curPeriodBeginDepredAmount);

    List<DynamicObject> periodLst = null;
    boolean isReversed = false;
    // 处理跨期调整的业务
    if (curPeriodBeginDate.compareTo(adjustDate) <= 0
        && book.getPeriodGroup().cmdPeriodByDate(curPeriodBeginDate, book.getDepreEndDate(), cardNumber) == 0) {
      periodLst = new ArrayList<>();
      periodLst.add(book.getCurPeriod());
    } else {
      // 如果要重新计提的期间在本期期初之前，则以重新计提期间为基准，依次恢复期初的计提数据
      DynamicObject _period;
      if (needQueryBak) {
        // 将当前卡片的实物卡片及计提数据恢复到重新计提期间期初
        reverseToDepreBeginCard();
        _period = periodOfBak;

        logger.begin("reverseBakDepre");
        addValue(finCard, "accumDepre", "monthDepre", false);
        addValue(finCard, "addupYearDepre", "monthDepre", false);
        addValue(finCard, "depredAmount", "addidepreamount", false);

        addValue(finCard, "accumDepre", "restartaddeddepre", true);
        addValue(finCard, "addupYearDepre", "restartaddeddepre", true);
        addValue(finCard, "depredAmount", "restartdepreamount", true);
        logger.end();
        // Records are re-read from adjustDate onward, with superseded field changes removed,
        // replacing the current-period list.
        notTraceBizInfoLst = analyzeNoTraceBizBill(adjustDate);
      } else {
        _period = book.getCurPeriod();
      }
      // Bills dated in the restart period with biz dates not after the current period are undone,
      // latest audit first; because isReversed is now true, they are re-applied segment by segment
      // through updateCard.
      if (needQueryBak || book.getPeriodGroup().dateCmpToPeriod(adjustDate, book.getCurPeriod()) < 0) {
        // 需要重新计提时，回退单据在重新计提期间内的业务
        isReversed = true;
        List<FaBizInfo> bakPeriodBizLst = new ArrayList<>();
        for (FaBizInfo biz : notTraceBizInfoLst) {
          boolean condi = book.getPeriodGroup().dateCmpToPeriod(biz.billDate, _period) == 0
              && book.getPeriodGroup().dateCmpToPeriod(biz.bizDate, book.getCurPeriod()) <= 0;
          if (condi) { // 单据日期在重新计提期间内，且业务日期不晚于当前期间
            bakPeriodBizLst.add(biz);
          }
        }
        // 按审核日期倒序回退
        bakPeriodBizLst.sort((v1, v2) -> v2.auditDate.compareTo(v1.auditDate));
        if (!bakPeriodBizLst.isEmpty()) {
          logger.begin("reverseAdjustBiz");
          for (FaBizInfo bakPeriodBiz : bakPeriodBizLst) {
            reverseCard(bakPeriodBiz, finCard);
          }
          logger.end();
        }
      }
      // One entry per period from adjustDate to the depreciation end date; periodLst.get(0) below
      // needs this list to be non-empty.
      periodLst = book.getPeriodGroup().getPeriods(adjustDate, book.getDepreEndDate(), cardNumber);
    }

    // 3、加载追踪变更业务
    Set<String> traceFields = new HashSet<>();
    // Traced records are reloaded from adjustDate, one per field. When any exist, all depreciation
    // totals are zeroed and the traced values applied, so the segments rebuild the totals from
    // nothing.
    traceBizInfoLst = analyzeChangeTraceBizBill(adjustDate);
    boolean hasTraceAdjust = !traceBizInfoLst.isEmpty();
    // 是否有追踪变更业务
    if (hasTraceAdjust) {
      // 卡片折旧数据清零，后续按照业务发生的先后顺序重算
      logger.begin("traceAdjust");
      finCard.set("accumdepre", BigDecimal.ZERO);
      finCard.set("monthdepre", BigDecimal.ZERO);
      finCard.set("depredamount", BigDecimal.ZERO);
      finCard.set("addidepreamount", BigDecimal.ZERO);
      finCard.set("addupyeardepre", BigDecimal.ZERO);
      for (FaBizInfo traceInfo : traceBizInfoLst) {
        if (traceInfo.isRealCardField()) {
          // Keys use prefix 0 for real-card fields and 1 for fin-card fields, so a field with the
          // same name on the two cards stays distinct.
          traceFields.add("0" + traceInfo.getField());
        } else {
          traceFields.add("1" + traceInfo.getField());
        }
        updateCard(traceInfo, finCard);
      }
      logger.end();
    }

    // 第一个期间，为日期最早的期间，即adjustDate所在期间，或者当前期间
    DynamicObject firstPeriod = periodLst.get(0);
    periodNumber = new BigDecimal(firstPeriod.getInt("periodnumber"));
    // Split records shrink the card before segments are computed. Only splits billed after the
    // first period's end and outside the card's own period count, and their rates multiply
    // together starting from one. Example: rates 1/2 and 3/5 give 3/10, so an originalval of 10000
    // becomes 3000 at calcPrecision.
    List<FaBizInfo> splitBizInfoLst = curPeriodBizInfoLst.stream().filter(v -> v.isSplitCard())
        .collect(Collectors.toList());
    // 如果本期新生成的卡片，这里就不需要考虑拆分
    splitBizInfoLst = splitBizInfoLst.stream()
        .filter(v -> v.getBillDatePeriodId() != finCard.getLong(Fa.id("period")))
        .collect(Collectors.toList());
    // 考虑卡片拆分成子卡片后，从拆分月开始：
    // 1、计算拆分前卡片的动态数据及计划数据
    // 2、实际计提金额以拆分后子卡片的总金额为准
    splitBizInfoLst = splitBizInfoLst.stream()
        .filter(v -> v.billDate.compareTo(firstPeriod.getDate("enddate")) > 0).collect(Collectors.toList());
    Fraction splitRate = splitBizInfoLst.stream().map(v -> v.getSplitRate()).reduce(Fraction.ONE, Fraction::multiply);
    finCard.set("accumDepre",
        splitRate.multiply(finCard.getBigDecimal("accumDepre")).toBigDecimal(book.calcPrecision, RoundingMode.HALF_UP));
    finCard.set("originalval",
        splitRate.multiply(finCard.getBigDecimal("originalval")).toBigDecimal(book.calcPrecision, RoundingMode.HALF_UP));
    finCard.set("decval",
        splitRate.multiply(finCard.getBigDecimal("decval")).toBigDecimal(book.calcPrecision, RoundingMode.HALF_UP));
    finCard.set("preresidualval",
        splitRate.multiply(finCard.getBigDecimal("preresidualval")).toBigDecimal(book.calcPrecision, RoundingMode.HALF_UP));

    // 4、过滤非追踪变更业务
    List<FaBizInfo> bizInfoLst = notTraceBizInfoLst.stream()
        .filter(biz -> biz.getField() == null || !traceFields.contains((biz.isRealCardField() ? "0" : "1") + biz.getField()))
        .collect(Collectors.toList()); // 如果某个字段做过追踪变更，相应变更业务中的这个字段就失效了
    // 5、将所有业务信息，按照区间分段，形成一定数量的计提区间
    List<DepreSegment> depreSegmentLst = analyzeBizInfo(bizInfoLst, periodLst, adjustDate, fromDispatch, dispatchAtNew);
    // 6、按照区间分段的数据，依次计算累计折旧，本期折旧和折旧量

    if (ignoreDecVal) {
      finCard.set("decval", BigDecimal.ZERO);
    }

    // Category and policy come from the book's caches; a missing category or policy aborts with a
    // KDBizException naming the card.
    DynamicObject cate = getAssetCategory();
    if (cate == null) {
      throw new KDBizException(
          String.format(ResManager.loadKDString("卡片编码“%s”对应的资产类别为空。", "DepreCard_0", "fi-fa-business"),
              finCard.getString("number")));
    }
    this.policy = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(cate.getString("longnumber"),
        book.getAssetPolicyCache());
    if (this.policy == null) {
      throw new KDBizException(
          String.format(ResManager.loadKDString("卡片编码“%s”对应的资产类别没有配置资产政策。", "DepreCard_1", "fi-fa-business"),
              finCard.getString("number")));
    }
    // Policy flagged nodepre: both flags are cleared and the method returns before any segment
    // runs, leaving updateDBParam unset.
    if (this.policy.getBoolean("nodepre")) {
      logger.log("stopDepre", 5);
      this.needDepre = false; // 资产政策停止计提
      this.needPredictData = false;
      return;
    }
    this.depreTime = DepreTimeEnum.valueOf(this.policy.getString("depreTime"));
    logger.log("depreTime", depreTime);
    logger.begin("beginDepreSegs");
    logger.log("beginDepreSegs", finCard);

    BigDecimal lastParticalAmount = BigDecimal.ZERO; // 最后一个期间的零数折旧
    BigDecimal curMonthDepre = BigDecimal.ZERO; // 最后一个期间的折旧额

    int segSize = depreSegmentLst.size();
    int segEndIndex = segSize - 1;
    // Each segment is one period. For each one: re-apply its changes if the restore path ran,
    // reset the year total at the start of an accounting year, adjust the rate for the
    // depreciation time, then compute and add the amount unless a stop condition holds.
    for (int segIndex = 0; segIndex < segSize; segIndex++) {
      DepreSegment seg = depreSegmentLst.get(segIndex);
      boolean lastSeg = segIndex == segEndIndex; // 是否为最后一个折旧区间
      logger.begin(seg.getAlias());
      if (isReversed && !seg.bizLst.isEmpty()) {
        logger.begin("updateBiz");
        updateCard(seg, finCard);
        logger.end();
      }
      if (seg.isFirstSegOfAccountYear()) { // 会计年度第一个期间，清空本年累计折旧
        finCard.set("addupYearDepre", BigDecimal.ZERO);
      }
      // Read per segment from the card, so a depreMethod change applied by updateCard takes effect
      // from the segment where it was applied.
      DepreMethod method = (DepreMethod)book.objPool.get(finCard.get("depreMethod_id"), "fa_depreMethod", this::objToDepreMethod);
      // Rate changes apply only when the method honours the depreciation time, and only one branch
      // runs. The clear-value task zeroes the rate in its own period under CLEAR; otherwise NEW
      // shortens the last segment by one period, and CLEAR shortens the first segment of a traced
      // or new card by one period.
      if (method.getDepretimeEffective()) {
        Long curPeriodid = book.getCurPeriod().getLong("id");
        if (book.isClearValueDepre()) { // 残值清零任务中的期间
          if (book.getClearValuePeriodId().longValue() == curPeriodid.longValue()
              && DepreTimeEnum.CLEAR == depreTime) {
            seg.setRate(BigDecimal.ZERO);
          }
        } else if (DepreTimeEnum.NEW == depreTime && segIndex == segSize - 1) {
          // 最后一个区间全部清理或清除预提时，少计提一期
          if (seg.isAllClear() || clearPreDepre) {
            seg.setRate(seg.getRate().subtract(BigDecimal.ONE));
          }
        } else if (DepreTimeEnum.CLEAR == depreTime && segIndex == 0) {

          boolean fromDispatchInSeg = "DISPATCH".equals(realCard.getString("sourceflag"))
              && book.getPeriodGroup().dateCmpToPeriod(finAccountDate, seg.getBeginDate(), seg.getEndDate()) == 0;

          if (hasTraceAdjust || // 有追踪变更业务
              (!isInitCard && seg.isIncludeNew() && !isNewCurPeriodWithAccum) // 新卡
              || (!isInitCard && seg.isIncludeNew() && isNewCurPeriodWithAccum && fromDispatchInSeg) // 区间内调入的新卡
          ) {
            seg.setRate(seg.getRate().subtract(BigDecimal.ONE));
          }
        }
      }
      // Stop reasons are logged as codes: 1 means no periods or workload left, 2 nothing to
      // depreciate, 3 a rate that is not positive, 4 a use status that forbids it; 5 is the policy
      // stop above.
      BigDecimal leftValueToDepre = FinCardUtil.getLeftAmount(finCard); // 可折旧金额

      boolean hasValueToDepre = leftValueToDepre.compareTo(BigDecimal.ZERO) != 0;// 有金额就计提
      if(book.isHasValueDepreIsNetamountLargePreresidualval()) {
        hasValueToDepre = leftValueToDepre.compareTo(BigDecimal.ZERO) > 0;// 可折旧金额大于0才计提
      }
      String depreMethodType = method.getDepreMethodType();
      BigDecimal leftPeriodCountOrWorkload = FinCardUtil.getLeftPeriod(finCard); // 指示剩余折旧期间或工作总量
      boolean hasLeftPeriodOrWorkload = leftPeriodCountOrWorkload.compareTo(BigDecimal.ZERO) > 0; // 剩余折旧期间或工作总量大于0
      if (!hasLeftPeriodOrWorkload) {

        logger.log("stopDepre", 1);
      } else if (!hasValueToDepre) {
        logger.log("stopDepre", 2);
      } else if (seg.getRate().compareTo(BigDecimal.ZERO) <= 0) {
        logger.log("stopDepre", 3);

      } else if (ignoreUseStatus || canDepre(finCard)) {
        BigDecimal segmentDepre = leftValueToDepre; // 区间折旧额
        BigDecimal depredPeriodCount = leftPeriodCountOrWorkload; // 区间折旧期间数
        BigDecimal depredWorkLoadCount = leftPeriodCountOrWorkload; // 区间折旧工作量
        // 剩余期间或工作量不足本区间时，直接计提全部剩余金额
        if (leftPeriodCountOrWorkload.compareTo(seg.getRate()) > 0) {
          // Under CLEAR, the partially cleared amounts are added back for the compute call and
          // removed right after, so the method sees the card before the partial clear.
          boolean handleClear = seg.isHasPartClear() && depreAtClear();
          if (handleClear) {
            logger.begin("addPartClear");
            handlePartClear(finCard, seg, true);
            logger.end();
          }
          BigDecimal particleDepre = method.compute(this, seg);// 零数数额
          if (handleClear) {
            logger.begin("deductPartClear");
            handlePartClear(finCard, seg, false);
            logger.end();
          }
          // 期末数
          if (lastSeg && book.getPeriodGroup().dateCmpToPeriod(seg.getEndDate(), book.getCurPeriod()) == 0) {
            lastParticalAmount = particleDepre; // 只需要考虑最后一个区间的零数
          }
          // For method type 5, the counted amount is the workload recorded for this card and
          // segment, or 0 if there is none; other types count the segment's rate in periods.
          if (depreMethodType.equals("5")) {
            depredWorkLoadCount = book.getCardtoworkloadMap().get(FaDepreUtil.getFinCardWorkLoadKey(this, seg));
            if (depredWorkLoadCount == null) {
              depredWorkLoadCount = BigDecimal.ZERO;
            }
          } else {
            depredPeriodCount = seg.getRate();
          }
          segmentDepre = particleDepre.multiply(seg.getRate());// 区间摊销数
          if (depreMethodType.equals("5")) {
            // Caps the workload and amount at what remains; for period-based methods, a single
            // remaining period also takes the full remaining value.
            if (depredWorkLoadCount.compareTo(leftPeriodCountOrWorkload) > 0
                // 工作量法下区间折旧额超过可折旧金额的情况
                || (leftValueToDepre.compareTo(BigDecimal.ZERO) > 0 && segmentDepre.compareTo(leftValueToDepre) > 0)
                ) {
              depredWorkLoadCount = leftPeriodCountOrWorkload;
              segmentDepre = leftValueToDepre;
              logger.log("extractAllLeftValue", leftValueToDepre);
            }
          } else {
            if (leftPeriodCountOrWorkload.compareTo(BigDecimal.ONE) == 0 || (leftValueToDepre.compareTo(BigDecimal.ZERO) > 0 && segmentDepre.compareTo(leftValueToDepre) > 0)) {
              segmentDepre = leftValueToDepre;
              logger.log("extractAllLeftValue", leftValueToDepre);
            }
          }
        }
        // 考虑到工作量次数为0，金额（区间折旧额、每次折旧额）折旧为0的情况，在折旧逻辑中不应该去掉
        boolean noWorkLoadDepre = segmentDepre.compareTo(BigDecimal.ZERO) > 0 || !depreMethodType.equals("5");
        boolean workLoadDepre = segmentDepre.compareTo(BigDecimal.ZERO) != 0 || depreMethodType.equals("5");
        if (noWorkLoadDepre || workLoadDepre) {
          // Results accumulate directly on the card, so later segments see the reduced remaining
          // amount.
          addValue(finCard, "accumDepre", segmentDepre);
          addValue(finCard, "addupYearDepre", segmentDepre);
          if (depreMethodType.equals("5")) {
            addValue(finCard, "depredAmount", depredWorkLoadCount);
          } else {
            addValue(finCard, "depredAmount", depredPeriodCount);
          }
          if (lastSeg) {
            curMonthDepre = segmentDepre;
          }
        }
      } else {
        logger.log("stopDepre", 4);
      }
      // 推进到下一个期间号
      periodNumber = periodNumber.remainder(book.getYearPeriodCount()).add(BigDecimal.ONE);
      logger.end();
    }

    logger.end();
    BigDecimal accumDepre = finCard.getBigDecimal("accumDepre");
    BigDecimal depredAmount = finCard.getBigDecimal("depredAmount");

    accumDepre = setPrecision(accumDepre);
    // The month amount is the change in accumDepre over all segments. Example: 900 before and 1000
    // after give 100. The rate is 100 / originalval to 4 places (100 / 12000 gives 0.0083), and it
    // stays 0 when originalval is not positive. With restartaddeddepre 20, the stored monthdepre
    // is 120.
    BigDecimal monthDepre = accumDepre.subtract(accumDepreBeforeDepre);
    // 会计年度的第一个期间，本年累计折旧从本期开始
    if (book.getCurPeriod().getInt("periodnumber") == 1) {
      addupYearDepre = monthDepre;
    } else {
      addupYearDepre = addupYearDepre.add(monthDepre);
    }
    BigDecimal monthDepre_adjust = monthDepre.subtract(lastParticalAmount);// 末数不包含在调整数中
    BigDecimal addedDepreAmount = BigDecimal.ZERO;
    addedDepreAmount = depredAmount.subtract(curPeriodBeginDepredAmount);
    BigDecimal depreRate = BigDecimal.ZERO;
    if (finCard.getBigDecimal("originalval").compareTo(BigDecimal.ZERO) > 0) {
      depreRate = monthDepre.divide(finCard.getBigDecimal("originalval"), 4, RoundingMode.HALF_UP);
    }

    monthDepre = monthDepre.add(restartaddeddepre);
    addedDepreAmount = addedDepreAmount.add(restartdepreamount);
    
    monthDepre = setPrecision(monthDepre);
    accumDepre = setPrecision(accumDepre);
    monthDepre_adjust = setPrecision(monthDepre_adjust);
    addupYearDepre = setPrecision(addupYearDepre);

    // 设置卡片本期折旧相关
    finCard.set("monthdepre", monthDepre);
    finCard.set("monthdeprerate", depreRate);
    finCard.set("depredamount", depredAmount);
    finCard.set("addidepreamount", addedDepreAmount);
    finCard.set("accumdepre", accumDepre);
    finCard.set("addupyeardepre", addupYearDepre);
    finCard.set("curmonthdepre", curMonthDepre);// 本期实际计提金额，一般会包含末数

    // The net figures use the original value and decval read in the constructor, not the split- or
    // clear-adjusted values now on the card.
    BigDecimal netWorth = beforeOriginalVal.subtract(accumDepre);
    BigDecimal netAmount = netWorth.subtract(this.beforeDecVal);
    finCard.set("networth", netWorth);
    finCard.set("netamount", netAmount);
    // 出现负数时只记录提示信息，不生成更新参数
    if (netWorth.compareTo(BigDecimal.ZERO) < 0) {
      alterStr = String.format(ResManager.loadKDString("卡片编码“%s”净值为负数。", "DepreCard_2", "fi-fa-business"), cardNumber);
    } else if (netAmount.compareTo(BigDecimal.ZERO) < 0) {
      alterStr = String.format(ResManager.loadKDString("卡片（编码：%s）的净额为负数。", "DepreCard_3", "fi-fa-business"),
          cardNumber);
    } else if (accumDepre.compareTo(BigDecimal.ZERO) < 0) {
      alterStr = String.format(ResManager.loadKDString("卡片编码“%s”累计折旧为负数。", "DepreCard_4", "fi-fa-business"),
          cardNumber);
    } else {
      if (depredAmount.compareTo(this.beforeDepredAmount) == 0
          && monthDepre.compareTo(this.beforeMonthDepre) == 0) {
        needDepre = false; // 计提数据没有发生变化，不需要走折旧流程
      }
      if (addedDepreAmount.compareTo(BigDecimal.ZERO) == 0 && monthDepre.compareTo(BigDecimal.ZERO) == 0) {
        needPredictData = false; // 计划数据没有发生变化，不需要计算预测数据
      }
      // When the card's business period is older than the current one, it moves to the current
      // period and the monthly change totals restart at zero; the yearly original value change
      // restarts only in period 1.
      long bizPeriodId = finCard.getLong("bizperiod_id");
      if (bizPeriodId < book.getCurPeriod().getLong("id")) {
        bizPeriodId = book.getCurPeriod().getLong("id");
        finCard.set("bizPeriod", book.getCurPeriod());
        finCard.set("monthorigvalchg", BigDecimal.ZERO);
        finCard.set("monthdeprechg", BigDecimal.ZERO);
        if (book.getCurPeriod().getInt("periodnumber") == 1) { // 会计年度第一个期间
          finCard.set("yearorigvalchg", BigDecimal.ZERO);
        }
        finCard.set("monthaccumdeprechg", BigDecimal.ZERO);
      }
      BigDecimal monthorigvalchg = finCard.getBigDecimal("monthorigvalchg");
      BigDecimal monthdeprechg = finCard.getBigDecimal("monthdeprechg");
      BigDecimal yearorigvalchg = finCard.getBigDecimal("yearorigvalchg");
      BigDecimal monthaccumdeprechg = finCard.getBigDecimal("monthaccumdeprechg");

      // Consumers of getUpdateDBParam read these by position, so the order is fixed: the month
      // results, the net figures, a false flag, the business period id, the four change totals,
      // and the fin card id last.
      this.updateDBParam = new Object[] {monthDepre, depreRate, depredAmount, addedDepreAmount, accumDepre,
          addupYearDepre, netWorth, netAmount, false, bizPeriodId, monthorigvalchg, monthdeprechg, yearorigvalchg,
          monthaccumdeprechg, finCard.get("id")};
      logger.log("depreResult", this, accumDepreBeforeDepre, restartaddeddepre, restartdepreamount);
    }

  }

  private boolean depreAtClear() {
    return DepreTimeEnum.CLEAR == depreTime;
  }

  /**
   * Applies a segment's records in list order, which is biz-date order as built by analyzeBizInfo.
   */
  private void updateCard(DepreSegment seg, DynamicObject finCard) {
    for (FaBizInfo biz : seg.bizLst) {
      logger.begin(biz.getAlias());
      updateCard(biz, finCard);
      logger.end();
    }
  }

  /**
   * Applies one record forward. All-clear records change nothing, partial clears subtract the
   * cleared amounts, records with a new value overwrite the field on the real or fin card, and the
   * rest add their BigDecimal difference to the numeric field.
   */
  private void updateCard(FaBizInfo biz, DynamicObject finCard) {
    if (biz.isAllClear()) {
      // 全部清理的业务不更新卡片数据
    } else if (biz.isPartClear()) {
      handlePartClear(finCard, biz, false);
    } else if (biz.getNewValue() != null) {
      if (biz.isRealCardField()) {
        DynamicObject realcard = finCard.getDynamicObject("realcard");
        realcard.set(biz.getField(), biz.getNewValue());
      } else {
        finCard.set(biz.getField(), biz.getNewValue());
      }
      logger.log("updateCard", biz, true);
    } else {
      addValue(finCard, biz.getField(), (BigDecimal)biz.getDiffValue());
    }

  }

  /**
   * dir is +1 to add back and -1 to remove the partially cleared accumulated depreciation,
   * original value, decval and residual value.
   */
  private void handlePartClear(DynamicObject finCard, FaBizInfo biz, boolean add) {
    BigDecimal dir = BigDecimal.ONE;
    if (!add) {
      dir = dir.negate();
    }
    addValue(finCard, "accumDepre", biz.getPartClearAccumDepre().multiply(dir));
    addValue(finCard, "originalval", biz.getPartClearOriginalVal().multiply(dir));
    addValue(finCard, "decval", biz.getPartClearDecVal().multiply(dir));
    addValue(finCard, "preresidualval", biz.getPartClearResidualVal().multiply(dir));
  }

  private void handlePartClear(DynamicObject finCard, DepreSegment seg, boolean add) {
    seg.bizLst.stream().filter(v -> v.isPartClear()).forEach(v -> handlePartClear(finCard, v, add));
  }

  /**
   * Mirrors updateCard for one record: partial clears are added back, including into
   * addupYearDepre, old values are restored, and differences are subtracted. Callers run it latest
   * audit first so stacked changes unwind in reverse.
   */
  private void reverseCard(FaBizInfo futureBiz, DynamicObject finCard) {
    logger.begin(futureBiz.getAlias());
    if (futureBiz.isAllClear()) {
      // 全部清理的业务不回退卡片数据
    } else if (futureBiz.isPartClear()) {
      handlePartClear(finCard, futureBiz, true);
      addValue(finCard, "addupYearDepre", futureBiz.getPartClearAccumDepre());// 累计数影响到本年累计
    } else if (futureBiz.getOldValue() != null) {
      if (futureBiz.isRealCardField()) {
        DynamicObject realCard = finCard.getDynamicObject("realcard");
        realCard.set(futureBiz.getField(), futureBiz.getOldValue());
      } else {
        finCard.set(futureBiz.getField(), futureBiz.getOldValue());
      }
      logger.log("updateCard", futureBiz, false);
    } else {
      addValue(finCard, futureBiz.getField(), ((BigDecimal)futureBiz.getDiffValue()).negate());
    }
    logger.end();
  }

  /**
   * Loader handed to the book's object pool for a depreciation method id. Types 4 to 7 use
   * SystemDepreMethod. Type 1 flattens the rate table into one list, year by year and then period
   * by period. Types 2 and 3 read their formula, or their base and multiple. Any other type
   * throws.
   */
  private DepreMethod objToDepreMethod(Object methodPk) {
    DynamicObject depremethodObj = BusinessDataServiceHelper.loadSingleFromCache(methodPk, "fa_depremethod");
    if (depremethodObj == null) {
      throw new KDBizException(
          String.format(ResManager.loadKDString("卡片编码“%s”的折旧方法基础数据不存在。", "DepreCard_5", "fi-fa-business"),
              cardNumber));
    }
    String type = depremethodObj.getString("type");
    boolean deductresidualval = depremethodObj.getBoolean("deductresidualval");
    switch (type) {
      case "7":
        return new SystemDepreMethod(type, book);
      case "5":// 工作量法
        return new SystemDepreMethod(type, book);
      case "4":
        return new SystemDepreMethod(type, book);
      case "6":
        return new SystemDepreMethod(type, book);
      case "1": {// 折旧率法
        List<BigDecimal> depreRateData = new ArrayList<>();
        for (DynamicObject depreYear : depremethodObj.getDynamicObjectCollection("entry_year")) { // 年
          for (DynamicObject deprePeriod : depreYear.getDynamicObjectCollection("entry_period")) { // 每期的折旧率
            BigDecimal perioddeprerate = deprePeriod.getBigDecimal("perioddeprerate");
            perioddeprerate = stripPercent(perioddeprerate);
            depreRateData.add(perioddeprerate);
          }
        }
        return new RateDepreMethod(depreRateData, deductresidualval, type, book);
      }
      case "2": {// 自定义公式法
        String formula = depremethodObj.getString("customformula");
        return new FormulaDepreMethod(formula, type, book);
      }
      case "3": {
        String base = depremethodObj.getString("base");
        BigDecimal times = stripPercent(depremethodObj.getBigDecimal("times"));
        return new SubtractDepreMethod(base, deductresidualval, times, type, book);
      }
      default :
        throw new KDBizException(ResManager.loadKDString("暂不支持此类折旧方法。", "DepreCard_6", "fi-fa-business"));
    }
  }

  /**
   * Turns a percentage into a fraction with two more decimals than the input, so no digits are
   * lost: 5.25 at scale 2 becomes 0.0525 at scale 4.
   */
  private BigDecimal stripPercent(BigDecimal perioddeprerate) {
    int precision = perioddeprerate.scale() + 2; // 折旧率百分比%转化为小数精度
    perioddeprerate = perioddeprerate.divide(new BigDecimal("100"), precision, BigDecimal.ROUND_HALF_UP);
    return perioddeprerate;
  }

  /**
   * Reads the isdepre flag of the real card's current use status, which reverseToDepreBeginCard
   * may have replaced.
   */
  private boolean canDepre(DynamicObject fincard) {
    // 根据卡片使用状态判断是否计提
    DynamicObject useStatus = getUseStatus();
    boolean isDepre = useStatus.getBoolean("isDepre");
    return isDepre;
  }

  /**
   * Zero of any scale comes back as BigDecimal.ZERO; other values round half-up to book.precision,
   * so 10.125 becomes 10.13 at precision 2.
   */
  private BigDecimal setPrecision(BigDecimal amount) {
    if (amount.compareTo(BigDecimal.ZERO) == 0) {
      return BigDecimal.ZERO;
    }
    return amount.setScale(book.precision, RoundingMode.HALF_UP);
  }

  /**
   * Builds one segment per period, each with rate 1. Records are consumed in list order through
   * one shared index, and each record dated on or before a segment's end joins that segment, so
   * the list must be sorted by biz date. An all-clear record ends the segment list at its period.
   * Once dynamic turns true, through dynamicBeginDate or a type 1 record, it stays true for all
   * later segments.
   */
  private List<DepreSegment> analyzeBizInfo(List<FaBizInfo> bizInfoLst, List<DynamicObject> periodLst,
      Date adjustDate, boolean fromDispatch, boolean dispatchAtNew) {
    List<DepreSegment> depreSegmentStack = new LinkedList<>();
    boolean dynamic = false;
    if (dynamicBeginDate != null && dynamicBeginDate.compareTo(adjustDate) <= 0) {// 动态折旧开始日期不晚于调整日期
      dynamic = true;
    }
    int bizIndex = 0;
    for (DynamicObject period : periodLst) {
      DepreSegment seg = new DepreSegment();
      seg.setBeginDate(period.getDate("beginDate"));
      seg.setEndDate(period.getDate("endDate"));
      seg.setPeriodId((Long)period.get("id"));
      seg.setRate(BigDecimal.ONE);
      seg.setFirstSegOfAccountYear(period.getInt("periodnumber") == 1);
      boolean includeNew = false;

      // 调入卡也算新卡
      if (!isInitCard && !fromDispatch) {
        // For a card that is neither an init card nor dispatched, segments starting no later than
        // the fin account period count as new. A dispatched card is new in every segment when
        // dispatched in the current period; otherwise an init card is never new.
        includeNew = book.getPeriodGroup().cmdPeriodByDate(seg.getBeginDate(), finCard.getDate("finaccountdate"), cardNumber) <= 0;// 区间不晚于财务入账日期所在期间
      } else if (dispatchAtNew) {
        // 调入当期为新卡
        includeNew = true;
      }

      seg.setIncludeNew(includeNew);
      // 取区间内最终影响折旧的业务
      for (; bizIndex < bizInfoLst.size(); bizIndex++) {
        FaBizInfo biz = bizInfoLst.get(bizIndex);
        if (biz.bizDate.compareTo(seg.getEndDate()) > 0) {
          break;
        } else {
          seg.addBiz(biz);
          dynamic |= biz.type == 1;
          if (biz.isAllClear()) {
            seg.setAllClear(Boolean.TRUE);
            break;
          }
          if (biz.isPartClear()) {
            seg.setHasPartClear();
          }
        }
      }
      seg.setDynamic(dynamic); // 动态折旧标志
      depreSegmentStack.add(seg);
      if (seg.isAllClear()) {
        return depreSegmentStack;
      }
    }

    return depreSegmentStack;
  }

  /**
   * All card arithmetic goes through here, so each change is logged.
   */
  private void addValue(DynamicObject fincard, String field, BigDecimal diffValue) {
    logger.log("addValue", field, diffValue);
    BigDecimal value = fincard.getBigDecimal(field);
    value = value.add(diffValue);
    fincard.set(field, value);
  }

  /**
   * field += field2（add为false时减去field2）
   * 
   * @param fincard
   * @param field
   * @param field2
   * @param add
   */
  private void addValue(DynamicObject fincard, String field, String field2, boolean add) {
    BigDecimal diffValue = fincard.getBigDecimal(field2);
    if (!add) {
      diffValue = diffValue.negate();
    }
    addValue(fincard, field, diffValue);
  }

  /**
   * 分析不需要追踪的变更业务数据
   * 
   * @param adjustDate
   * @return
   */
  private List<FaBizInfo> analyzeNoTraceBizBill(Date adjustDate) {
    // Records are taken in audit order. The first all-clear stops the scan, so every later record
    // is ignored, and that all-clear itself is placed last.
    List<FaBizInfo> bizInfoLst = getNoTraceBizInfo(adjustDate);
    bizInfoLst.sort((v1, v2) -> v1.auditDate.compareTo(v2.auditDate));// 按审核日期正序
    FaBizInfo clearAllBizInfo = null;
    Map<String, List<FaBizInfo>> field2BizList = new HashMap<>(16);
    List<FaBizInfo> notFieldBizList = new LinkedList<>();
    for (FaBizInfo bizInfo : bizInfoLst) {

      if (bizInfo.isAllClear()) {
        clearAllBizInfo = bizInfo;
        break;
      }
      if (bizInfo.getField() == null || bizInfo.getField().length() == 0) {
        notFieldBizList.add(bizInfo);
      } else {
        List<FaBizInfo> tempBizList = field2BizList.get(bizInfo.getField());
        if (tempBizList == null) {
          tempBizList = new LinkedList<>();
          field2BizList.put(bizInfo.getField(), tempBizList);
        }
        tempBizList.add(bizInfo);
        if (bizInfo.getBizDatePeriodId() != null && bizInfo.getBizDatePeriodId() != 0) {
          continue;
        }
        DynamicObject periodId = book.getPeriodGroup().getPeriod(bizInfo.bizDate, cardNumber);
        bizInfo.setBizDatePeriodId(periodId.getLong("id"));
      }
    }
    //每个属性保存最后一个需要的数据
    for (Map.Entry<String, List<FaBizInfo>> entry : field2BizList.entrySet()) {
      Set<FaBizInfo> loseBizInfoSet = new HashSet<>(16);
      List<FaBizInfo> tempBizList = entry.getValue();
      //通过倒序循环将被覆盖的数据找出来，保存到loseBizInfoSet
      for (int i = tempBizList.size() - 1; i >= 1; i--) {
        FaBizInfo faBizInfo = tempBizList.get(i);
        for (int j = i - 1; j >= 0; j--) {
          FaBizInfo prevFaBizInfo = tempBizList.get(j);
          if (!loseBizInfoSet.contains(prevFaBizInfo)
              && prevFaBizInfo.getBizDatePeriodId() >= faBizInfo.getBizDatePeriodId()) {
            loseBizInfoSet.add(prevFaBizInfo);
          }
        }
      }
      //删除需要抛弃的数据
      tempBizList.removeAll(loseBizInfoSet);
    }
    // Survivors and field-less records are merged in biz-date order, with the all-clear appended
    // last so analyzeBizInfo stops there.
    List<FaBizInfo> bizInfoLst2 = new LinkedList<>();
    for(List<FaBizInfo> list: field2BizList.values()) {
      bizInfoLst2.addAll(list);
    }
    bizInfoLst2.addAll(notFieldBizList);
    //按业务发生日期排序
    bizInfoLst2.sort((v1,v2) -> v1.bizDate.compareTo(v2.bizDate));
    if (clearAllBizInfo != null) {
      bizInfoLst2.add(clearAllBizInfo);
    }
    return bizInfoLst2;

  }

  /**
   * 分析需要追踪的变更业务数据，每个字段只保留审核日期最晚的一条
   * 
   * @param adjustDate
   * @return
   */
  private List<FaBizInfo> analyzeChangeTraceBizBill(Date adjustDate) {
    // Example: records x audited at a1, x at a2 and y at a3 sort into that order. Only x at a2 and
    // y at a3 are kept, because each field's last entry is the one followed by a different field.
    List<FaBizInfo> bizInfoLst = getTraceBizInfo(adjustDate);
    bizInfoLst.sort(new Comparator<FaBizInfo>() {
      @Override
      public int compare(FaBizInfo arg0, FaBizInfo arg1) {
        if (arg0.getField().equals(arg1.getField())) {
          return arg0.auditDate.compareTo(arg1.auditDate);
        } else {
          return arg0.getField().compareTo(arg1.getField());
        }
      }
    });// 按字段、审核日期正序
    List<FaBizInfo> bizInfoLstResult = new ArrayList<>(bizInfoLst.size() * 8 / 10);
    for (int i = 0; i < bizInfoLst.size(); i++) {
      FaBizInfo bizInfo = bizInfoLst.get(i);
      String field = bizInfo.getField();
      FaBizInfo nextBizInfo = null;
      String nextField = "";
      if (i + 1 < bizInfoLst.size()) {
        nextBizInfo = bizInfoLst.get(i + 1);
        nextField = nextBizInfo.getField();
      }
      if (!field.equals(nextField)) {
        bizInfoLstResult.add(bizInfo);
      }
    }
    return bizInfoLstResult;
  }

  private List<FaBizInfo> getNoTraceBizInfo(Date adjustDate) {
    // 排除类型为2和4的业务，只取业务日期不早于调整日期的
    return bizInfoLst.stream().filter(v -> v.type != 2 && v.type != 4 && v.bizDate.compareTo(adjustDate) >= 0)
        .collect(Collectors.toList());
  }

  private List<FaBizInfo> getTraceBizInfo(Date adjustDate) {
    return bizInfoLst.stream().filter(v -> v.type == 2 && v.bizDate.compareTo(adjustDate) >= 0)
        .collect(Collectors.toList()); // 业务日期不早于调整日期的追踪变更
  }

  @Override
  public DepreBook getBook() {
    return book;
  }

  @Override
  public DynamicObject getFinCard() {
    return finCard;
  }

  /**
   * Looked up through the book's objPool by the real card's category id, with objToAssetCat as the
   * loader.
   */
  private DynamicObject getAssetCategory() {
    return (DynamicObject)book.objPool
        .get(this.realCard.getLong("assetcat_id"), "fa_assetcategory", this::objToAssetCat);
  }

  /**
   * Looked up through the book's objPool by the real card's use status id, with objToUseStatus as
   * the loader.
   */
  private DynamicObject getUseStatus() {
    return (DynamicObject)book.objPool
        .get(this.realCard.getLong("usestatus_id"), "fa_usestatus", this::objToUseStatus);
  }

  /**
   * Only id and longnumber are queried; depre() needs longnumber to find the asset policy.
   */
  private DynamicObject objToAssetCat(Object assetCategoryId) {
    DynamicObject assetCategoryObj =
        QueryServiceHelper.queryOne("fa_assetcategory", "id, longnumber", new QFilter("id", "=", assetCategoryId).toArray());
    return assetCategoryObj;
  }

  /**
   * Only id and isdepre are queried, which is all canDepre reads.
   */
  private DynamicObject objToUseStatus(Object useStatusId) {
    DynamicObject useStatusObj =
        QueryServiceHelper.queryOne("fa_usestatus", "id, isdepre", new QFilter("id", "=", useStatusId).toArray());
    return useStatusObj;
  }

  public boolean isNeedQueryBak() {
    return needQueryBak;
  }

  public DynamicObject getPeriodOfBak() {
    return periodOfBak;
  }

  @Override
  public boolean isNeedDepre() {
    return needDepre;
  }

  @Override
  public DynamicObject getRealCard() {
    return realCard;
  }

  @Override
  public Object[] getUpdateDBParam() {
    return updateDBParam;
  }

  @Override
  public void setIgnoreDecVal(boolean ignoreDecVal) {
    this.ignoreDecVal = ignoreDecVal;
  }

  @Override
  public void setClearPreDepre(boolean clearPreDepre) {
    this.clearPreDepre = clearPreDepre;
  }

  @Override
  public boolean isClearPreDepre() {
    return this.clearPreDepre;
  }

  @Override
  public DepreLogger getLogger() {
    return this.logger;
  }

  @Override
  public void setDynamicBeginDate(Date dynamicBeginDate) {
    this.dynamicBeginDate = dynamicBeginDate;
  }

  public boolean isInitFromFinCard() {
    return isInitFromFinCard;
  }

  /**
   * Keeps the raw flag in isNewCurPeriodWithAccum, but isInitFromFinCard is true only when the
   * card's period is also the current period.
   */
  @Override
  public void setInitFromFinCard(boolean initFromFinCard) {
    this.isNewCurPeriodWithAccum = initFromFinCard;
    this.isInitFromFinCard =
        initFromFinCard && finCard.getLong("period_id") == book.getCurPeriod().getLong("id");
  }

  @Override
  public BigDecimal getPreUseYear() {
    return this.preUseYear;
  }

  @Override
  public boolean isNeedPredictData() {
    return needPredictData;
  }

  public void setNeedPredictData(boolean needPredictData) {
    this.needPredictData = needPredictData;
  }

  /**
   * Whole years already depreciated, rounded down: depredamount 30 at 12 periods per year gives 2.
   */
  @Override
  public BigDecimal getUsedYear() {
    BigDecimal depredAmount = finCard.getBigDecimal("depredamount");
    BigDecimal yearPeriodCount = book.getYearPeriodCount();
    BigDecimal usedYear = new Fraction(depredAmount, yearPeriodCount).toBigDecimal(0, RoundingMode.DOWN);
    return usedYear;
  }

  /**
   * Loads the fin card row for the same master card and depreciation use whose bizperiod is not
   * after periodOfBak and whose endperiod is after it. If there is none, it falls back to the row
   * with the earliest bizperiod, which expects at least one row to exist. The row's values, method
   * and depreciation fields overwrite the card.
   */
  private void reverseToDepreBeginCard() {

    String selectFields =
        Fa.comma("originalval", "decval", "preresidualval", "preusingamount", "depremethod", "monthdepre",
                "accumdepre", "addupyeardepre", "depredamount", "addidepreamount", "restartaddeddepre",
                "restartdepreamount", "realcard.usestatus usestatus", "realcard.realaccountdate realaccountdate");
    DynamicObject periodOfBak = getPeriodOfBak();
    Object periodOfBakId = periodOfBak.get("id");
    DynamicObject finCard = getFinCard();
    DynamicObject realCard = finCard.getDynamicObject("realcard");
    QFilter[] filters = {new QFilter("realcard.masterid", "=", realCard.get("masterId")),
        new QFilter("depreuse", "=", book.getDepreUse().getPkValue()),
        new QFilter("bizperiod", "<=", periodOfBakId), new QFilter("endperiod", ">", periodOfBakId)};
    DynamicObject reverseData = QueryServiceHelper.queryOne("fa_card_fin", selectFields, filters);
    if (reverseData == null) {
      // 取业务期间最早的一条记录
      filters = new QFilter[] {new QFilter("realcard.masterid", "=", realCard.get("masterId")),
          new QFilter("depreuse", "=", book.getDepreUse().getPkValue())};
      reverseData = QueryServiceHelper.query("fa_card_fin", selectFields, filters, "bizperiod asc", 1).get(0);
    }
    finCard.set("originalval", reverseData.get("originalval"));
    finCard.set("decval", reverseData.get("decval"));
    finCard.set("preresidualval", reverseData.get("preresidualval"));
    finCard.set("preusingamount", reverseData.get("preusingamount"));
    finCard.set("depremethod", reverseData.get("depremethod"));
    finCard.set("monthdepre", reverseData.get("monthdepre"));
    finCard.set("accumdepre", reverseData.get("accumdepre"));
    finCard.set("addupyeardepre", reverseData.get("addupyeardepre"));
    finCard.set("depredamount", reverseData.get("depredamount"));
    finCard.set("addidepreamount", reverseData.get("addidepreamount"));
    finCard.set("restartaddeddepre", reverseData.get("restartaddeddepre"));
    finCard.set("restartdepreamount", reverseData.get("restartdepreamount"));

    // The use status is restored too because canDepre reads it during the segment loop.
    realCard.set("usestatus_id", reverseData.get("usestatus"));
    realCard.set("realaccountdate", reverseData.get("realaccountdate"));
  }

  @Override
  public BigDecimal getPredictDepre() {
    return predictDepre;
  }

  @Override
  public BigDecimal getPeriodNumber() {
    return periodNumber;
  }

  public Date getDispatchDate() {
    return dispatchDate;
  }

  @Override
  public void setDispatchDate(Date dispatchDate) {
    this.dispatchDate = dispatchDate;
  }

  @Override
  public String toString() {
    return "DepreCard [finCard=" + finCard + "]";
  }

  @Override
  public String getCardNumber() {
    return this.cardNumber;
  }

  @Override
  public String getAlterStr() {
    return this.alterStr;
  }

  @Override
  public void setBizInfoLst(List<FaBizInfo> bizInfoLst) {
    this.bizInfoLst = bizInfoLst;
  }

  public boolean isIgnoreUseStatus() {
    return ignoreUseStatus;
  }

  @Override
  public void setIgnoreUseStatus(boolean ignoreUseStatus) {
    this.ignoreUseStatus = ignoreUseStatus;
  }
}
