/*
 * Loads accounting periods for depreciation forecasting, using the period type of the book's
 * current period, skipping adjustment periods, ordered by id. The first overload runs from the
 * book's current period up to the given predict period. The second runs between explicit start and
 * end period ids.
 */
package kd.fi.fa.business.depreciation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

public class DepreForecast {
    /**
     * Columns fetched from bd_period, joined with commas in the query.
     */
    private static final String[] BDPERIOD_FIELDS = {"id", "begindate", "enddate", "periodyear", "periodnumber", "periodtype"};

    public DepreForecast() {
    }

    public static DynamicObjectCollection getPeriodList(DynamicObject book, DynamicObject predictPeriod) {
        Long currentPeriodTypeId = book.getLong("curperiod.periodtype.id");
        Long currentPeriodId = (Long)book.get("curperiod.id");
        Long predictPeriodId = (Long)predictPeriod.getPkValue();
        // The range and ordering use period ids, inclusive at both ends, so the result is in time
        // order only if ids rise with time; a predict id below the current id yields an empty
        // collection. isadjustperiod compared with '0' drops adjustment periods.
        QFilter[] periodfilters = new QFilter[]{new QFilter("id", ">=", currentPeriodId), new QFilter("id", "<=", predictPeriodId), new QFilter("periodtype", "=", currentPeriodTypeId), new QFilter("isadjustperiod", "=", '0')};
        String orderBy = "id asc";
        DynamicObjectCollection periodList = QueryServiceHelper.query("bd_period", Fa.join(BDPERIOD_FIELDS, ","), periodfilters, orderBy);
        return periodList;
    }

    public static DynamicObjectCollection getPeriodList(DynamicObject book, Long startPeriodId, Long endPeriodId) {
        Long currentPeriodTypeId = book.getLong("curperiod.periodtype.id");
        // Same filters as the other overload, but the caller supplies both ids; the period type
        // still comes from the book's current period.
        QFilter[] periodfilters = new QFilter[]{new QFilter("id", ">=", startPeriodId), new QFilter("id", "<=", endPeriodId), new QFilter("periodtype", "=", currentPeriodTypeId), new QFilter("isadjustperiod", "=", '0')};
        String orderBy = "id asc";
        DynamicObjectCollection periodList = QueryServiceHelper.query("bd_period", Fa.join(BDPERIOD_FIELDS, ","), periodfilters, orderBy);
        return periodList;
    }
}
