/*
 * Answers accounting-period questions for fixed assets by querying the "bd_period" entity and, in
 * the last method, the asset book and period tables directly. It compares two periods by their
 * dates, lists period ids in a range or a year, finds the previous or n-th earlier non-adjustment
 * period, builds clear-period filters for audited bills, and maps asset books to their current and
 * previous periods. Queries that look for "earlier" periods filter and sort by id within one
 * period type, so a smaller id stands for an earlier period. All methods are static and share no
 * state beyond the logger.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;

public class FaPeriodUtils {
    public static final Log logger = LogFactory.getLog(FaPeriodUtils.class);
    /**
     * Loads both periods by id and classifies them by dates. It returns 0 when begin and end dates
     * both match, 1 when period1 begins after or on period2's end, -1 when period1 ends before or
     * on period2's begin, and 100 when the ranges overlap otherwise. For example, period1 running
     * 1–28 of one month and period2 running 1–31 of the month before gives 1.
     */
    public static int compare2period(long periodId1,long periodId2){
        int result = 1;
        DynamicObject period1 =  FaBaseDaoFactory.getInstance("bd_period").queryOne(periodId1);
        DynamicObject period2 =  FaBaseDaoFactory.getInstance("bd_period").queryOne(periodId2);
        logger.info(String.format("比较这两个会计期间：%s(%s~%s)?%s(%s~%s)",period1.get("name"),period1.get("begindate"),period1.get("enddate"),period2.get("name"),period2.get("begindate"),period2.get("enddate")));
        // Dates are compared with equals here because the after/before checks below are strict and
        // would miss periods that touch.
        if(period1.get("begindate").equals(period2.get("begindate")) && period1.get("enddate").equals(period2.get("enddate"))){
            result =  0;
        }else if( (period1.getDate("begindate").after(period2.getDate("enddate"))) || (period1.get("begindate").equals(period2.get("enddate"))) ){
            result = 1;
        }else if((period1.getDate("enddate").before(period2.getDate("begindate"))) || (period1.get("enddate").equals(period2.get("begindate")))){
            result = -1;

        }else{
            // 100 is returned for overlapping periods that are neither equal nor ordered, so
            // callers cannot treat the result as a plain sign.
            result = 100;
            logger.info(String.format("无法比较这两个会计期间：%s(%s~%s)?%s(%s~%s)",period1.get("name"),period1.get("begindate"),period1.get("enddate"),period2.get("name"),period2.get("begindate"),period2.get("enddate")));
        }

        return result;
    }

    /**
     * Collects the ids of every period of the start period's type that lies fully between the
     * start's begin date and the end's end date. If the end period precedes the start, no period
     * meets both bounds and the list is empty. The query sets no order.
     */
    public static List<Long> getPeriodIdByRange(long periodIdStart,long periodIdEnd){
        DynamicObject periodStart =  FaBaseDaoFactory.getInstance("bd_period").queryOne(periodIdStart);
        DynamicObject periodEnd =  FaBaseDaoFactory.getInstance("bd_period").queryOne(periodIdEnd);
        DynamicObject[]  periods = FaBaseDaoFactory.getInstance("bd_period").query("id",new QFilter[]{new QFilter("periodtype","=",periodStart.getDynamicObject("periodtype").getPkValue()),
                new QFilter("begindate",">=",periodStart.getDate("begindate")),new QFilter("enddate","<=",periodEnd.getDate("enddate"))});
        List<Long> result = new ArrayList<>(periods.length);
        for(DynamicObject elem:periods){
            // The primary key is cast to Long, so bd_period keys must be longs.
            result.add((Long)elem.getPkValue());
        }
        return result;
    }


    /**
     * Returns the ids of every period sharing the given period's year and period type, adjustment
     * periods included, since no isadjustperiod filter is set.
     */
    public static List<Long> getSameYearPeriod(DynamicObject period) {
        List<Long> result = new ArrayList<Long>();
        //期间所属年度
        Long year = period.getLong("periodyear");
        //期间类型
        Long periodTypeId = period.getDynamicObject("periodtype").getLong("id");
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("periodyear", QCP.equals, year));
        filters.add(new QFilter("periodtype", QCP.equals, periodTypeId));
        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        String selectFields = String.join(",", "id");
        //所有逻辑年月
        DynamicObjectCollection periodDys = QueryServiceHelper.query("bd_period",
                selectFields, filterArr);
        // When nothing matches, the empty list created above is returned rather than null.
        if (periodDys.size() > 0)
            result = periodDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        return result;
    }

    /**
     * 构建同一年内已审核单据的清理期间过滤条件
     *
     * @param orgId
     * @param period
     * @return
     */
    public static List<QFilter> getSameYearClearPeriodFilters(Object orgId, DynamicObject period) {
        // All filters are ANDed: audited status C, the given org, and a clear period no later than
        // the given period's id.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billstatus", QCP.equals, BillStatus.C.toString()));
        filters.add(new QFilter("org", QCP.equals, orgId));
        filters.add(new QFilter("clearperiod", QCP.less_equals, period.getPkValue()));
        // The year's smallest and largest ids bound the clear period to that year. With year ids
        // 101 to 112 and period 105, this yields 101 <= clearperiod <= 105.
        List<Long> periodIds = getSameYearPeriod(period);
        if (periodIds.size() > 0) {
            Long maxPeriod = Collections.max(periodIds);
            Long minPeriod = Collections.min(periodIds);
            filters.add(new QFilter("clearperiod", QCP.less_equals, maxPeriod));
            filters.add(new QFilter("clearperiod", QCP.large_equals, minPeriod));
        } else {
            // With no periods in the year, an in-condition over the empty id list takes the place
            // of the range.
            filters.add(new QFilter("clearperiod", QCP.in, periodIds));
        }
        return filters;
    }
    //获取当前期间的上一期间,要过滤掉调整期间
    public static Long getPreviousPeriodId(Long curPeriodId,Long periodtypeId){
        // Looks for the nearest earlier non-adjustment period of the same type by sorting ids
        // descending and taking one row.
        QFilter[] filters = {new QFilter("periodtype", "=", periodtypeId),
                new QFilter("id", "<", curPeriodId),
                new QFilter("isadjustperiod", QCP.equals, "0")
        };
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", filters, "id desc", 1);
        if(periods.size()>0){
            return periods.get(0).getLong("id");
        }
        // -1 signals that no earlier period exists.
        return -1L;
    }

    /**
     * 获取当前会计期间下同一年内的小于等于当前期间的期间id
     * @param curPeriod
     * @return
     */
    public static List<Object> getLessEqualsCuPeriods(DynamicObject curPeriod){
        //TODO 此时应该按照按期间排序吧
        QFilter[] filters = {new QFilter("periodtype", QCP.equals, curPeriod.getLong("periodtype.id")),
                new QFilter("id", QCP.less_equals, curPeriod.getLong("id")),
                new QFilter("periodyear", QCP.equals, curPeriod.getLong("periodyear")),
                new QFilter("isadjustperiod", QCP.equals, "0")
        };

        // Takes up to 12 ids of non-adjustment periods in the same type and year, up to and
        // including the current id, with no sort order.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_period", filters,null,12);
        return ids;
    }

    /**
     * 获取当前会计期间下同一年内的小于当前期间的期间id
     * @param periodTypeId
     * @param curPeriodId
     * @param periodYear
     * @return
     */
    public static List<Object> getLessCuPeriods(Long periodTypeId,Long curPeriodId,Long periodYear){
        //TODO 此时应该按照按期间排序吧
        QFilter[] filters = {new QFilter("periodtype", QCP.equals, periodTypeId),
                new QFilter("id", QCP.less_than, curPeriodId),
                new QFilter("periodyear", QCP.equals, periodYear),
                new QFilter("isadjustperiod", QCP.equals, "0")
        };

        // Same as the previous method but excludes the current period through a strict less-than
        // on id.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_period", filters,null,12);
        return ids;
    }

    /**
     * 基于账簿查询到会计期间Map
     *
     * @param assetBooks
     * @param billDate
     * @return
     */
    public static Map<String, Long[]> getAssetBookPeriodMap(DynamicObjectCollection assetBooks, Date billDate) {
        // Builds one entry per book keyed "org_depreuse". Its value holds the change period at
        // index 0 and the period before it at index 1. A later book with the same key replaces the
        // earlier one.
        Map<String, Long[]> orgDepreUse2PeriodMap = new HashMap<>(16);
        for (DynamicObject assetBook : assetBooks) {
            // The book rows carry periodtype, curperiod, org and depreuse as plain id values, read
            // with getLong and getString.
            Long periodtypeId = assetBook.getLong("periodtype");
            Long[] curChgPrevPeriod = new Long[2];
            long curChgPeriodId = assetBook.getLong("curperiod");

            //billDate有值按照billDate取值，否则按照curperiod
            if (billDate != null) {
                // Finds the non-adjustment period of the book's type whose begin and end dates
                // enclose the bill date.
                QFilter[] bdPeriodFilters2 = new QFilter[]{
                        new QFilter("periodtype", QCP.equals, periodtypeId),
                        new QFilter("isadjustperiod", QCP.equals, false),
                        new QFilter("begindate", QCP.less_equals, billDate),
                        new QFilter("enddate", QCP.large_equals, billDate),
                };
                List<Object> chgPeriodList = QueryServiceHelper.queryPrimaryKeys("bd_period", bdPeriodFilters2, null, 1);
                //记账日期没有对应的期间，提示用户
                if (chgPeriodList == null || chgPeriodList.size() == 0) {
                    // A bill date that no period covers stops the whole call with a business
                    // exception, so no partial map is returned.
                    throw new KDBizException(String.format(ResManager.loadKDString("记账日期“%1$s”不存在对应的期间。", "FaPeriodUtils_0", "fi-fa-business", new Object[0]), billDate));
                } else {
                    curChgPeriodId = (Long) chgPeriodList.get(0);
                }
            }


            String key = assetBook.getString("org") + "_" + assetBook.getString("depreuse");
            curChgPrevPeriod[0] = curChgPeriodId;

            //获取该账簿上一期间
            QFilter[] bdPeriodFilters = new QFilter[]{
                    new QFilter("periodtype", QCP.equals, periodtypeId),
                    new QFilter("isadjustperiod", QCP.equals, false),
                    new QFilter("id", QCP.less_than, curChgPeriodId)};
            DynamicObjectCollection allPeriods = QueryServiceHelper.query("bd_period", "id", bdPeriodFilters, "id desc", 1);
            // The previous period is the largest non-adjustment id below the change period. For
            // example, change period 105 with non-adjustment ids 101 to 104 below it gives 104.
            if (allPeriods.size() == 1) {
                DynamicObject prevPeriod = allPeriods.get(0);
                curChgPrevPeriod[1] = prevPeriod.getLong("id");
            } else {
                //没有上一期间时记为0
                curChgPrevPeriod[1] = 0L;
            }

            orgDepreUse2PeriodMap.put(key, curChgPrevPeriod);
        }
        return orgDepreUse2PeriodMap;
    }



 /**
  * Loads the period numbered 1 in the same year and type as the given period, selecting only the
  * "idnumber" field.
  */
 public static DynamicObject getFirstYearPeriod(DynamicObject period) {
        //期间所属年度
        Long year = period.getLong("periodyear");
        //期间类型
        Long periodTypeId = period.getDynamicObject("periodtype").getLong("id");
        List<QFilter> filters=new ArrayList<>();
        filters.add(new QFilter("periodyear",QCP.equals,year));
        filters.add(new QFilter("periodtype",QCP.equals,periodTypeId));
        filters.add(new QFilter("periodnumber",QCP.equals,1));
        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        String selectFields = String.join(",", "idnumber");
        //该年度的第一个期间
        DynamicObject periodDy = BusinessDataServiceHelper.loadSingle("bd_period",
                selectFields, filterArr);
        return periodDy;
    }
    //获取当前期间之前的第distance个期间
    public static Long getBeforePeriodId(Long curPeriodId,Long periodtypeId,int distance){
        QFilter[] filters = {new QFilter("periodtype", "=", periodtypeId),
                new QFilter("id", "<", curPeriodId),
                new QFilter("isadjustperiod", QCP.equals, "0")
        };
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", filters, "id desc", distance);
        if(periods.size() == distance){
            return periods.get(distance-1).getLong("id");
        }
        return -1L;
    }

    /**
     * 获取当前期间同一年的开始期间
     * @param curPeriodId
     * @param periodtypeId
     * @param year
     * @return
     */
    public static Long getYearMinPeriodId(Long curPeriodId,Long periodtypeId,Long year){
        QFilter[] filters = {new QFilter("periodtype","=",periodtypeId),
                new QFilter("id", "<=", curPeriodId),
                new QFilter("periodyear", "=", year),
                new QFilter("isadjustperiod", QCP.equals, "0")
        };
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_period", filters, "id", 12);

        return (Long)ids.get(0);
    }

    /**
     * Maps each "orgId_depreuseId" key to the begin date of that asset book's enable period. It
     * runs two SQL queries on the fa route and joins their results in memory. An empty or null org
     * set yields an empty map.
     */
    public static Map<String, Date> getStartPeriodBeginDateByOrgIds(Set<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashMap<>(0);
        }
        Map<String, Date> results = new HashMap<>(orgIds.size());
        Map<String, Long> orgDepreuseId2PeriodIdMap = new HashMap<>(orgIds.size());
        Map<Long, Date> periodId2BeginDateMap = new HashMap<>(orgIds.size());


        SqlBuilder querySql4Book = new SqlBuilder();
        querySql4Book.append("select forgid,fdepreuse,fenableperiodid from t_fa_assetbook where ");
        querySql4Book.appendIn(" forgid ", orgIds.toArray(new Long[]{}));
        // try-with-resources closes each DataSet once its rows have been read.
        try (DataSet dataSet = DB.queryDataSet("FaPeriodUtils.getStartPeriodBeginDateByOrgIds_querySql4Book", DBRoute.of("fa"), querySql4Book)) {
            for (Row row : dataSet) {
                Long orgId = row.getLong("forgid");
                Long depreuseId = row.getLong("fdepreuse");
                Long enablePeriodId = row.getLong("fenableperiodid");
                String key = orgId + "_" + depreuseId;
                // A duplicate org/depreciation-use row overwrites the earlier enable period.
                orgDepreuseId2PeriodIdMap.put(key, enablePeriodId);
            }
        }

        if (orgDepreuseId2PeriodIdMap.isEmpty()) {
            return results;
        }


        SqlBuilder querySql4Period = new SqlBuilder();
        querySql4Period.append("select fid,fbegindate from t_bd_period where ");
        querySql4Period.appendIn(" fid ", orgDepreuseId2PeriodIdMap.values().toArray(new Long[]{}));
        try (DataSet dataSet = DB.queryDataSet("FaPeriodUtils.getStartPeriodBeginDateByOrgIds_querySql4Period", DBRoute.of("fa"), querySql4Period)) {
            for (Row row : dataSet) {
                Long periodId = row.getLong("fid");
                Date beginDate = row.getDate("fbegindate");
                periodId2BeginDateMap.put(periodId, beginDate);
            }
        }

        // If none of the enable periods is found, an empty map is returned.
        if (periodId2BeginDateMap.isEmpty()) {
            return results;
        }

        for (Map.Entry<String, Long> entry : orgDepreuseId2PeriodIdMap.entrySet()) {
            String key = entry.getKey();
            Long periodId = entry.getValue();
            // A key whose enable period was not among the rows found gets a null date.
            Date beginDate = periodId2BeginDateMap.get(periodId);
            results.put(key, beginDate);
        }

        return results;
    }
}
