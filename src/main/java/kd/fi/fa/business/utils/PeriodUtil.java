/*
 * Looks up accounting periods in bd_period: by id, by id range, by the date a period covers, by
 * period type, and the period after a given one. Most methods query rows straight through
 * QueryServiceHelper. getNextPeriod, getPeriodFullObjByDate and getPeriodNumberById load through
 * the platform cache instead, and getPeriodByDate also memoizes per thread. The asset-book methods
 * first read an org's book from fa_assetbook to find its period type, then pass it to
 * getPeriodByDate or to id composition. Several methods rely on period ids rising in period order
 * within a type.
 */
package kd.fi.fa.business.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.common.util.Fa;

public class PeriodUtil {

    /**
     * Fields loaded for the period returned by getNextPeriod, so callers can read its type and
     * date range without another load.
     */
    private static final String COMM_FIELDS = "id,periodtype,begindate,enddate";

    /**
     * 获取两个期间之间的期间ID
     *
     * @param startPeriodId 起始期间ID
     * @param endPeriodId   截止期间ID
     * @param includeAdjust 按是否调整期间过滤的取值
     * @return 期间ID的集合
     */

    public static List<Long> queryPeriodIdRange(long startPeriodId, long endPeriodId, boolean includeAdjust) {

        // The range is inclusive at both ends and covers every period type, since no periodtype
        // filter is applied. The adjust flag must equal includeAdjust, so true yields only
        // adjustment periods and false only regular ones.
        QFilter[] filters = new QFilter[]{
                new QFilter("id", ">=", startPeriodId),
                new QFilter("id", "<=", endPeriodId),
                new QFilter("isadjustperiod", "=", includeAdjust)
        };

        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period",
                "id",
                filters, "id asc");

        // Ids come back ascending because of the id asc order; an empty range gives an empty list.
        return periods.stream().map(v -> v.getLong("id")).collect(Collectors.toList());

    }

    /**
     * 根据期间ID获取后续(与本期类型一致）第一期间
     * 第一个期间指id值比本期间大的期间，因为期间设置的时候已确保顺序
     *
     * @param periodId      期间ID
     * @param includeAdjust 是否包含调整期间
     * @return 后续期间
     */
    public static DynamicObject getNextPeriod(long periodId, boolean includeAdjust) {
        // 判断期间ID是否存在
        DynamicObject curPeriod = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        // A missing start period raises an error naming its id instead of returning null, so a
        // caller gets either a period or an exception.
        if (curPeriod == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("根据id(%s)找不到期间;", "PeriodUtil_2", "fi-fa-business", new Object[0]), periodId));
        }

        long periodTypeId = curPeriod.getLong("periodtype.id");

        // Relies on ids rising in period order within a type, so the smallest higher id is the
        // next period. With ids 301, 302 (adjustment) and 303 and includeAdjust false, the result
        // is 303.
        QFilter filter = new QFilter("id", ">", periodId)
                .and("periodtype", "=", periodTypeId);
        if (!includeAdjust) {
            filter.and("isadjustperiod", "=", false);
        }
        // Limit 1 with ascending id fetches only that smallest candidate.
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_period", COMM_FIELDS, filter.toArray(), "id asc", 1);
        // When the current period is the last one set up, the user is asked to maintain later
        // periods, and the message names the current period's number.
        if (load == null || load.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("请维护会计期间%s的后续期间。", "PeriodUtil_1", "fi-fa-business", new Object[0]), curPeriod.getString("number")));
        }
        return load[0];
    }


    /**
     * 根据期间id获取期间的起止日期
     */
    public static DynamicObject getPeriodDynById(Object periodId) {

        QFilter filter = new QFilter("id", "=", periodId);
        // Only the date range and id are selected, so other period fields are absent on the
        // returned row.
        String selectFields = Fa.join(",", new String[]{"begindate", "enddate", "id"});

        DynamicObject periodDynObj = QueryServiceHelper.queryOne("bd_period", selectFields, new QFilter[]{filter});

        if (Objects.nonNull(periodDynObj)) {
            return periodDynObj;
        }
        return null;
    }

    /**
     * 根据期间id获取期间年度，找不到时返回0
     */
    public static int getYearByPeriodId(Object periodId) {

        QFilter filter = new QFilter("id", "=", periodId);

        DynamicObject periodDyn = QueryServiceHelper.queryOne("bd_period", "periodyear", new QFilter[]{filter});

        // A period that is not found yields 0 instead of an exception, so callers must treat 0 as
        // not found.
        if (periodDyn != null) {
            return periodDyn.getInt("periodyear");
        }
        return 0;
    }

    /**
     * Fields shared by getBdPeriod and getBdPeriods.
     */
    private static final String selectBdPeriodFields = Fa.comma(new String[]{"id", "begindate", "enddate"});

    public static DynamicObject getPeriodByDate(Date date, String selectField, long periodTypeId) {
        if (date == null) {
            throw new IllegalArgumentException("Illegal args date is null");
        }
        // Results are memoized per thread under date millis, period type and field list, joined
        // with underscores, so repeated lookups in one thread query once.
        return (DynamicObject) ThreadCache.get(date.getTime() + "_" + periodTypeId + "_" + selectField, () -> {
            // Matches a regular period of the given type whose begin and end dates both enclose
            // the date, bounds inclusive. queryOne gives null when no period covers it.
            QFilter beginDateFilter = new QFilter("beginDate", "<=", date);
            QFilter endDateFilter = new QFilter("enddate", ">=", date);
            QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
            QFilter isAdjustPeriodFilter = new QFilter("isadjustperiod", "=", '0');
            return QueryServiceHelper.queryOne("bd_period", selectField, new QFilter[]{beginDateFilter, endDateFilter, periodTypeFilter, isAdjustPeriodFilter});
        });
    }

    /**
     * 按会计期间类型查找非调整期间，以期间id为键
     */
    public static Map<Long, DynamicObject> getPeriodMapByType(String selectField, long periodTypeId) {
        Map<Long, DynamicObject> results = new HashMap<>(16);
        //相同类型
        QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
        //非调整期间
        QFilter isAdjustPeriodFilter = new QFilter("isadjustperiod", "=", '0');
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period",
                selectField, new QFilter[]{periodTypeFilter, isAdjustPeriodFilter});
        // A type with no regular periods yields an empty map, not null.
        if (CollectionUtils.isEmpty(periods)) {
            return results;
        }
        // selectField must include id, since each row is keyed by its id.
        for (DynamicObject period : periods) {
            Long key = period.getLong("id");
            results.put(key, period);
        }
        return results;
    }

    public static Map<Long, DynamicObject> getPeriodMapByIds(String selectField, Set<Long> periodIds) {
        Map<Long, DynamicObject> results = new HashMap<>(16);
        // An empty id set returns an empty map without querying.
        if (CollectionUtils.isEmpty(periodIds)) {
            return results;
        }
        QFilter filter = new QFilter("id", "in", periodIds);
        DynamicObjectCollection periodObjs = QueryServiceHelper.query("bd_period"
                , selectField
                , new QFilter[]{filter});
        if (CollectionUtils.isEmpty(periodObjs)) {
            return results;
        }
        for (DynamicObject period : periodObjs) {
            Long key = period.getLong("id");
            results.put(key, period);
        }
        return results;
    }


    /**
     * Uses the same period match as getPeriodByDate, but loads the full period object through the
     * platform cache instead of a per-thread cached row, and does not reject a null date first.
     */
    public static DynamicObject getPeriodFullObjByDate(Date date, long periodTypeId) {
        QFilter beginDateFilter = new QFilter("beginDate", "<=", date);
        QFilter endDateFilter = new QFilter("enddate", ">=", date);
        QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
        QFilter isAdjustPeriodFilter = new QFilter("isadjustperiod", "=", '0');
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter[]{beginDateFilter, endDateFilter, periodTypeFilter, isAdjustPeriodFilter});
    }

    /**
     * Both the book and the period are dereferenced directly, so the org must have a main asset
     * book and a regular period covering bizDate.
     */
    public static long getMainBookBizPeriodPK(Object orgPK, Date bizDate) {

        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook",
                "periodtype", new QFilter[]{new QFilter("org", "=", orgPK),
                        new QFilter("ismainbook", "=", true)});

        long periodType = book.getLong("periodtype_id");

        DynamicObject pd = getPeriodByDate(bizDate, "id", periodType);

        return pd.getLong("id");
    }

    public static DynamicObject getMainBookYearMonthPeriod(final Object orgId, final String year, final String month) {

        final DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "periodtype",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("ismainbook",
                        "=", true)});

        final long periodType = book.getLong("periodtype");
        final StringBuilder sb = new StringBuilder();
        // 期间id由期间类型、年度和月份拼接而成
        sb.append(periodType).append(year).append("0").append(month).append("0");
        final DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(
                Long.parseLong(sb.toString()), "bd_period");
        // The message shows the composed id string, so a wrong year or month is visible in the
        // error.
        if (period == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("根据id(%s)找不到期间;", "PeriodUtil_2", "fi-fa-business", new Object[0]), sb.toString()));
        }
        return period;
    }

    /**
     * Works like getMainBookBizPeriodPK, but picks the org's book by depreciation use instead of
     * the main-book flag. It reads the period type from a flat query row, and the book and period
     * must exist.
     */
    public static long getBizPeriodPK(Object orgPK, Date bizDate, Long depreuseId) {

        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "periodtype",
                new QFilter[]{new QFilter("org", "=", orgPK), new QFilter("depreuse", "=", depreuseId)});

        long periodType = book.getLong("periodtype");

        DynamicObject pd = PeriodUtil.getPeriodByDate(bizDate, "id", periodType);

        return pd.getLong("id");
    }

    public static void updateExistsFaDepreSum(List<Object[]> listUpdatObject) {
        if (CollectionUtils.isEmpty(listUpdatObject)) {
            return;
        }
    }

    /**
     * Counts regular periods of the type with id in (begin, end]. With ids 101, 102 and 103, begin
     * 101 and end 103 give 2; equal ids, or begin after end, give 0.
     */
    public static int getDiffBetweenPeriods(long beginPeriodId, long endPeriodId, Object typeId) {
        DynamicObjectCollection col = QueryServiceHelper.query("bd_period",
                "id", new QFilter[]{new QFilter("id", ">", beginPeriodId), new QFilter("id", "<=", endPeriodId), new QFilter("periodtype", "=", typeId), new QFilter("isadjustperiod", "=", false)});
        return col.size();
    }

    public static int getDiffBetweenPeriods(Date begindate, Date enddate, Object periodtypeid) {
        // Each date is mapped to the period of the type whose range contains it. This lookup does
        // not exclude adjustment periods, and both periods must exist before their ids are read.
        DynamicObject period1 = QueryServiceHelper.queryOne("bd_period", "id", new QFilter[]{new QFilter("periodtype.id", "=", periodtypeid), new QFilter("begindate", "<=", begindate), new QFilter("enddate", ">=", begindate)});
        DynamicObject period2 = QueryServiceHelper.queryOne("bd_period", "id", new QFilter[]{new QFilter("periodtype.id", "=", periodtypeid), new QFilter("begindate", "<=", enddate), new QFilter("enddate", ">=", enddate)});
        return getDiffBetweenPeriods(period1.getLong("id"), period2.getLong("id"), periodtypeid);
    }

    public static int getPeriodNumberById(long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                "periodnumber", new QFilter[]{new QFilter("id", "=", periodId)});
        // A missing period yields 0, so 0 means not found.
        if (period == null) {
            return 0;
        }
        return period.getInt("periodnumber");
    }

    public static DynamicObject getBdPeriod(Long targetPeriod) {
        QFilter filter2 = new QFilter("id", "=", targetPeriod);
        DynamicObject perioddy = QueryServiceHelper.queryOne("bd_period", selectBdPeriodFields, new QFilter[]{filter2});
        return perioddy;
    }

    public static DynamicObjectCollection getBdPeriods(Set<Long> targetPeriods) {
        // Unlike getPeriodMapByIds, this does not return early on an empty set and returns the raw
        // rows without keying them by id.
        QFilter filter2 = new QFilter("id", "in", targetPeriods);
        DynamicObjectCollection perioddyList = QueryServiceHelper.query("bd_period", selectBdPeriodFields, new QFilter[]{filter2});
        return perioddyList;
    }
}
