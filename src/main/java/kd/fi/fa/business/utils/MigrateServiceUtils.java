/*
 * Resolves, for each accounting org, the non-adjustment accounting period that contains the org's
 * migration control date, as reported by a remote service. The flow calls the service and parses
 * the returned date strings. It then finds the default depreciation use, reads each org's period
 * type from its asset book under that use, and queries the period table for candidate periods.
 * Finally, it picks per org the period whose date range holds the control date. A failed call, a
 * null result or all-empty dates return an empty map. A service-reported failure, an unparseable
 * date or a missing default depreciation use throws KDBizException. The Set overload copies its
 * ids into a list and delegates.
 */
package kd.fi.fa.business.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;

public class MigrateServiceUtils {


    private static final Log logger = LogFactory.getLog(MigrateServiceUtils.class);

    /**
     * Only the org and period type of each book are needed to map an org to its period type.
     */
    private static String selectBookFields = Fa.comma(new String[]{"org", "periodtype"});

    /**
     * 获取核算组织迁移控制日期所在的期间
     *
     * @param orgIds 核算组织id
     * @return Long:组织id Map：控制日期所在期间信息
     */
    public static Map<Long, Map<String, Object>> getMigratePeriodDate(List<Long> orgIds) {

        // A null or empty id list short-circuits with an empty map and makes no remote call.
        if (orgIds == null || orgIds.size() == 0) {
            return new HashMap<>(1);
        }

        Map<String, Object> result;
        // 服务调用失败时不处理
        try {
            // Any exception from the remote call is logged at info level and treated as having no
            // data.
            result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imsc", "dmw",
                    "EASMigrateService", "GetControlDateByOrg", new Object[]{"fa", orgIds});
        } catch (Exception e) {
            logger.info(ThrowableHelper.toString(e));
            return new HashMap<>(1);
        }

        if (result == null) {
            return new HashMap<>(1);
        }

        Boolean isSuccess = (Boolean) result.get("success");
        if (!isSuccess) {
            // The service's own message becomes the exception text when it reports failure.
            throw new KDBizException((String) result.get("message"));
        }

        // Maps org id to a date string; the literal text "null" is treated the same as a real
        // null.
        Map<Long, String> data = (Map<Long, String>) result.get("data");

        // 控制日期全部为空时不处理
        boolean isAllNull = true;
        for (Map.Entry<Long, String> entry : data.entrySet()) {
            String dateValue = entry.getValue();
            if (dateValue != null && !dateValue.equals("null")) {
                isAllNull = false;
                break;
            }
        }
        // When no org has a date, no books or periods are loaded at all.
        if (isAllNull) {
            return new HashMap<>(1);
        }

        Map<Long, Date> orgId2DateMap = new HashMap<>(data.size(), 1);

        // Dates use DateUtil's short-date format; one bad value aborts the whole call, with the
        // value shown in the message.
        SimpleDateFormat sdf = DateUtil.getShortDate();
        for (Map.Entry<Long, String> entry : data.entrySet()) {
            String dateValue = entry.getValue();
            if (dateValue == null || dateValue.equals("null")) continue;

            Date date = null;
            try {
                date = sdf.parse(dateValue);
            } catch (ParseException e) {
                logger.error(ThrowableHelper.toString(e));
                throw new KDBizException(String.format(ResManager.loadKDString("日期转换异常“%s”",
                        "MigrateServiceUtils_1", "fi-fa-business", new Object[0]), dateValue));
            }
            orgId2DateMap.put(entry.getKey(), date);
        }

        // 限定折旧用途，获取资产账簿
        QFilter[] depreUseFilters = new QFilter[1];
        // Only books under the depreciation use flagged as default take part.
        depreUseFilters[0] = new QFilter("default", "=", "1");
        DynamicObject depreUseObj = BusinessDataServiceHelper.loadSingleFromCache("fa_depreuse", "id", depreUseFilters);
        if (depreUseObj == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不存在折旧用途为默认为是的数据。",
                    "MigrateServiceUtils_2", "fi-fa-business",
                    new Object[0])));
        }
        Long depreUseId = depreUseObj.getLong("id");

        QFilter[] bookFilters = new QFilter[2];
        bookFilters[0] = new QFilter("org", "in", orgIds);
        bookFilters[1] = new QFilter("depreuse", "=", depreUseId);
        Map<Object, DynamicObject> bookList = BusinessDataServiceHelper.loadFromCache("fa_assetbook", selectBookFields, bookFilters);
        // Orgs without a book under the default use are missing here and so never appear in the
        // result.
        Map<Long, Long> orgId2PeriodtypeMap = new HashMap<>(bookList.size(), 1);

        for (DynamicObject bookObj : bookList.values()) {
            orgId2PeriodtypeMap.put(bookObj.getLong("org.id"), bookObj.getLong("periodtype.id"));
        }

        // Each dated org adds one condition: period begin <= date <= end, with a matching period
        // type. At least one date parsed above, so the filter is non-null by the time adjustment
        // periods are excluded below.
        QFilter qFilterList = null;
        for (Map.Entry<Long, Date> entry : orgId2DateMap.entrySet()) {
            Long orgId = entry.getKey();
            Date date = entry.getValue();
            Long periodidTypeId = orgId2PeriodtypeMap.get(orgId);
            QFilter dateFilter = new QFilter("beginDate", "<=", date).and(new QFilter("enddate", ">=", date)).and(new QFilter("periodtype", "=", periodidTypeId));

            if (qFilterList == null) {
                qFilterList = dateFilter;
            } else {
                qFilterList.or(dateFilter);
            }
        }
        qFilterList = qFilterList.and(new QFilter("isadjustperiod", "=", Character.valueOf('0')));

        // 期间表中调整期间不算
        DynamicObjectCollection periodList = QueryServiceHelper.query("MigrateServiceUtils",
                "bd_period", "id,periodtype,begindate,enddate", qFilterList.toArray(), null, 10000);

        // Candidate periods are grouped by period type so each org only scans periods of its own
        // type.
        Map<Long, List<Map<String, Object>>> periodtype2Map = new HashMap<>(periodList.size(), 1);

        for (DynamicObject period : periodList) {
            Map<String, Object> value2Map = new HashMap<>(4, 1);
            Long periodtypeId = (Long) period.getLong("periodtype");

            value2Map.put("periodId", period.getLong("id"));
            value2Map.put("periodtypeId", period.getLong("periodtype"));
            // Begin and end dates pass through DateUtil.getShortTypeDay before storage, and the
            // comparison below uses these stored values.
            value2Map.put("begindate", DateUtil.getShortTypeDay((Date) period.getDate("begindate")));
            value2Map.put("enddate", DateUtil.getShortTypeDay((Date) period.getDate("enddate")));

            List<Map<String, Object>> value2MapList = periodtype2Map.get(periodtypeId);
            if (value2MapList == null) {
                value2MapList = new ArrayList<>(8);
                value2MapList.add(value2Map);
                periodtype2Map.put(periodtypeId, value2MapList);
            } else {
                value2MapList.add(value2Map);
            }
        }

        Map<Long, Map<String, Object>> resultMap = new HashMap<>(orgId2PeriodtypeMap.size(), 1);

        // Iterates orgs that have a book; orgs without a control date, or without candidate
        // periods of their type, are skipped.
        for (Map.Entry<Long, Long> orgId2PeriodtypeId : orgId2PeriodtypeMap.entrySet()) {
            Long orgId = orgId2PeriodtypeId.getKey();
            Long periodtypeId = orgId2PeriodtypeId.getValue();
            Date migrateDate = orgId2DateMap.get(orgId);
            if (migrateDate == null) {
                continue;
            }

            List<Map<String, Object>> periodListTemp = periodtype2Map.get(periodtypeId);
            if (periodListTemp == null) {
                continue;
            }

            for (Map<String, Object> periodMap : periodListTemp) {
                Date begindate = (Date) periodMap.get("begindate");
                Date enddate = (Date) periodMap.get("enddate");

                // Both bounds are inclusive, so a control date equal to a period's end date still
                // matches; the first matching period is taken.
                if (migrateDate.getTime() >= begindate.getTime()
                        && migrateDate.getTime() <= enddate.getTime()) {
                    resultMap.put(orgId, periodMap);
                    break;
                }
            }
        }

        return resultMap;
    }

    public static Map<Long, Map<String, Object>> getMigratePeriodDate(Set<Long> orgIds) {
        // Copies the set into a list so both overloads share one implementation.
        List<Long> orglist = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            orglist.add(orgId);
        }
        return getMigratePeriodDate(orglist);
    }
}
