/*
 * Holds one depreciation date range with its period, rate, status flags and the business events
 * that fall inside it, and splits that range into day-counted groups. getDepreDaySegmentList walks
 * bizLst in list order, starting a new DepreDaySegment whenever an event's day-of-year differs
 * from the current group's start, and counts days from Calendar day-of-year numbers. When a group
 * crosses a year boundary, the days left in the earlier year are added. Events' clear flags are
 * copied onto the group they land in. beginDate, endDate and bizLst must be filled before the
 * split is asked for, and bizLst is expected in ascending bizDate order.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.fa.common.util.Fa;

/**
 * 期间按照日期切分的区间
 */
public class DepreSegment {

    // 期间开始日期
    private Date      beginDate;

    // 期间结束日期
    private Date      endDate;

    // Period Id
    private Long      periodId;

    private DynamicObject fincard;

    // 期间是否汇总而来
    private boolean   dynamic;

    // 利率
    private BigDecimal rate;

    // 是否是会计年度第一期
    private boolean   firstSegOfAccountYear;

    // 是否包含外部新增卡片折旧
    private boolean   includeNew;

    // 区段内有业务导致清理
    private boolean   allClear;

    // 是否有部分清理
    private boolean   hasPartClear;

    // 该区间对应的业务信息
    public final List<FaBizInfo> bizLst = new ArrayList<>();

    // 按业务日期把区间切分成按天计数的分组（升序）
    public List<DepreDaySegment> getDepreDaySegmentList() {

        // The first group always starts at beginDate, so the returned list is never empty.
        List<DepreDaySegment> dayGroupList = new ArrayList<>(8);
        DepreDaySegment depreDaySegment = new DepreDaySegment();
        dayGroupList.add(depreDaySegment);
        depreDaySegment.setBeginDate(beginDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(beginDate);
        
        // These two values track the start of the current group and move forward each time a new
        // group is opened.
        int beginDateSeq = calendar.get(Calendar.DAY_OF_YEAR);
        int beginDateYear = calendar.get(Calendar.YEAR);

        // With no events, one group covers the whole range, both ends inclusive: Jan 1 to Jan 31
        // gives 31 - 1 + 1 = 31.
        if (bizLst.size() == 0) {
            depreDaySegment.setEndDate(endDate);
        	calendar.setTime(endDate);
            int endDateSeq = calendar.get(Calendar.DAY_OF_YEAR);
            int endDateYear = calendar.get(Calendar.YEAR);

            if (beginDateYear == endDateYear) {
                depreDaySegment.setDayCount(BigDecimal.valueOf(endDateSeq - beginDateSeq + 1));
            } else {
                // Resetting to Jan 1 of endDate's year and stepping back one day gives Dec 31 of
                // the year before, whose day-of-year is 365 or 366. That year is taken to be
                // beginDate's year. Dec 20 (354) to Jan 10 (10) in a non-leap year gives 365 - 354
                // + 1 + 10 = 22.
                calendar.set(Calendar.YEAR, endDateYear);
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                calendar.add(Calendar.DAY_OF_YEAR, -1); // 跨年了，需要计算前一年的天数
                int beginDateYearLastDay = calendar.get(Calendar.DAY_OF_YEAR);
                depreDaySegment.setDayCount(BigDecimal.valueOf(beginDateYearLastDay - beginDateSeq + 1 + endDateSeq));
            }

        } else {
            for (FaBizInfo faBizInfo : bizLst) {
                Date bizDate = faBizInfo.getBizDate();
                calendar.setTime(bizDate);
                int bizDateSeq = calendar.get(Calendar.DAY_OF_YEAR);
                int bizDateYear = calendar.get(Calendar.YEAR);
                // An event on the group's start day joins the current group, so the first group
                // can hold events dated beginDate.
                if (beginDateSeq == bizDateSeq) {
                    depreDaySegment.bizLst.add(faBizInfo);
                    // NOTE 当前的分组内的天数，需要等到下一个业务发生，或者区间结束才能计算
                } else {
                    // 1. 把之前的分组的结束日期算出来
                    calendar.add(Calendar.DAY_OF_YEAR, -1);
                    depreDaySegment.setEndDate(calendar.getTime());
                    if (bizDateYear == beginDateYear) {
                        depreDaySegment.setDayCount(BigDecimal.valueOf(bizDateSeq - beginDateSeq));
                    } else {
                        // Year-crossing close uses Dec 31 of the year before bizDate's year: a
                        // start on Dec 30 (364) and an event on Jan 3 (3) give 365 - 364 + 3 = 4
                        // days (Dec 30 to Jan 2).
                        calendar.set(Calendar.YEAR, bizDateYear);
                        calendar.set(Calendar.MONTH, 0);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        calendar.add(Calendar.DAY_OF_YEAR, -1); // 跨年了，需要计算前一年的天数
                        int beginDateYearLastDay = calendar.get(Calendar.DAY_OF_YEAR);
                        depreDaySegment.setDayCount(BigDecimal.valueOf(beginDateYearLastDay - beginDateSeq + bizDateSeq));
                    }
                    // 2. 更新for循环的变量值和创建新的分组
                    depreDaySegment = new DepreDaySegment();
                    dayGroupList.add(depreDaySegment);
                    depreDaySegment.setBeginDate(bizDate);
                    depreDaySegment.bizLst.add(faBizInfo);
                    beginDateSeq = bizDateSeq;
                    beginDateYear = bizDateYear;
                }

                // Flags accumulate per group across its events. One event marks either all-clear
                // or part-clear, never both, but a group can get both from different events.
                if (faBizInfo.isAllClear()) {
                    depreDaySegment.setAllClear(Boolean.TRUE); 
                } else if(faBizInfo.isPartClear()) {
                	// 全部清理的业务不再标记部分清理
                	depreDaySegment.setHasPartClear(true);
                }
            }

            // The last group, which is the only one when every event falls on beginDate, always
            // ends at endDate and counts inclusively.
            depreDaySegment.setEndDate(endDate);
            calendar.setTime(endDate);
            int endDateSeq = calendar.get(Calendar.DAY_OF_YEAR);
            int endDateYear = calendar.get(Calendar.YEAR);
            if (beginDateYear == endDateYear) {
            	// A zero count keeps an event dated after endDate from producing a negative day
            	// count.
            	if(endDateSeq < beginDateSeq) {
            		// 正常不会走到这里，除非出现endDate < beginDate
            		depreDaySegment.setDayCount(BigDecimal.ZERO);
            	} else {
                    depreDaySegment.setDayCount(BigDecimal.valueOf(endDateSeq - beginDateSeq + 1));   
            	}
            } else {
                calendar.set(Calendar.YEAR, endDateYear);
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                calendar.add(Calendar.DAY_OF_YEAR, -1); // 跨年了，需要计算前一年的天数
                int beginDateYearLastDay = calendar.get(Calendar.DAY_OF_YEAR);
                depreDaySegment.setDayCount(BigDecimal.valueOf(beginDateYearLastDay - beginDateSeq + 1 + endDateSeq));
            }
        }

        return dayGroupList;

    }

    /**
     * Appends with no sorting or duplicate check, so callers must add events in date order for
     * getDepreDaySegmentList to count correctly.
     */
    public void addBiz(FaBizInfo biz) {
        bizLst.add(biz);
    }

    /**
     * This overload can only set the flag; the boolean setter further down is the one that can
     * clear it.
     */
    public void setHasPartClear() {
        this.hasPartClear = true;
    }

    public boolean isHasPartClear() {
        return hasPartClear;
    }

    /**
     * Builds the label from a localized template and the date format returned by Fa.getDF().
     */
    public String getAlias() {
        return String.format(ResManager.loadKDString("期区间[%1$s, %2$s]", "DepreSegment_0", "fi-fa-business"),
            Fa.getDF().format(beginDate), Fa.getDF().format(endDate));
    }

    public boolean isIncludeNew() {
      return includeNew;
  }

    public void setIncludeNew(boolean includeNew) {
      this.includeNew = includeNew;
  }

    public boolean isFirstSegOfAccountYear() {
      return firstSegOfAccountYear;
  }

      public void setFirstSegOfAccountYear(boolean firstSegOfAccountYear) {
      this.firstSegOfAccountYear = firstSegOfAccountYear;
  }

    public Long getPeriodId() {
      return periodId;
  }

      public void setPeriodId(Long periodId) {
      this.periodId = periodId;
  }

    public Date getBeginDate() {
      return beginDate;
  }

    public Date getEndDate() {
      return endDate;
  }

    public DynamicObject getFincard() {
      return fincard;
  }

    public boolean isDynamic() {
      return dynamic;
  }

    public BigDecimal getRate() {
      return rate;
  }

    public boolean isAllClear() {
      return allClear;
  }

    public void setBeginDate(Date beginDate) {
      this.beginDate = beginDate;
  }

    public void setEndDate(Date endDate) {
      this.endDate = endDate;
  }

    public void setFincard(DynamicObject fincard) {
      this.fincard = fincard;
  }

    public void setDynamic(boolean dynamic) {
      this.dynamic = dynamic;
  }

    public void setRate(BigDecimal rate) {
      this.rate = rate;
  }

    public void setAllClear(boolean allClear) {
      this.allClear = allClear;
  }

    public void setHasPartClear(boolean hasPartClear) {
      this.hasPartClear = hasPartClear;
  }

  @Override
  public String toString() {
    return "DepreSegment [beginDate=" + beginDate + ", endDate=" + endDate + ", periodId="
        + periodId + ", fincard=" + fincard + ", dynamic=" + dynamic + ", rate=" + rate
        + ", firstSegOfAccountYear=" + firstSegOfAccountYear + ", includeNew=" + includeNew
        + ", allClear=" + allClear + ", hasPartClear=" + hasPartClear + ", bizLst=" + bizLst + "]";
  }
}
