/*
 * Pairs an accounting year's begin date with its period list. getPeriodCount returns the list size
 * as a BigDecimal, so twelve periods give 12 and can go straight into rate arithmetic.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One accounting year (period outline) with its non-adjustment periods, sorted by id.
 */
public class PeriodYear {
    private final Date yearBeginDate;
    private final List<DynamicObject> periodLst;

    public PeriodYear(Date yearBeginDate, Date yearEndDate, List<DynamicObject> periodLst) {
        this.yearBeginDate = yearBeginDate;
        this.periodLst = periodLst;
    }

    public Date getYearBeginDate() {
        return yearBeginDate;
    }

    public List<DynamicObject> getPeriodLst() {
        return periodLst;
    }

    public BigDecimal getPeriodCount() {
        return new BigDecimal(periodLst.size());
    }
}
