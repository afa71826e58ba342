/*
 * Collects business events for a set of cards through a fixed list of FaBizStrategy objects, each
 * querying one kind of bill. getBizData first calls getMinAdjustDate, which scans the current
 * period's bills for the earliest date they reach back to. It then resolves the period containing
 * that date and asks every strategy for bills from that period on. The built FaBizInfo objects are
 * grouped by realcardMasterId and merged into a per-pool cache that getBizInfos reads for a
 * financial card. Each DataSet is closed after it is read.
 */
package kd.fi.fa.business.depreciation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaBizInfoPool {
  /**
   * Static and shared by every pool. Its order sets the order in which built events are appended
   * before grouping.
   */
  private static List<FaBizStrategy> strategies = new ArrayList<>();

  static {
    strategies.add(new ChangeBillStrategy());
    strategies.add(new ClearBillStrategy());
    strategies.add(new DecValStrategy());
    strategies.add(new SplitBillStrategy());
    strategies.add(new MergeBillStrategy());
  }

  private DepreBook book;

  /**
   * Keyed by realcardMasterId. putAll replaces an earlier list for the same card rather than
   * merging it.
   */
  private Map<Object, List<FaBizInfo>> bizInfoCache = new HashMap<>(); 

  public FaBizInfoPool(DepreBook book) {
    this.book = book;
  }

  public Map<Object, List<FaBizInfo>> getBizData(Set<Object> realcardMasterISet) {
    Date minAdjustDate = getMinAdjustDate(realcardMasterISet);
    // Callers get null, not an empty map, when no current-period event yields a date.
    if (minAdjustDate == null) {
      // 没有发生业务，直接返回null
      return null;
    }

    DynamicObject adjustPeriod = book.getPeriodGroup().getPeriod(minAdjustDate, null);
    List<FaBizInfo> bizInfoLst = new ArrayList<>();
    // A strategy returns null when it has no depreciation-use field and the book is not the main
    // book, so both the read and the close are guarded.
    strategies.forEach(stat -> {
      DataSet bizBillDataSet =
          stat.queryBizBill(this, adjustPeriod, realcardMasterISet);
      if (bizBillDataSet != null && bizBillDataSet.hasNext()) {
        bizInfoLst.addAll(stat.build(this, bizBillDataSet, realcardMasterISet));
      }
      if (bizBillDataSet != null) {
        bizBillDataSet.close();
      }
    });

    Map<Object, List<FaBizInfo>> bizData =
        bizInfoLst.stream().collect(Collectors.groupingBy(v -> v.realcardMasterId));
    bizInfoCache.putAll(bizData);
    return bizData;
  }

  /**
   * 3部分 - 获取最小的业务生效日期
   * 单据业务日期、变动生效日期、实际使用日期
   */
  public Date getMinAdjustDate(Set<Object> realcardMasterISet) {
    // 查询本期的业务单据
    List<FaBizInfo> bizInfoLst = new ArrayList<>();
    strategies.forEach(stat -> {
      DataSet curPeriodBizBill = null;
      // Change bills are queried with includeAll true, so they are picked up whatever their bill
      // date.
      if (stat instanceof ChangeBillStrategy) {
        // 变动单不按单据日期过滤
        curPeriodBizBill = stat.queryCurPeriodBizBill(this, Boolean.TRUE);
      } else {
        curPeriodBizBill = stat.queryCurPeriodBizBill(this, Boolean.FALSE);
      }
      if (curPeriodBizBill != null && !curPeriodBizBill.isEmpty()) {
        bizInfoLst.addAll(stat.build(this, curPeriodBizBill, realcardMasterISet));
      }
      if (curPeriodBizBill != null) {
        curPeriodBizBill.close();
      }
    });

    // 1.区分非追溯业务和追溯业务
    Map<Boolean, List<FaBizInfo>> parti =
        bizInfoLst.stream().collect(Collectors.partitioningBy(v -> v.type != FaBizInfo.TYPE_TRACE));
    // Non-traced events contribute their business date.
    List<FaBizInfo> notTraceBizLst = parti.get(true);

    // 2.追溯业务中区分实际使用日期变动和其他变动
    parti = parti.get(false).stream().collect(
            Collectors.partitioningBy(v -> v.isRealCardField() && v.getField().equalsIgnoreCase("realaccountdate")));

    List<FaBizInfo> realDateBizLst = parti.get(true);
    List<FaBizInfo> otherTraceBizLst = parti.get(false);

    // 业务发生日期
    Optional<Date> notTraceMinDate = notTraceBizLst.stream().map(v -> v.bizDate).min(Date::compareTo);

    // 实际使用日期
    Optional<Date> realDateMinDate = realDateBizLst.stream().map(v -> (Date)v.getNewValue()).min(Date::compareTo);

    Set<Object> realIdSet = otherTraceBizLst.stream().map(v -> v.realcardMasterId).collect(Collectors.toSet());
    DynamicObjectCollection realDates =
        QueryServiceHelper.query("fa_card_real", "realaccountdate", new QFilter("id", "in", realIdSet).toArray());
    Optional<Date> realAccountMinDate = realDates.stream().map(v -> v.getDate("realaccountdate")).min(Date::compareTo);
    
    Date minAdjustDate = null;
    // The earliest of the three candidates wins. For example, non-traced Mar 5, new real date Jan
    // 10 and stored real date Feb 1 give Jan 10; null only when all three are absent.
    if (notTraceMinDate.isPresent()) {
      minAdjustDate = notTraceMinDate.get();
    }
    
    if(realDateMinDate.isPresent()) {
      Date date = realDateMinDate.get();
      if(minAdjustDate == null || date.compareTo(minAdjustDate) < 0 ) {
        minAdjustDate = date;
      }
    }

    if(realAccountMinDate.isPresent()) {
      Date date = realAccountMinDate.get();
      if(minAdjustDate == null || date.compareTo(minAdjustDate) < 0 ) {
        minAdjustDate = date;
      }
    }

    return minAdjustDate;
  }

  public List<FaBizInfo> getBizInfos(DynamicObject finCard) {
    // Returns null when the card has no cached events or getBizData has not been called for it.
    return bizInfoCache.get(finCard.get("realcard.masterid"));
  }

  public DepreBook getBook() {
    return book;
  }
}
