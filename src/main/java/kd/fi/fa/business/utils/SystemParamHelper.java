/*
 * Reads fixed-asset application parameters per accounting org. The single-value getters and
 * getChangeEmptyParam go through the platform parameter cache and fall back to a default or a
 * global flag. The two-argument getDateParam and getBatchDateParam instead read the org's stored
 * JSON from t_bas_sysparameter through getSysParameter and getBatchSysParameter. Those look up the
 * parameter's published id first. Date values stored as strings are parsed in DateUtil's short
 * date format, and a failed parse raises KDBizException naming the key and org.
 */
package kd.fi.fa.business.utils;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.exception.KDBizException;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.fa.common.util.DateUtil;

public class SystemParamHelper {

    /**
     * App id used in every AppParam built here; each one also carries the fixed "10" argument and
     * 0 as its last id.
     */
    public static final String FA_APP_ID = "83bfebc800001aac";

    public static boolean getBooleanParam(String paramKey, long orgId, boolean defValue){
        AppParam appParam = new AppParam(FA_APP_ID,"10", orgId, 0L);
        final Object param = SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
        // An unset (null) value falls back to defValue; a set value is cast directly to Boolean.
        if(param != null){
            return (Boolean)param;
        }
        return defValue;
    }

    public static String getStringParam(String paramKey, long orgId, String defValue){
        AppParam appParam = new AppParam(FA_APP_ID,"10", orgId, 0L);
        final Object param = SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
        if(param != null){
            return (String)param;
        }
        return defValue;
    }

    public static Date getDateParam(String paramKey, long orgId,Date defValue){
        AppParam appParam = new AppParam(FA_APP_ID,"10", orgId, 0L);
        final Object param = SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
        // Accepts a Date as stored, or a string in short date format. Any other non-null type also
        // falls through to defValue.
        if(param != null){
            if(param instanceof Date){
                return (Date) param;
            }else if(param instanceof String){
                try{
                    return DateUtil.getShortDate().parse((String)param);
                }catch (ParseException e){
                    throw new KDBizException(String.format(ResManager.loadKDString("获取系统参数时发生异常：类型转换错误，参数标识[%1$s]，核算组织[%2$s]。","SystemParamHelper_0","fi-fa-business",new Object[0]),paramKey,orgId));
                }
            }
        }
        return defValue;
    }

    /**
     * 获取系统参数中的日期类型数据，直接从数据库读取
     */
    public static Date getDateParam(String paramKey, long orgId){
        // Returns null when the app has no published parameter object, the org has no stored row,
        // or the key is absent.
        AppParam appParam = new AppParam(FA_APP_ID,"10", orgId, 0L);
        final Map<String,Object> result = getSysParameter(appParam);
        Object param = result == null?null:result.get(paramKey);
        if(param != null){
            try{
                // Values read from the stored JSON are taken as strings and parsed in short date
                // format.
                return DateUtil.getShortDate().parse((String)param);
            }catch (ParseException e){
                throw new KDBizException(String.format(ResManager.loadKDString("获取系统参数时发生异常：类型转换错误，参数标识[%1$s]，核算组织[%2$s]。","SystemParamHelper_0","fi-fa-business",new Object[0]),paramKey,orgId));
            }
        }
        return null;
    }

    /**
     * 批量获取多个组织的日期类型系统参数
     * @param paramKey 参数key
     * @param orgIds 核算组织
     */
    public static Map<Long,Date> getBatchDateParam(String paramKey,List<Object> orgIds){
        // orgIds is used to presize the map, so it must not be null.
        Map<Long,Date> result = new HashMap<>(orgIds.size());
        // Org 0 because the orgs are filtered in getBatchSysParameter's SQL, not through AppParam.
        AppParam appParam = new AppParam(FA_APP_ID,"10", 0L, 0L);
        final Map<Long,Map<String,Object>> batchParamMap = getBatchSysParameter(appParam,orgIds);
        for(Map.Entry<Long,Map<String,Object>> entry : batchParamMap.entrySet()){
            Long orgId = entry.getKey();
            Map<String,Object> paramMap = entry.getValue();
            // An org with no stored row, or whose row lacks paramKey, is left out of the result,
            // so callers must handle a missing entry.
            if(paramMap != null) {
                String param = (String)paramMap.get(paramKey);
                if(param == null)
                {
                    continue;
                }
                Date dateParam;
                // The first unparsable value aborts the whole batch with an error naming that org.
                try{
                    dateParam = DateUtil.getShortDate().parse(param);
                }catch (ParseException e){
                    throw new KDBizException(String.format(ResManager.loadKDString("获取系统参数时发生异常：类型转换错误，参数标识[%1$s]，核算组织[%2$s]。","SystemParamHelper_0","fi-fa-business",new Object[0]),paramKey,orgId));
                }
                result.put(orgId,dateParam);
            }
        }
        return result;
    }

    private static Map<String,Object> getSysParameter(AppParam appParam){
        // The app's published parameter object supplies the fparamid under which per-org rows are
        // stored; without one, there is nothing to read.
        final ParamPublishObject param = ParameterReader.getParameterObject((String) null, appParam.getAppId());
        if (param == null) {
            return null;
        } else {
            String paramId = param.getId();
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fdata from t_bas_sysparameter where forgid = ?", new Object[]{appParam.getOrgId()});
            sql.append(" and fparamid = ?", new Object[]{paramId});
            return (Map)DB.query(DBRoute.base, sql, new ResultSetHandler<Map<String,Object>>() {
                @Override
                public Map<String,Object> handle(ResultSet resultSet) throws Exception {
                    Map<String,Object> result = null;
                    // Only the first matching row is parsed; its fdata column holds the org's
                    // parameters as one JSON object.
                    if (resultSet.next()) {
                        result = (Map)JSONObject.parseObject(resultSet.getString("fdata"), Map.class);
                    }
                    return result;
                }
            });
        }
    }

    private static Map<Long,Map<String,Object>> getBatchSysParameter(AppParam appParam,List<Object> orgIds){
        final ParamPublishObject param = ParameterReader.getParameterObject((String) null, appParam.getAppId());
        if (param == null) {
            return new HashMap<>(0);
        } else {
            String paramId = param.getId();
            SqlBuilder sql = new SqlBuilder();
            sql.append("select forgid, fdata from t_bas_sysparameter where fparamid = ? ", new Object[]{paramId});
            // appendIn adds the org ids as an IN condition on forgid.
            sql.appendIn(" and forgid ", orgIds);
            return (Map)DB.query(DBRoute.base, sql, new ResultSetHandler<Map<Long,Map<String,Object>>>() {
                @Override
                public Map<Long,Map<String,Object>> handle(ResultSet resultSet) throws Exception {
                    Map<Long,Map<String,Object>> result = new HashMap<>(orgIds.size());
                    while (resultSet.next()) {
                        long orgId = resultSet.getLong("forgid");
                        // Rows are keyed by forgid, so a second row for the same org would replace
                        // the first.
                        Map<String,Object> data = (Map)JSONObject.parseObject(resultSet.getString("fdata"), Map.class);
                        result.put(orgId,data);
                    }
                    return result;
                }
            });
        }
    }
    public static Map<Long,Boolean> getChangeEmptyParam(List<Long> orgIdList){
        final AppParam appParam = new AppParam(FA_APP_ID,"10", 0L, 0L);
        Map<Long,Boolean> result = new HashMap<>(orgIdList.size());
        // The batch cache result is keyed by org id as a string, hence the String.valueOf lookups
        // below.
        Map<String,Map<String,Object>> resultMap = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam,orgIdList);
        // This global flag is read with all-null context. When it is true, every org gets true and
        // the per-org parameter is never consulted.
        boolean defaultChangeNo = FaBillParamUtils.getBooleanValue(null,null,null,"newCustomerChaneEmpty");
        Map<String,Object> map;
        for (Long orgId:orgIdList){
            boolean changeNo = defaultChangeNo;
            if(!changeNo && resultMap.containsKey(String.valueOf(orgId))){
                map = resultMap.get(String.valueOf(orgId));
                // With the global flag false, an org whose change_nothing is absent or null stays
                // false, and change_nothing true yields true.
                if(map.containsKey("change_nothing")){
                    changeNo = (map.get("change_nothing") != null) && (boolean) map.get("change_nothing");
                }
            }
            result.put(orgId,changeNo);
        }
        return result;
    }
}
