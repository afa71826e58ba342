/*
 * Recalculates one fixed-asset financial card's depreciation for the book's current period,
 * counting depreciation by days. The constructor takes snapshots of the card's values and removes
 * the depreciation already booked this period. depre() reads the business records set through
 * setBizInfoLst, so that setter must be called first. depre() then picks an adjustment date and
 * undoes changes that fall in or after the restart period, reloading an earlier card state if
 * needed. It then replays tracked and untracked changes across period segments split into day
 * segments, and adds up each segment's amount from the configured method. finCard is changed in
 * place throughout, and the final figures are written back to it and packed into updateDBParam.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.DepreTimeEnum;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.common.util.Fa;

/**
 * Holds the state for a single card. The constructor, depre(), the setters called before depre()
 * and the getters read afterwards all share these fields.
 */
public class DayDepreCard implements DepreAlgoInter {
    /**
     * Asset policy found in depre() from the asset category's long number. It stays null until
     * depre() gets that far.
     */
    private DynamicObject policy = null;
    /**
     * Set from the policy only after the nodepre check passes, so it stays null for policies that
     * skip depreciation.
     */
    private DepreTimeEnum depreTime = null;

    /**
     * The card being recalculated. Reversal, replay and result writing all mutate this one
     * instance, and getFinCard hands out the same object.
     */
    private final DynamicObject finCard;
    /**
     * True when the card has no period (period_id is 0). This changes how adjustDate, _date and
     * includeNew are chosen.
     */
    private final boolean isInitCard;
    /**
     * Only true when setInitFromFinCard received true and the card's period_id equals the current
     * period's id.
     */
    private boolean isInitFromFinCard;
    /**
     * The raw flag passed to setInitFromFinCard, without the period check. It decides whether
     * adjustDate falls back to realaccountdate.
     */
    private boolean isNewCurPeriodWithAccum;

    private final String cardNumber;

    /**
     * Snapshots taken before the constructor removes this period's depreciation. Original value
     * and decrease value feed net worth and net amount. Month depreciation and depreciated amount
     * are compared with the new results to decide needDepre.
     */
    private final BigDecimal beforeOriginalVal;
    private final BigDecimal beforeDecVal;
    private final BigDecimal beforeMonthDepre;
    private final BigDecimal beforeDepredAmount;

    /**
     * Cleared when the policy is nodepre or when the recalculated depredAmount and monthDepre both
     * equal the snapshots.
     */
    private boolean needDepre = true;
    private boolean needPredictData = true;
    /**
     * Expected life in whole years, at least 1, derived by analyzeYearInfo.
     */
    private BigDecimal preUseYear;

    /**
     * Period-of-year counter. It starts at the first recalculated period's number and advances
     * once per day segment that reaches the end of the loop, wrapping at the book's year period
     * count.
     */
    private BigDecimal periodNumber;

    private final DynamicObject realCard;

    private final DepreBook book;

    /**
     * Every business record for the card, supplied by setBizInfoLst. Several methods here read it
     * and fill in missing period ids, and the clear-date shift in depre() moves record dates in
     * place.
     */
    private List<FaBizInfo> bizInfoLst;

    /**
     * When this is set and not later than the adjustment date, every segment built by
     * analyzeBizInfo is marked dynamic.
     */
    private Date dynamicBeginDate = null;

    private Date dispatchDate = null;

    /**
     * Set by depre() when the date that decides the restart falls in a period before the current
     * one. The card is then reloaded from its stored state for periodOfBak.
     */
    private boolean needQueryBak;

    private DynamicObject periodOfBak;

    /**
     * Positional values for the database update, built at the end of depre(). The order must match
     * whatever consumes getUpdateDBParam.
     */
    private Object[] updateDBParam;
    // 是否忽略减值准备
    private boolean ignoreDecVal;
    /**
     * Only stored and returned here. clearPreBizDate, when set, truncates every day segment at
     * that date.
     */
    private boolean clearPreDepre = false;
    private Date clearPreBizDate = null;
    private BigDecimal predictDepre = BigDecimal.ZERO;
    private final DepreLogger logger;
    private String alterStr;

    private BigDecimal restartaddeddepre = BigDecimal.ZERO;
    /**
     * When true, the use-status isDepre check is skipped, so only the remaining days and the
     * remaining value can stop depreciation.
     */
    private boolean ignoreUseStatus = false;

    /**
     * Captures the before-values, picks the analyze-mode logger when the book asks for it, and
     * backs out the current period's booked amounts. For example, accumDepre 1000 with monthDepre
     * 100 becomes 900. monthDepre itself is left unchanged on the card.
     */
    public DayDepreCard(DynamicObject fincard, DepreBook book) {
        finCard = fincard;
        cardNumber = finCard.getString("number");
        isInitCard = finCard.getLong("period_id") == 0L;
        beforeOriginalVal = fincard.getBigDecimal("originalval");
        beforeDecVal = fincard.getBigDecimal("decval");
        beforeMonthDepre = fincard.getBigDecimal("monthdepre");
        beforeDepredAmount = fincard.getBigDecimal("depredamount");
        realCard = (DynamicObject) fincard.get("realcard");
        this.book = book;
        if (book.isAnalyzeMode()) {
            logger = new DepreLogger4Analyze(book);
        } else {
            logger = new DepreLogger();
        }

        // 扣除卡片上本期已计提的折旧
        logger.begin("reverseCurDepre");
        // Subtracting monthDepre from both accumulated figures and addidepreamount from
        // depredAmount restores the state at the start of the period. Without this, replaying the
        // period would count its depreciation twice.
        addValue(finCard, "accumDepre", "monthDepre", false);
        addValue(finCard, "addupYearDepre", "monthDepre", false);

        addValue(finCard, "depredAmount", "addidepreamount", false);
        logger.end();

        // Derives preUseYear once, from the card's preusingamount at construction time.
        analyzeYearInfo();
    }

    /**
     * Anything shorter than one year's periods counts as 1 year, including zero. Otherwise the
     * result is preusingamount over yearPeriodCount rounded up to a whole number, so 30 periods at
     * 12 a year gives 2.5 and then 3.
     */
    private void analyzeYearInfo() {
        BigDecimal preUsingAmount = finCard.getBigDecimal("preusingamount");
        BigDecimal yearPeriodCount = book.getYearPeriodCount();
        if (preUsingAmount.compareTo(yearPeriodCount) < 0) {
            preUseYear = new BigDecimal(1);
        } else {
            preUseYear = new Fraction(preUsingAmount, yearPeriodCount).toBigDecimal(0, RoundingMode.UP);
        }
    }

    /**
     * Collects the records whose bill-date period or biz-date period lies between the earliest
     * adjustment period and curPeriod. Missing period ids (null or 0) are looked up from the dates
     * first and stored on each record, because the recursion and the range test compare those ids.
     * An empty bizInfoLst yields a fresh empty list.
     */
    private List<FaBizInfo> getAdjustPeriodBizInfos(DynamicObject beginPeriod, DynamicObject curPeriod) {
        if (bizInfoLst.isEmpty()) {
            return new ArrayList<>(1);
        }

        // 补全业务的单据日期期间和业务日期期间
        for (FaBizInfo bizInfo : bizInfoLst) {
            if (bizInfo.getBillDatePeriodId() == null || bizInfo.getBillDatePeriodId() == 0L) {
                DynamicObject periodId = book.getPeriodGroup().getPeriod(bizInfo.billDate, cardNumber);
                bizInfo.setBillDatePeriodId(periodId.getLong("id"));
            }
            if (bizInfo.getBizDatePeriodId() == null || bizInfo.getBizDatePeriodId() == 0L) {
                DynamicObject periodId = book.getPeriodGroup().getPeriod(bizInfo.bizDate, cardNumber);
                bizInfo.setBizDatePeriodId(periodId.getLong("id"));
            }
        }

        // The recursion can move the lower bound back before beginPeriod, so earlier records that
        // were back-dated into the range are also picked up.
        Long minAdjustPeriodId = getAdjustMinPeriodId4Recur(beginPeriod.getLong("id"), curPeriod.getLong("id"));

        List<FaBizInfo> list = new ArrayList<>(16);

        for (FaBizInfo bizInfo : bizInfoLst) {
            // 单据日期或业务日期所在期间落在调整期间范围内
            if ((minAdjustPeriodId <= bizInfo.getBillDatePeriodId()
                    && bizInfo.getBillDatePeriodId() <= curPeriod.getLong("id"))
                    || (minAdjustPeriodId <= bizInfo.getBizDatePeriodId()
                        && bizInfo.getBizDatePeriodId() <= curPeriod.getLong("id"))) {
                list.add(bizInfo);
            }
        }

        return list;
    }

    /**
     * 递归查找最早的调整期间。
     *
     * @param beginPeriodId
     * @param endPeriodId
     * @return
     */
    private Long getAdjustMinPeriodId4Recur(Long beginPeriodId, Long endPeriodId) {
        // Starts from the records billed within [beginPeriodId, endPeriodId]. Any tracked record
        // (type 2) ends the search at beginPeriodId. Each type 1 record whose biz-date period is
        // earlier lowers the minimum, and the search then repeats over [minimum, period before
        // begin]. For example, a record billed in P5 and dated P3 moves the search to P3..P4, and
        // a record billed in P4 and dated P2 moves it to P2..P3. Each step strictly lowers the
        // start, so the recursion ends. Bill-date period ids must already be filled in.
        boolean isTraceAdjust = false;

        Long minAdjustPeriodId = beginPeriodId;

        for (FaBizInfo bizInfo : bizInfoLst) {

            Long billDatePeriodId = bizInfo.getBillDatePeriodId();

            if (beginPeriodId <= billDatePeriodId && billDatePeriodId <= endPeriodId) {
                if (bizInfo.type == 2) {
                    isTraceAdjust = true;
                    break;
                }

                if (bizInfo.type == 1) {
                    Long bizDatePeriodId = bizInfo.getBizDatePeriodId();
                    if (bizDatePeriodId == null || bizDatePeriodId == 0L) {
                        DynamicObject bizDatePeriod = book.getPeriodGroup().getPeriod(bizInfo.bizDate, cardNumber);
                        bizDatePeriodId = bizDatePeriod.getLong("id");
                        bizInfo.setBizDatePeriodId(bizDatePeriodId);
                    }
                    if (bizDatePeriodId < minAdjustPeriodId) {
                        minAdjustPeriodId = bizDatePeriodId;
                    }
                }
            }
        }

        // Tracked changes restart from realaccountdate in depre(), so no earlier period needs to
        // be searched here.
        if (isTraceAdjust) {
            return beginPeriodId;
        }

        // 最早调整期间未变化时结束递归
        if (minAdjustPeriodId.compareTo(beginPeriodId) == 0) {
            return beginPeriodId;
        } else {
            // At the first period there is no previous one, so the range collapses to the new
            // start alone.
            DynamicObject preBeginPeriod = book.getPeriodGroup().getPrevPeriod(beginPeriodId);

            Long preBeginPeriodId = null;
            if (preBeginPeriod != null) {
                preBeginPeriodId = preBeginPeriod.getLong("id");
            } else {
                preBeginPeriodId = beginPeriodId;
            }

            return getAdjustMinPeriodId4Recur(minAdjustPeriodId, preBeginPeriodId);
        }
    }

    @Override
    public void depre() {
        // 查询本期间变动单据，递归查询找出最小调整日
        List<FaBizInfo> curPeriodBizInfoLst = getAdjustPeriodBizInfos(book.getCurPeriod(), book.getCurPeriod());

        // 拆分跟踪与非跟踪业务
        Map<Boolean, List<FaBizInfo>> map = curPeriodBizInfoLst.stream().collect(Collectors.partitioningBy(v -> {
            return v.type == 2;
        }));
        List<FaBizInfo> notTraceBizInfoLst = map.get(false).stream().filter(v -> {
            return v.type != 4;
        }).collect(Collectors.toList());
        List<FaBizInfo> traceBizInfoLst = map.get(true);

        // Default restart point: the current period's end date. The branches below can only move
        // it earlier, or to one of the card's own dates.
        Date adjustDate = book.getCurPeriod().getDate("endDate");
        Date finAccountDate = finCard.getDate("finaccountDate");
        // A dispatched card whose financial account date falls in the current period is
        // depreciated from that date. dispatchAtNew records this for analyzeBizInfo.
        boolean fromDispatch =
            "DISPATCH".equals(realCard.getString("sourceflag"))
                    && book.getPeriodGroup().dateCmpToPeriod(finAccountDate, book.getCurPeriod()) == 0;
        boolean dispatchAtNew = false;
        if (fromDispatch) {
            adjustDate = finAccountDate;
            dispatchAtNew = true;
        }

        // Precedence order: tracked changes restart from realaccountdate. Next, a card created in
        // this period with isInitFromFinCard set starts from finaccountdate. Next, a non-initial,
        // non-dispatched card whose finAccountDate period compares as 0 with adjustDate restarts
        // from realaccountdate. Otherwise the earliest record bizDate is used when it is earlier.
        if (!traceBizInfoLst.isEmpty()) {
            adjustDate = realCard.getDate("realaccountdate");
        } else if (!isInitCard && finCard.getLong("period_id") == book.getCurPeriod().getLong("id")
                && isInitFromFinCard) {
            adjustDate = finCard.getDate("finaccountdate");
        } else if (!isInitCard
                && book.getPeriodGroup().cmdPeriodByDate(adjustDate, finAccountDate, null) == 0
                && !fromDispatch) {
            adjustDate = realCard.getDate("realaccountdate");
        } else if (curPeriodBizInfoLst.size() > 0) {
            // min().get() cannot fail here because the list was checked to be non-empty.
            Date _adjustDate =
                curPeriodBizInfoLst.stream().map(v -> v.bizDate).min(Date::compareTo).get();
            if (_adjustDate.compareTo(adjustDate) < 0) {
                adjustDate = _adjustDate;
            }
        }

        // _date decides whether stored card data must be loaded. It starts at finAccountDate. For
        // initial cards, or when adjustDate's period is later, it moves to adjustDate. When the
        // periods match, adjustDate falls back to realaccountdate unless isNewCurPeriodWithAccum
        // is set. When adjustDate's period is earlier, it falls back to realaccountdate unless the
        // card was dispatched.
        Date _date = finAccountDate;
        if (!isInitFromFinCard()) {
            if (isInitCard
                    || book.getPeriodGroup().cmdPeriodByDate(adjustDate, _date, cardNumber) > 0) {
                _date = adjustDate;
            } else if (book.getPeriodGroup().cmdPeriodByDate(adjustDate, _date, cardNumber) == 0) {
                if (!isNewCurPeriodWithAccum) {
                    adjustDate = realCard.getDate("realaccountdate");
                }
            }
            else if (!fromDispatch) {
                adjustDate = realCard.getDate("realaccountdate");
            }
        }

        // _date如果小于当前期间，需要从该期间的卡片数据开始重新计算
        if (book.getPeriodGroup().dateCmpToPeriod(_date, book.getCurPeriod()) < 0) {
            needQueryBak = true;
            periodOfBak = book.getPeriodGroup().getPeriod(_date, cardNumber);
            logger.log("queryBakCard", periodOfBak);
        }

        // These readings come after the constructor's back-out, so they are start-of-period
        // values. The final monthDepre is the new accumDepre minus accumDepreBeforeDepre, whatever
        // range was replayed.
        Date curPeriodBeginDate = book.getCurPeriod().getDate("beginDate");
        BigDecimal accumDepreBeforeDepre = finCard.getBigDecimal("accumDepre");
        BigDecimal addupYearDepre = finCard.getBigDecimal("addupYearDepre");
        BigDecimal curPeriodBeginDepredAmount = finCard.getBigDecimal("depredAmount");
        logger.log("depreInfoBeforeRunDepre", accumDepreBeforeDepre, addupYearDepre,
            curPeriodBeginDepredAmount);

        // 回退本期间生效的非跟踪业务
        List<FaBizInfo> futureBizLst = new ArrayList<>();
        for (FaBizInfo notTraceBizInfo : notTraceBizInfoLst) {
            if (book.getPeriodGroup().dateCmpToPeriod(notTraceBizInfo.billDate,
                book.getCurPeriod()) == 0
                    || (book.getPeriodGroup().dateCmpToPeriod(notTraceBizInfo.billDate,
                            book.getCurPeriod()) < 0
                            && book.getPeriodGroup().dateCmpToPeriod(notTraceBizInfo.bizDate,
                                book.getCurPeriod()) == 0)) {
                futureBizLst.add(notTraceBizInfo);
            }
        }

        if (!futureBizLst.isEmpty()) {
            // 按审核日期倒序回退
            logger.begin("reverseFutureBiz");
            // Undoing the newest audit first restores each field step by step back to the value
            // before the oldest change. Sorting the other way would leave an intermediate value.
            futureBizLst.sort((v1, v2) -> v2.auditDate.compareTo(v1.auditDate));
            for (FaBizInfo futureBiz : futureBizLst) {
                reverseCard(futureBiz, finCard);
            }
            logger.end();
        }

        List<DynamicObject> periodLst = null;
        boolean isReversed = false;

        // When adjustDate is not before the period start and depreEndDate compares as the same
        // period, only the current period is recalculated from the current card.
        if (curPeriodBeginDate.compareTo(adjustDate) <= 0
                && book.getPeriodGroup().cmdPeriodByDate(curPeriodBeginDate, book.getDepreEndDate(), cardNumber) == 0) {
            periodLst = new ArrayList<>();
            periodLst.add(book.getCurPeriod());
        } else {
            DynamicObject _period = null;
            if (needQueryBak) {

                // The stored state also includes that period's booked depreciation. The three
                // addValue calls below back it out, just as the constructor did for the current
                // period.
                reverseToDepreBeginCard();
                _period = periodOfBak;

                logger.begin("reverseBakDepre");
                addValue(finCard, "accumDepre", "monthDepre", false);
                addValue(finCard, "addupYearDepre", "monthDepre", false);

                addValue(finCard, "depredAmount", "addidepreamount", false);
                logger.end();
            } else {
                _period = book.getCurPeriod();
            }

            // 回退调整日期之后在起始期间生效的业务
            if (needQueryBak || book.getPeriodGroup().dateCmpToPeriod(adjustDate, book.getCurPeriod()) < 0) {
                isReversed = true;

                List<FaBizInfo> resetFinPeriodBizLst = new ArrayList<>(8);

                List<FaBizInfo> bizInfoLst4Bak = getNoTraceBizInfo(adjustDate);

                if (bizInfoLst4Bak != null && bizInfoLst4Bak.size() > 0) {
                    for (FaBizInfo biz : bizInfoLst4Bak) {
                        // A record belongs to _period if it was billed there, or billed earlier
                        // with its biz date in that period. This is the same test used for the
                        // current period above.
                        boolean condi = (book.getPeriodGroup().dateCmpToPeriod(biz.billDate,
                            _period) == 0)
                                || (book.getPeriodGroup().dateCmpToPeriod(biz.billDate,
                                    _period) < 0
                                        && (book.getPeriodGroup().dateCmpToPeriod(biz.bizDate,
                                            _period) == 0));

                        if (condi) {
                            resetFinPeriodBizLst.add(biz);
                        }
                    }
                }
                // 复原调整之前的期间的业务
                resetFinPeriodBizLst.sort((v1, v2) -> v2.auditDate.compareTo(v1.auditDate));
                if (!resetFinPeriodBizLst.isEmpty()) {
                    logger.begin("reverseAdjustBiz");
                    for (FaBizInfo bakPeriodBiz : resetFinPeriodBizLst) {
                        reverseCard(bakPeriodBiz, finCard);
                    }
                    logger.end();
                }
            }

            // Every period from adjustDate's period through depreEndDate's period becomes one
            // DepreSegment in analyzeBizInfo.
            periodLst = book.getPeriodGroup().getPeriods(adjustDate, book.getDepreEndDate(), cardNumber);
        }

        // 跟踪业务涉及的字段
        Set<String> traceFields = new HashSet<>();

        // 获取调整日之后的跟踪业务
        traceBizInfoLst = analyzeChangeTraceBizBill(adjustDate);
        boolean hasTraceAdjust = !traceBizInfoLst.isEmpty();
        if (hasTraceAdjust) {
            logger.begin("traceAdjust");
            // 清零累计折旧、月折旧额、已计提期间数、附加计提期间数、本年累计折旧
            finCard.set("accumdepre", BigDecimal.ZERO);
            finCard.set("monthdepre", BigDecimal.ZERO);
            finCard.set("depredamount", BigDecimal.ZERO);
            finCard.set("addidepreamount", BigDecimal.ZERO);
            finCard.set("addupyeardepre", BigDecimal.ZERO);

            for (FaBizInfo traceInfo : traceBizInfoLst) {
                // Keys are "0" plus the field name for realcard fields and "1" plus the field name
                // for finCard fields. The same key is built in the filter below, so the two lists
                // match on both field and owner.
                if (traceInfo.isRealCardField()) {
                    traceFields.add("0" + traceInfo.getField());
                } else {
                    traceFields.add("1" + traceInfo.getField());
                }
                updateCard(traceInfo, finCard);
            }
            logger.end();
        }

        // The period list must not be empty, because its first entry seeds periodNumber.
        DynamicObject firstPeriod = periodLst.get(0);
        periodNumber = new BigDecimal(firstPeriod.getInt("periodnumber"));

        // Untracked records dated on or after adjustDate, ordered by biz date, with any all-clear
        // record last.
        notTraceBizInfoLst = analyzeNoTraceBizBill(adjustDate);

        // 如果非跟踪业务与跟踪业务字段相同，以跟踪变动为准
        List<FaBizInfo> bizInfoLst =
            notTraceBizInfoLst.stream()
                .filter(biz -> (biz.getField() == null || !traceFields
                    .contains((biz.isRealCardField() ? "0" : "1") + biz.getField())))
                .collect(Collectors.toList());

        // Splits the periods into DepreSegments, each holding the records dated up to its end
        // date. Nothing is produced after an all-clear segment.
        List<DepreSegment> depreSegmentLst = analyzeBizInfo(bizInfoLst, periodLst, adjustDate, fromDispatch, dispatchAtNew);

        // 忽略减值准备
        if (this.ignoreDecVal) {
            finCard.set("decval", BigDecimal.ZERO);
        }

        // 获取卡片折旧政策
        DynamicObject cate = getAssetCategory();
        if (cate == null) {
            throw new KDBizException(
                String
                    .format(ResManager.loadKDString("卡片编码“%s”对应的资产类别为空。"
                            , "DepreCard_0", "fi-fa-business", new Object[0])
                        , finCard.getString("number")));
        } else {
            policy = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(
                cate.getString("longnumber"), book.getAssetPolicyCache());
            if (policy == null) {
                throw new KDBizException(
                    String
                        .format(ResManager.loadKDString("卡片编码“%s”对应的资产类别没有配置资产政策。"
                                , "DepreCard_1", "fi-fa-business", new Object[0])
                            , finCard.getString("number")));
            }
        }

        // A nodepre policy returns before any amounts are written or updateDBParam is built. Stop
        // reason 5 is logged, and both needDepre and needPredictData become false.
        if (policy.getBoolean("nodepre")) {
            logger.log("stopDepre", 5);
            needDepre = false;
            needPredictData = false;
            return;
        }

        // valueOf throws IllegalArgumentException when the policy's depreTime text matches no
        // DepreTimeEnum constant.
        depreTime = DepreTimeEnum.valueOf(policy.getString("depreTime"));
        logger.log("depreTime", depreTime);
        // 开始计算每期间折旧
        logger.begin("beginDepreSegs");
        logger.log("beginDepreSegs", finCard);
        BigDecimal curMonthDepre = BigDecimal.ZERO;
        {
            // Only the last DepreSegment (the last period) adds to curMonthDepre. Every segment
            // adds to the accumulated figures.
            int segSize = depreSegmentLst.size();
            int segEndIndex = segSize - 1;
            Date realaccountdate = realCard.getDate("realaccountdate");
            for (int segIndex = 0; segIndex < segSize; segIndex++) {
                DepreSegment seg = depreSegmentLst.get(segIndex);
                boolean firstSeg = (segIndex == 0);
                boolean lastSeg = (segIndex == segEndIndex);

                logger.begin(seg.getAlias());

                // 会计年度第一期清零本年累计折旧
                if (seg.isFirstSegOfAccountYear()) {
                    finCard.set("addupYearDepre", BigDecimal.ZERO);
                }

                // 清理业务的业务日期顺延一天
                List<FaBizInfo> segBizLst = seg.bizLst;
                Calendar clearCalendar = Calendar.getInstance();
                // 是否调整过清理业务的日期
                boolean isSetClearDate = false;
                for (FaBizInfo faBizInfo : segBizLst) {
                    if ((faBizInfo.isAllClear()) || (faBizInfo.isPartClear())) {
                        clearCalendar.setTime(faBizInfo.bizDate);
                        clearCalendar.add(Calendar.DAY_OF_YEAR, 1);
                        faBizInfo.bizDate = clearCalendar.getTime();
                        if (!isSetClearDate) {
                            isSetClearDate = true;
                        }
                    }
                }

                // 排序
                if (isSetClearDate) {
                    seg.bizLst.sort((v1, v2) -> v1.bizDate.compareTo(v2.bizDate));
                }

                List<DepreDaySegment> depreDaySegmentList = seg.getDepreDaySegmentList();
                // 存在清理前一天日期时，按该日期截断折旧天数段
                if (clearPreBizDate != null) {
                    clearCalendar.setTime(clearPreBizDate);
                    clearCalendar.add(Calendar.DAY_OF_YEAR, 1);
                    Date clearPreBizDateAdd1 = clearCalendar.getTime();

                    List<DepreDaySegment> depreDaySegmentList4ClearBizDate =
                        new ArrayList<>(depreDaySegmentList.size());
                    for (DepreDaySegment depreDaySegment : depreDaySegmentList) {
                        Date segmentBeginDate = depreDaySegment.getBeginDate();
                        Date segmentEndDate = depreDaySegment.getEndDate();
                        // 整段在截断日期之前
                        if (segmentEndDate.before(clearPreBizDateAdd1)) {
                            depreDaySegmentList4ClearBizDate.add(depreDaySegment);
                        }
                        // 段结束日期正好是截断日期次日，少计一天
                        else if (segmentBeginDate.before(clearPreBizDateAdd1)
                                && segmentEndDate.equals(clearPreBizDateAdd1)) {
                            depreDaySegment.setEndDate(clearPreBizDate);
                            depreDaySegment
                                    .setDayCount(depreDaySegment.getDayCount().subtract(BigDecimal.ONE));
                            depreDaySegmentList4ClearBizDate.add(depreDaySegment);
                        }
                        // 段跨过截断日期，重新计算天数
                        else if (segmentBeginDate.before(clearPreBizDateAdd1)
                                && segmentEndDate.after(clearPreBizDateAdd1)) {
                            depreDaySegment.setEndDate(clearPreBizDate);
                            Calendar calendar5 = Calendar.getInstance();
                            calendar5.setTime(clearPreBizDate);
                            int clearDateSeq = calendar5.get(Calendar.DAY_OF_YEAR);
                            int clearDateYear = calendar5.get(Calendar.YEAR);
                            calendar5.setTime(segmentBeginDate);
                            int beginDateSeq = calendar5.get(Calendar.DAY_OF_YEAR);
                            int beginDateYear = calendar5.get(Calendar.YEAR);
                            // 不跨年的情况
                            if (clearDateYear == beginDateYear) {
                                depreDaySegment.setDayCount(BigDecimal.valueOf(clearDateSeq - beginDateSeq + 1));
                            }
                            // 跨年的情况，注意闰年的处理
                            else {
                                // 取上一年最后一天的序号
                                calendar5.set(Calendar.YEAR, clearDateYear);
                                calendar5.set(Calendar.MONTH, 0);
                                calendar5.set(Calendar.DAY_OF_MONTH, 1);
                                calendar5.set(Calendar.HOUR, 0);
                                calendar5.set(Calendar.MINUTE, 0);
                                calendar5.set(Calendar.SECOND, 0);
                                calendar5.set(Calendar.MILLISECOND, 0);
                                calendar5.add(Calendar.DAY_OF_YEAR, -1);
                                int clearDateYearLastDay = calendar5.get(Calendar.DAY_OF_YEAR);

                                depreDaySegment.setDayCount(BigDecimal.valueOf(clearDateYearLastDay - beginDateSeq + 1 + clearDateSeq));
                            }
                            depreDaySegmentList4ClearBizDate.add(depreDaySegment);
                        }
                    }
                    depreDaySegmentList = depreDaySegmentList4ClearBizDate;
                }

                for (DepreDaySegment depreDaySegment : depreDaySegmentList) {

                    logger.begin(depreDaySegment.getAlias());
                    // 处理段内变动
                    if (!depreDaySegment.bizLst.isEmpty()) {
                        logger.begin("updateBiz");
                        updateCard(depreDaySegment, finCard);
                        logger.end();
                    }
                    // 天数为0的折旧段不计提
                    if (BigDecimal.ZERO.compareTo(depreDaySegment.getDayCount()) == 0) {
                        continue;
                    }

                    // 考虑开始使用日期包含在折旧段中的情况，跨年问题
                    if (firstSeg) {
                        if (realaccountdate.compareTo(depreDaySegment.getBeginDate()) > 0
                                && realaccountdate.compareTo(depreDaySegment.getEndDate()) <= 0) {
                            depreDaySegment.setBeginDate(realaccountdate);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(depreDaySegment.getEndDate());
                            int endDateSeq = calendar.get(Calendar.DAY_OF_YEAR);
                            int endDateYear = calendar.get(Calendar.YEAR);
                            calendar.setTime(realaccountdate);
                            int realaccountdateSeq = calendar.get(Calendar.DAY_OF_YEAR);
                            int realaccountdateYear = calendar.get(Calendar.YEAR);
                            // 不跨年的情况
                            if (endDateYear == realaccountdateYear) {
                                depreDaySegment
                                    .setDayCount(BigDecimal.valueOf(endDateSeq - realaccountdateSeq + 1));
                            }
                            // 跨年的情况，注意闰年的处理
                            else {
                                // 取上一年最后一天的序号
                                calendar.set(Calendar.YEAR, endDateYear);
                                calendar.set(Calendar.MONTH, 0);
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.set(Calendar.HOUR, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                calendar.add(Calendar.DAY_OF_YEAR, -1);
                                int begindateYearLastDay = calendar.get(Calendar.DAY_OF_YEAR);

                                depreDaySegment.setDayCount(BigDecimal.valueOf(begindateYearLastDay - realaccountdateSeq + 1 + endDateSeq));
                            }
                        } else if (realaccountdate.compareTo(depreDaySegment.getEndDate()) > 0) {
                            // 开始使用日期在折旧段之后，不计提
                            continue;
                        }
                    }

                    // The method is fetched through book.objPool, keyed by depreMethod_id, and
                    // objToDepreMethod builds it when needed. It receives the current day segment
                    // before compute() runs.
                    DepreMethod method =
                        (DepreMethod) book.objPool.get(finCard.get("depreMethod_id"), "fa_depreMethod",
                            this::objToDepreMethod);

                    method.setDepreDaySegment(depreDaySegment);

                    // 剩余可计提金额与天数
                    BigDecimal leftValueToDepre = FinCardUtil.getLeftAmount(finCard);
                    boolean hasValueToDepre = leftValueToDepre.compareTo(BigDecimal.ZERO) != 0;

                    BigDecimal leftDayCount = FinCardUtil.getLeftPeriod(finCard);
                    boolean hasLeftDay = leftDayCount.compareTo(BigDecimal.ZERO) > 0;

                    if (!hasLeftDay) {
                        logger.log("stopDepre", 1);
                    } else if (!hasValueToDepre) {
                        logger.log("stopDepre", 2);
                    } else if (!ignoreUseStatus && !canDepre(finCard)) { // 卡片使用状态为不提折旧
                        logger.log("stopDepre", 4);
                    } else {
                        BigDecimal segmentDepre = BigDecimal.ZERO;
                        BigDecimal depredDayCount = BigDecimal.ZERO;

                        segmentDepre = method.compute(this, seg);

                        depredDayCount = depreDaySegment.getDayCount();

                        // 剩余天数不足或计提额超出剩余金额时，计提全部剩余金额
                        if (depreDaySegment.getDayCount().compareTo(leftDayCount) >= 0
                                || (leftValueToDepre.compareTo(BigDecimal.ZERO) > 0
                                        && segmentDepre.compareTo(leftValueToDepre) > 0)) {
                            depredDayCount = leftDayCount;
                            segmentDepre = leftValueToDepre;

                            logger.log("extractAllLeftValue", leftValueToDepre);
                        }

                        addValue(finCard, "accumDepre", segmentDepre);
                        addValue(finCard, "addupYearDepre", segmentDepre);
                        // 已计提折旧期间数
                        addValue(finCard, "depredAmount", depredDayCount);
                        // 最后一段期间的计提额
                        if (lastSeg) {
                            curMonthDepre = curMonthDepre.add(segmentDepre);
                        }
                    }

                    // Wraps at the year length. With 12 periods, 5 becomes 6 and 12 becomes 12 mod
                    // 12 + 1 = 1.
                    periodNumber =
                        periodNumber.remainder(book.getYearPeriodCount()).add(BigDecimal.ONE);
                    logger.end();
                }
                logger.end();
            }
        }

        logger.end();

        BigDecimal accumDepre = finCard.getBigDecimal("accumDepre");
        BigDecimal depredAmount = finCard.getBigDecimal("depredAmount");

        // 累计折旧金额
        accumDepre = setPrecision(accumDepre);

        // 月折旧额 本期累计折旧金额-上期累计折旧金额
        BigDecimal monthDepre = accumDepre.subtract(accumDepreBeforeDepre);

        // 年度累计折旧额
        if (book.getCurPeriod().getInt("periodnumber") == 1) {
            addupYearDepre = monthDepre;
        } else {
            addupYearDepre = addupYearDepre.add(monthDepre);
        }

        BigDecimal addedDepreAmount = BigDecimal.ZERO;
        // Days added in this run, measured against depredAmount as it stood after the
        // constructor's back-out.
        addedDepreAmount = depredAmount.subtract(curPeriodBeginDepredAmount);

        // 月折旧率
        BigDecimal depreRate = BigDecimal.ZERO;
        // The rate uses the card's current original value and the unrounded monthDepre, at 4
        // decimal places. For example, 150 / 36000 = 0.0041666 becomes 0.0042. When the original
        // value is zero or negative, the rate stays 0.
        if (finCard.getBigDecimal("originalval").compareTo(BigDecimal.ZERO) > 0) {
            depreRate = monthDepre.divide(finCard.getBigDecimal("originalval"), 4, RoundingMode.HALF_UP);
        }

        monthDepre = setPrecision(monthDepre);

        accumDepre = setPrecision(accumDepre);

        addupYearDepre = setPrecision(addupYearDepre);

        finCard.set("monthdepre", monthDepre);
        finCard.set("monthdeprerate", depreRate);
        finCard.set("depredamount", depredAmount);
        finCard.set("addidepreamount", addedDepreAmount);
        finCard.set("accumdepre", accumDepre);
        finCard.set("addupyeardepre", addupYearDepre);
        finCard.set("curmonthdepre", curMonthDepre);

        // Net worth uses the original value captured before any reversal or replay, not the card's
        // current originalval.
        BigDecimal netWorth = beforeOriginalVal.subtract(accumDepre);
        BigDecimal netAmount = netWorth.subtract(beforeDecVal);
        finCard.set("networth", netWorth);
        finCard.set("netamount", netAmount);

        // The negative-value checks run in order and stop at the first failure. alterStr holds
        // that one message, and needDepre, needPredictData and updateDBParam are left unchanged.
        if (netWorth.compareTo(BigDecimal.ZERO) < 0) {
            alterStr = String
                .format(ResManager.loadKDString("卡片编码“%s”净值为负数。"
                    , "DepreCard_2", "fi-fa-business", new Object[0]), cardNumber);
            return;
        }

        if (netAmount.compareTo(BigDecimal.ZERO) < 0) {
            alterStr = String
                .format(ResManager.loadKDString("卡片（编码：%s）的净额为负数。"
                    , "DepreCard_3", "fi-fa-business", new Object[0]), cardNumber);
            return;
        }

        if (accumDepre.compareTo(BigDecimal.ZERO) < 0) {
            alterStr = String
                .format(ResManager.loadKDString("卡片编码“%s”累计折旧为负数。"
                    , "DepreCard_4", "fi-fa-business", new Object[0]), cardNumber);
            return;
        }

        // An unchanged result turns off the update flag, but updateDBParam is still built below.
        if (depredAmount.compareTo(beforeDepredAmount) == 0 && monthDepre.compareTo(beforeMonthDepre) == 0) {
            // 折旧结果没有变化，不需要更新
            needDepre = false;
        }

        if (addedDepreAmount.compareTo(BigDecimal.ZERO) == 0 && monthDepre.compareTo(BigDecimal.ZERO) == 0) {
            needPredictData = false;
        }

        // When the card's business period is older than the current one, it moves to the current
        // period and the monthly change totals are reset. The yearly original-value change is
        // reset only in period 1.
        long bizPeriodId = finCard.getLong("bizperiod_id");
        if (bizPeriodId < book.getCurPeriod().getLong("id")) {
            bizPeriodId = book.getCurPeriod().getLong("id");
            finCard.set("bizPeriod", book.getCurPeriod());
            finCard.set("monthorigvalchg", BigDecimal.ZERO);
            finCard.set("monthdeprechg", BigDecimal.ZERO);
            if (book.getCurPeriod().getInt("periodnumber") == 1) {
                finCard.set("yearorigvalchg", BigDecimal.ZERO);
            }
            finCard.set("monthaccumdeprechg", BigDecimal.ZERO);
        }

        BigDecimal monthorigvalchg = finCard.getBigDecimal("monthorigvalchg");
        BigDecimal monthdeprechg = finCard.getBigDecimal("monthdeprechg");
        BigDecimal yearorigvalchg = finCard.getBigDecimal("yearorigvalchg");
        BigDecimal monthaccumdeprechg = finCard.getBigDecimal("monthaccumdeprechg");
        // Positions: monthly depreciation, rate, days, added days, accumulated, year total, net
        // worth, net amount, a fixed false, business period id, the four change totals, then the
        // card id.
        updateDBParam = new Object[] {monthDepre, depreRate, depredAmount, addedDepreAmount, accumDepre,
            addupYearDepre, netWorth, netAmount, false, bizPeriodId, monthorigvalchg, monthdeprechg,
            yearorigvalchg, monthaccumdeprechg, finCard.get("id")};

        logger.log("depreResult", this, accumDepreBeforeDepre, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    /**
     * Applies the segment's records in their stored (biz date) order, one log scope per record.
     */
    private void updateCard(DepreDaySegment seg, DynamicObject finCard) {
        for (FaBizInfo biz : seg.bizLst) {
            logger.begin(biz.getAlias());
            updateCard(biz, finCard);
            logger.end();
        }
    }

    /**
     * All-clear records change nothing here. A partial clear subtracts its cleared amounts.
     * Otherwise newValue replaces the field on realcard or finCard, and when newValue is null the
     * diff value, which must be a BigDecimal, is added.
     */
    private void updateCard(FaBizInfo biz, DynamicObject finCard) {
        if (!biz.isAllClear()) {
            if (biz.isPartClear()) {
                handlePartClear(finCard, biz, false);
            } else {
                if (biz.getNewValue() != null) {
                    if (biz.isRealCardField()) {
                        DynamicObject realcard = finCard.getDynamicObject("realcard");
                        realcard.set(biz.getField(), biz.getNewValue());
                    } else {
                        finCard.set(biz.getField(), biz.getNewValue());
                    }
                    logger.log("updateCard", biz, true);
                } else {
                    addValue(finCard, biz.getField(), (BigDecimal) biz.getDiffValue());
                }
            }
        }
    }

    /**
     * add=true puts the cleared amounts back (reversal) and add=false removes them (replay). For
     * example, clearing 1000 of original value with 200 of depreciation lowers originalval by 1000
     * and accumDepre by 200.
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

    /**
     * Applies the single-record partial-clear adjustment for every partial-clear record in the
     * segment, in list order.
     */
    private void handlePartClear(DynamicObject finCard, DepreDaySegment seg, boolean add) {
        seg.bizLst.stream().filter(v -> {
            return v.isPartClear();
        }).forEach(v -> {
            handlePartClear(finCard, v, add);
        });
    }

    /**
     * Mirror of updateCard: oldValue is restored, or the diff is subtracted. A partial clear is
     * added back, and its depreciation is also added to addupYearDepre, which the replay path does
     * not subtract.
     */
    private void reverseCard(FaBizInfo futureBiz, DynamicObject finCard) {
        logger.begin(futureBiz.getAlias());

        if (!futureBiz.isAllClear()) {
            if (futureBiz.isPartClear()) {
                handlePartClear(finCard, futureBiz, true);
                addValue(finCard, "addupYearDepre", futureBiz.getPartClearAccumDepre());
            } else {
                if (futureBiz.getOldValue() != null) {
                    if (futureBiz.isRealCardField()) {
                        DynamicObject realCard = finCard.getDynamicObject("realcard");
                        realCard.set(futureBiz.getField(), futureBiz.getOldValue());
                    } else {
                        finCard.set(futureBiz.getField(), futureBiz.getOldValue());
                    }
                    logger.log("updateCard", futureBiz, false);
                } else {
                    addValue(finCard, futureBiz.getField(), ((BigDecimal) futureBiz.getDiffValue()).negate());
                }
            }
        }
        logger.end();
    }

    /**
     * Builds the calculation object from the method's type code. Type "1" flattens the rate table
     * year by year and period by period, converting each rate from a percentage. "2" uses the
     * custom formula, "3" uses base and times, and "4"–"7" and "51" share SystemDepreMethod. Any
     * other code, or missing method data, throws a KDBizException.
     */
    private DepreMethod objToDepreMethod(Object methodPk) {
        DynamicObject depremethodObj =
            BusinessDataServiceHelper.loadSingleFromCache(methodPk, "fa_depremethod");
        if (depremethodObj == null) {
            throw new KDBizException(
                String
                    .format(ResManager.loadKDString("卡片编码“%s”的折旧方法基础数据不存在。"
                            , "DepreCard_5", "fi-fa-business", new Object[0])
                        , cardNumber));
        }
        String type = depremethodObj.getString("type");
        boolean deductresidualval = depremethodObj.getBoolean("deductresidualval");

        switch (type) {
            case "1":
                List<BigDecimal> depreRateData = new ArrayList<>();
                for (DynamicObject depreYear : depremethodObj.getDynamicObjectCollection("entry_year")) {
                    for (DynamicObject deprePeriod : depreYear
                        .getDynamicObjectCollection("entry_period")) {
                        BigDecimal perioddeprerate = deprePeriod.getBigDecimal("perioddeprerate");

                        perioddeprerate = stripPercent(perioddeprerate);
                        depreRateData.add(perioddeprerate);
                    }
                }
                return new RateDepreMethod(depreRateData, deductresidualval, type, book);
            case "2":
                String formula = depremethodObj.getString("customformula");
                return new FormulaDepreMethod(formula, type, book);
            case "3":
                String base = depremethodObj.getString("base");
                BigDecimal times = stripPercent(depremethodObj.getBigDecimal("times"));
                return new SubtractDepreMethod(base, deductresidualval, times, type, book);
            case "4":
            case "5":
            case "6":
            case "7":
            case "51":
                return new SystemDepreMethod(type, book);
            default:
                throw new KDBizException(ResManager.loadKDString("暂不支持此类折旧方法。"
                    , "DepreCard_6", "fi-fa-business", new Object[0]));
        }
    }

    /**
     * Dividing by 100 at two more decimal places than the input is exact. For example, 12.50
     * (scale 2) becomes 0.1250 (scale 4).
     */
    private BigDecimal stripPercent(BigDecimal perioddeprerate) {
        int precision = perioddeprerate.scale() + 2;
        perioddeprerate = perioddeprerate.divide(new BigDecimal("100"), precision,
            BigDecimal.ROUND_HALF_UP);
        return perioddeprerate;
    }

    /**
     * The argument is not read. The flag comes from the use status found by realCard's
     * usestatus_id through the object pool.
     */
    private boolean canDepre(DynamicObject fincard) {
        DynamicObject useStatus = getUseStatus();
        boolean isDepre = useStatus.getBoolean("isDepre");
        return isDepre;
    }

    /**
     * Zero is returned as BigDecimal.ZERO, which drops any scale. Other amounts are rounded
     * HALF_UP to the book's precision.
     */
    private BigDecimal setPrecision(BigDecimal amount) {
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        } else {
            return amount.setScale(book.precision, RoundingMode.HALF_UP);
        }
    }

    // 按期间和期间内的业务单据划分折旧分段
    private List<DepreSegment> analyzeBizInfo(List<FaBizInfo> bizInfoLst,
                                              List<DynamicObject> periodLst, Date adjustDate, boolean fromDispatch, boolean dispatchAtNew) {
        List<DepreSegment> depreSegmentStack = new LinkedList<>();
        boolean dynamic = false;
        // 动态折旧开始日期不晚于调整日期时按动态处理
        if (dynamicBeginDate != null && dynamicBeginDate.compareTo(adjustDate) <= 0) {
            dynamic = true;
        }

        int bizIndex = 0;
        for (DynamicObject period : periodLst) {
            DepreSegment seg = new DepreSegment();
            seg.setBeginDate(period.getDate("beginDate"));
            seg.setEndDate(period.getDate("endDate"));
            seg.setPeriodId((Long) period.get("id"));
            seg.setRate(BigDecimal.ONE);
            seg.setFirstSegOfAccountYear(period.getInt("periodnumber") == 1);

            boolean includeNew = false;
            // Initial and dispatched cards include new values only when dispatched into this
            // period. Other cards include them in segments whose begin date compares as not after
            // finaccountdate's period.
            if (isInitCard || fromDispatch) {
                if (dispatchAtNew) {
                    includeNew = true;
                }
            } else {
                includeNew = book.getPeriodGroup().cmdPeriodByDate(seg.getBeginDate(),
                    finCard.getDate("finaccountdate"), cardNumber) <= 0;
            }

            seg.setIncludeNew(includeNew);

            for (; bizIndex < bizInfoLst.size(); bizIndex++) {
                FaBizInfo biz = bizInfoLst.get(bizIndex);
                if (biz.bizDate.compareTo(seg.getEndDate()) > 0) {
                    break;
                }
                seg.addBiz(biz);
                dynamic = dynamic || biz.type == 1;

                // An all-clear record closes its segment. The method returns right after, so later
                // periods get no segment and no depreciation.
                if (biz.isAllClear()) {
                    seg.setAllClear(Boolean.TRUE);
                    break;
                }

                if (biz.isPartClear()) {
                    seg.setHasPartClear();
                }
            }
            seg.setDynamic(dynamic);

            depreSegmentStack.add(seg);

            if (seg.isAllClear()) {
                return depreSegmentStack;
            }
        }

        return depreSegmentStack;
    }

    /**
     * Reads, adds and writes back. The field must already hold a BigDecimal, and every change is
     * logged.
     */
    private void addValue(DynamicObject fincard, String field, BigDecimal diffValue) {
        logger.log("addValue", field, diffValue);
        BigDecimal value = fincard.getBigDecimal(field);
        value = value.add(diffValue);
        fincard.set(field, value);
    }

    /**
     * Adds field2's current value to field, negated when add is false. The constructor and the
     * stored-card reload use this to back out booked depreciation.
     */
    private void addValue(DynamicObject fincard, String field, String field2, boolean add) {
        BigDecimal diffValue = fincard.getBigDecimal(field2);
        if (!add) {
            diffValue = diffValue.negate();
        }
        addValue(fincard, field, diffValue);
    }

    /**
     * Sorts by audit time and stops at the first all-clear record. Records audited after it are
     * dropped, and it is appended at the very end. Records without a field are all kept. Records
     * with a field get their biz-date period filled in and their biz date truncated to midnight,
     * in place, before the per-field pruning.
     */
    private List<FaBizInfo> analyzeNoTraceBizBill(Date adjustDate) {
        List<FaBizInfo> bizInfoLst = getNoTraceBizInfo(adjustDate);

        // 根据审核日期时间顺序排序
        bizInfoLst.sort((v1, v2) -> v1.auditDate.compareTo(v2.auditDate));

        FaBizInfo clearAllBizInfo = null;
        Map<String, List<FaBizInfo>> field2BizList = new HashMap<>(16);

        // 无关键字字段的业务
        List<FaBizInfo> notFieldBizList = new LinkedList<>();
        for (FaBizInfo bizInfo : bizInfoLst) {
            if (bizInfo.isAllClear()) {
                clearAllBizInfo = bizInfo;
                break;
            }

            if (bizInfo.getField() == null || bizInfo.getField().length() == 0) {
                notFieldBizList.add(bizInfo);
                continue;
            }

            List<FaBizInfo> tempBizList = field2BizList.get(bizInfo.getField());
            if (tempBizList == null) {
                tempBizList = new LinkedList<>();
                field2BizList.put(bizInfo.getField(), tempBizList);
            }
            tempBizList.add(bizInfo);

            if (bizInfo.getBizDatePeriodId() == null || bizInfo.getBizDatePeriodId() == 0L) {
                DynamicObject periodId = book.getPeriodGroup().getPeriod(bizInfo.bizDate, cardNumber);
                bizInfo.setBizDatePeriodId(periodId.getLong("id"));
            }

            Date bizDate = bizInfo.getBizDate();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(bizDate);

            // 业务日期去掉时分秒
            if (calendar.get(Calendar.HOUR_OF_DAY) != 0) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);

            }

            if (calendar.get(Calendar.MINUTE) != 0) {
                calendar.set(Calendar.MINUTE, 0);
            }

            if (calendar.get(Calendar.SECOND) != 0) {
                calendar.set(Calendar.SECOND, 0);
            }

            if (calendar.get(Calendar.MILLISECOND) != 0) {
                calendar.set(Calendar.MILLISECOND, 0);
            }

            bizInfo.setBizDate(calendar.getTime());
        }

        // 同一字段，去掉业务日期不早于后续业务的先前业务
        for (Map.Entry<String, List<FaBizInfo>> entry : field2BizList.entrySet()) {
            Set<FaBizInfo> loseBizInfoSet = new HashSet<>(16);

            List<FaBizInfo> tempBizList = entry.getValue();
            for (int i = tempBizList.size() - 1; i >= 1; i--) {

                FaBizInfo faBizInfo = tempBizList.get(i);
                for (int j = i - 1; j >= 0; j--) {
                    FaBizInfo prevFaBizInfo = tempBizList.get(j);
                    if (!loseBizInfoSet.contains(prevFaBizInfo)) {
                        if (prevFaBizInfo.getBizDate().compareTo(faBizInfo.getBizDate()) >= 0) {
                            loseBizInfoSet.add(prevFaBizInfo);
                        }
                    }
                }
            }

            tempBizList.removeAll(loseBizInfoSet);
        }

        List<FaBizInfo> bizInfoLst2 = new LinkedList<>();
        for (List<FaBizInfo> list : field2BizList.values()) {
            bizInfoLst2.addAll(list);
        }
        bizInfoLst2.addAll(notFieldBizList);

        // 按业务日期排序，全部清理业务放在最后
        bizInfoLst2.sort((v1, v2) -> v1.bizDate.compareTo(v2.bizDate));

        if (clearAllBizInfo != null) {
            bizInfoLst2.add(clearAllBizInfo);
        }

        return bizInfoLst2;
    }

    // 同一字段的跟踪业务只保留最后审核的一笔
    private List<FaBizInfo> analyzeChangeTraceBizBill(Date adjustDate) {
        List<FaBizInfo> bizInfoLst = getTraceBizInfo(adjustDate);
        // 根据字段和审核日期排序
        bizInfoLst.sort(new Comparator<FaBizInfo>() {

            @Override
            public int compare(FaBizInfo arg0, FaBizInfo arg1) {
                // 字段相同比较审核日期
                if (arg0.getField().equals(arg1.getField())) {
                    return arg0.auditDate.compareTo(arg1.auditDate);
                }
                // 字段不同比较字段
                else {
                    return arg0.getField().compareTo(arg1.getField());
                }

            }
        });

        List<FaBizInfo> bizInfoLstResult = new ArrayList<>(bizInfoLst.size() * 8 / 10);

        // 取每一个字段的最新变动单，原来的不需要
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

    /**
     * Untracked records are every type except 2 and 4, dated on or after adjustDate, time of day
     * included.
     */
    private List<FaBizInfo> getNoTraceBizInfo(Date adjustDate) {
        return bizInfoLst.stream()
            .filter(v -> v.type != 2 && v.type != 4 && v.bizDate.compareTo(adjustDate) >= 0)
            .collect(Collectors.toList());
    }

    /**
     * Tracked records are type 2, dated on or after adjustDate.
     */
    private List<FaBizInfo> getTraceBizInfo(Date adjustDate) {
        return bizInfoLst.stream().filter(v -> v.type == 2 && v.bizDate.compareTo(adjustDate) >= 0)
            .collect(Collectors.toList());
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
     * The category comes from the book's object pool, keyed by the real card's assetcat_id. On a
     * miss, objToAssetCat queries only id and longnumber.
     */
    private DynamicObject getAssetCategory() {
        return (DynamicObject) book.objPool.get(realCard.getLong("assetcat_id"), "fa_assetcategory",
            this::objToAssetCat);
    }

    /**
     * The use status is cached the same way and carries only id and isdepre.
     */
    private DynamicObject getUseStatus() {
        return (DynamicObject) book.objPool.get(realCard.getLong("usestatus_id"), "fa_usestatus",
            this::objToUseStatus);
    }

    private DynamicObject objToAssetCat(Object assetCategoryId) {
        DynamicObject assetCategoryObj = QueryServiceHelper.queryOne("fa_assetcategory",
            "id, longnumber", new QFilter("id", "=", assetCategoryId).toArray());
        return assetCategoryObj;
    }

    private DynamicObject objToUseStatus(Object useStatusId) {
        DynamicObject useStatusObj = QueryServiceHelper.queryOne("fa_usestatus", "id, isdepre",
            new QFilter("id", "=", useStatusId).toArray());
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
        return clearPreDepre;
    }

    @Override
    public DepreLogger getLogger() {
        return logger;
    }

    @Override
    public void setDynamicBeginDate(Date dynamicBeginDate) {
        this.dynamicBeginDate = dynamicBeginDate;
    }

    public boolean isInitFromFinCard() {
        return isInitFromFinCard;
    }

    /**
     * The raw flag is kept separately. The stricter flag also requires the card's period_id to be
     * the current period's id, so it depends on the book's current period at call time.
     */
    @Override
    public void setInitFromFinCard(boolean initFromFinCard) {
        isNewCurPeriodWithAccum = initFromFinCard;
        this.isInitFromFinCard =
            initFromFinCard && finCard.getLong("period_id") == book.getCurPeriod().getLong("id");
    }

    @Override
    public BigDecimal getPreUseYear() {
        return preUseYear;
    }

    @Override
    public boolean isNeedPredictData() {
        return needPredictData;
    }

    public void setNeedPredictData(boolean needPredictData) {
        this.needPredictData = needPredictData;
    }

    /**
     * Whole years already depreciated: depredamount over the year period count, rounded down, so
     * 30 over 12 gives 2. It reads the card's current value, so the result differs before and
     * after depre().
     */
    @Override
    public BigDecimal getUsedYear() {
        BigDecimal depredAmount = finCard.getBigDecimal("depredamount");
        BigDecimal yearPeriodCount = book.getYearPeriodCount();
        BigDecimal usedYear = new Fraction(depredAmount, yearPeriodCount).toBigDecimal(0,
            RoundingMode.DOWN);
        return usedYear;
    }

    /**
     * Loads the same master card's stored row for this depreciation use that was valid in
     * periodOfBak (bizperiod ≤ that period < endperiod). If no such row exists, it takes the
     * earliest row by bizperiod, and get(0) throws when there are none at all. It overwrites the
     * value fields, the method and the depreciation counters, plus use status and realaccountdate
     * on the realcard.
     */
    private void reverseToDepreBeginCard() {
        //@formatter:off
        String selectFields = Fa.comma(new String[] {
            "originalval", "decval", "preresidualval", "preusingamount",
            "depremethod", "monthdepre", "accumdepre", "addupyeardepre", "depredamount", "addidepreamount",
            "realcard.usestatus usestatus", "realcard.realaccountdate realaccountdate"
        });
        //@formatter:on

        DynamicObject periodOfBak = getPeriodOfBak();
        // The locals read the same objects through the getters. They must be set before this runs,
        // because depre() calls it only after periodOfBak is assigned.
        Object periodOfBakId = periodOfBak.get("id");
        DynamicObject finCard = getFinCard();
        DynamicObject realCard = finCard.getDynamicObject("realcard");

        //@formatter:off
        QFilter[] filters = {
            new QFilter("realcard.masterid", "=", realCard.get("masterId")),
            new QFilter("depreuse", "=", this.book.getDepreUse().getPkValue()),
            new QFilter("bizperiod", "<=", periodOfBakId),
            new QFilter("endperiod", ">", periodOfBakId)
        };
        //@formatter:on

        DynamicObject reverseData = QueryServiceHelper.queryOne("fa_card_fin", selectFields, filters);
        // 如果未查询到，取最早的卡片
        if (reverseData == null) {
            //@formatter:off
            filters = new QFilter[]{
                new QFilter("realcard.masterid", "=", realCard.get("masterId")),
                new QFilter("depreuse", "=", this.book.getDepreUse().getPkValue())
            };
            //@formatter:on
            reverseData = QueryServiceHelper.query("fa_card_fin", selectFields, filters, "bizperiod asc", 1)
                .get(0);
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

        // 使用状态
        realCard.set("usestatus_id", reverseData.get("usestatus"));
        // 实际开始使用日期
        realCard.set("realaccountdate", reverseData.get("realaccountdate"));
    }

    @Override
    public BigDecimal getPredictDepre() {
        return predictDepre;
    }

    /**
     * Holds the counter left by the last day segment of the latest depre() run.
     */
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
        return cardNumber;
    }

    @Override
    public String getAlterStr() {
        return alterStr;
    }

    /**
     * Must be called before depre(). This list is read and its records are changed by the
     * period-id fill-in, the date truncation and the clear-date shift.
     */
    @Override
    public void setBizInfoLst(List<FaBizInfo> bizInfoLst) {
        this.bizInfoLst = bizInfoLst;
    }

    public BigDecimal getRestartaddeddepre() {
        return restartaddeddepre;
    }

    public boolean isIgnoreUseStatus() {
        return ignoreUseStatus;
    }

    @Override
    public void setIgnoreUseStatus(boolean ignoreUseStatus) {
        this.ignoreUseStatus = ignoreUseStatus;
    }

    public Date getClearPreBizDate() {
        return clearPreBizDate;
    }

    /**
     * Read at every DepreSegment in depre(). A non-null date drops or trims the day segments after
     * it.
     */
    @Override
    public void setClearPreBizDate(Date clearPreBizDate) {
        this.clearPreBizDate = clearPreBizDate;
    }
}
