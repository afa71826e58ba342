/*
 * An immutable period node made of an id with a begin and an end date. The constructor rejects
 * null values and reversed ranges with a localized KDBizException, so every node holds a valid
 * range. compareWithDate places a date before, inside or after that range, for example when
 * searching through a set of period nodes.
 */
package kd.fi.fa.business.po;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.fa.common.util.DateUtil;

/**
 * 查找会计期间树节点
 *
 */
public class FaFindPeriodTreeNode {

    /**
     * 期间ID
     */
    private final Long periodId;

    /**
     * 期间开始日期
     */
    private final Date beginDate;

    /**
     * 期间结束日期
     */
    private final Date endDate;

    public FaFindPeriodTreeNode(Long periodId, Date beginDate, Date endDate) {
        // Each of the three values must be non-null. The message is loaded by resource key and
        // filled in by position with %1$s to %3$s.
        if (periodId == null || beginDate == null || endDate == null) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("期间节点初始化异常：参数不能为空。periodId=[%1$s]，beginDate=[%2$s]，endDate=[%3$s]。",
                        "FaFindPeriodTreeNode_0", "fi-fa-business", new Object[0]),
                        periodId, beginDate, endDate));
        }
        // Only a begin date later than the end date is rejected, so equal dates, a period of a
        // single day, pass.
        if (DateUtil.compareDate(beginDate, endDate) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "期间节点初始化异常：期间开始日期[%1$s]不能大于期间结束日期[%2$s]。", "FaFindPeriodTreeNode_1", "fi-fa-business", new Object[0]),
                DateUtil.formatToString(beginDate), DateUtil.formatToString(endDate)));
        }
        // The fields are final, but the getters return the same Date objects, which callers could
        // still change.
        this.periodId = periodId;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * 比较给定日期与该节点的期间范围。
     * 
     * @param targetDate
     *            目标日期
     * @return 早于期间开始日期返回-1，晚于期间结束日期返回1，在期间范围内返回0
     */
    public int compareWithDate(Date targetDate) {
        // targetDate < beginDate
        if (DateUtil.compareDate(targetDate, beginDate) < 0) {
            return -1;
        }
        // targetDate > endDate
        if (DateUtil.compareDate(targetDate, endDate) > 0) {
            return 1;
        }
        // Reached only when the date is neither before beginDate nor after endDate, so both ends
        // count as inside: for a period from the 1st to the 31st, the 31st gives 0 and the next
        // day gives 1.
        return 0;
    }
}
