/*
 * Reads fixed-asset bill parameters from the fa_billparam store by org, depreciation use and
 * entity, scoping each delegated lookup to one fixed cloud id and app id. The single-record and
 * collection queries delegate to FiBillParamUtil. The keyed overloads first turn a null org or
 * depreuse into 0 and an empty entity into a single space, then build three equality filters.
 * getStringValue is the hub: the typed getters and the defaulting queryOne overload all read the
 * plain value column through it and convert the string. isRptEnableBatch and exists query
 * fa_billparam directly instead of going through the delegate.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 固定资产-内置和用户配置参数工具类
 **/
public class FaBillParamUtils {

    /**
     * Used only by getStringValue, to log a lookup that finds no record.
     */
    private static Log log = LogFactory.getLog(FaBillParamUtils.class);

    /**
     * These two ids are passed to every delegated query and used as the bizcloud and bizapp
     * filters in exists.
     */
    public final static String CLOUD_ID_FIN = "83bfebc8000002ac";// 财务云
    public final static String APP_ID_FA = "83bfebc800001aac";// 固定资产

    /**
     * 对单个参数的查询，一般返回查询一条记录
     *
     * @param paramKey      key
     * @param customFilters 自定义过滤条件
     * @return
     */
    public static DynamicObject queryOne(String paramKey, List<QFilter> customFilters) {
        // Callers supply only the parameter key and extra filters; a null result is treated as not
        // found by getStringValue.
        return FiBillParamUtil.queryOne(CLOUD_ID_FIN, APP_ID_FA, paramKey, customFilters);
    }

    /**
     * 查询一条对应的值
     * @param orgId
     * @param depreUseId
     * @param entity
     * @param paramKey
     * @return
     */
    public static DynamicObject queryOne(Long orgId, Long depreUseId, String entity, String paramKey) {
        List<QFilter> customFilters = new ArrayList<>( 3);
        // Null ids become 0, so a missing org or depreciation use matches records stored with 0
        // instead of dropping the condition.
        if (orgId == null) {
            orgId = 0L;
        }
        if (depreUseId == null) {
            depreUseId = 0L;
        }
        // 未指定实体时使用空格代替
        if (StringUtils.isEmpty(entity)) {
            entity = " ";
        }
        // All three filters are always added, so a record matches only when org, depreuse and
        // entity all equal the normalized inputs; for example, a null orgId and a null entity look
        // up org 0, depreuse 0 and entity " ".
        customFilters.add(new QFilter("org", QCP.equals, orgId));
        customFilters.add(new QFilter("depreuse", QCP.equals, depreUseId));
        customFilters.add(new QFilter("entity", QCP.equals, entity));
        return FaBillParamUtils.queryOne(paramKey, customFilters);
    }

    /**
     * Reads the value column, not value_tag, through getStringValue. Only a missing record yields
     * defaultValue; a stored empty string is returned as it is.
     */
    public static String queryOne(Long orgId, Long depreUseId, String entity, String paramKey, String defaultValue) {
        String value = getStringValue(orgId, depreUseId, entity, paramKey,false);
        if (value != null){
            return value;
        }
        return defaultValue;
    }

    /**
     * 对单个参数的查询
     *
     * @param paramKey      key
     * @param customFilters 自定义过滤条件
     * @return
     */
    public static DynamicObjectCollection query(String paramKey, List<QFilter> customFilters) {
        // Uses the same cloud and app scoping as queryOne but returns every matching record;
        // queryParamMap builds its map from this.
        return FiBillParamUtil.query(CLOUD_ID_FIN, APP_ID_FA, paramKey, customFilters);
    }

    /**
     * 批量获取参数值以key-value形式返回
     *
     * @param orgId
     * @param depreUseId
     * @param entity
     * @param paramKey
     * @param returnTag
     * @return
     */
    public static Map<String, String> queryParamMap(Long orgId, Long depreUseId, String entity, String paramKey, boolean returnTag) {
        List<QFilter> customFilters = new ArrayList<>(3);
        if (orgId == null) {
            orgId = 0L;
        }
        if (depreUseId == null) {
            depreUseId = 0L;
        }
        // 未指定实体时使用空格代替
        if (StringUtils.isEmpty(entity)) {
            entity = " ";
        }
        customFilters.add(new QFilter("org", QCP.equals, orgId));
        customFilters.add(new QFilter("depreuse", QCP.equals, depreUseId));
        customFilters.add(new QFilter("entity", QCP.equals, entity));
        DynamicObjectCollection paramObjs = FaBillParamUtils.query(paramKey, customFilters);
        // Returns null rather than an empty map when nothing matches, so callers must null-check.
        if (CollectionUtils.isEmpty(paramObjs)) {
            return null;
        }
        Map<String, String> resultMap = new HashMap<>(paramObjs.size());
        for (DynamicObject param : paramObjs) {
            // The map key is rebuilt from each record's own org, depreuse and entity id, not from
            // the filter inputs.
            Long orgId4Record = param.getLong(Fa.id("org"));
            Long depreUseId4Record = param.getLong(Fa.id("depreuse"));
            DynamicObject entityObj = param.getDynamicObject("entity");
            String entity4Record = entityObj == null ? null : entityObj.getString("id");

            String value = returnTag ? param.getString("value_tag") : param.getString("value");

            StringBuilder keyBuilder = new StringBuilder();
            // Null or zero parts are left out of the key. Org 100, depreuse 0, entity id fa_x and
            // paramKey p give "100_fa_x_p"; org 0, depreuse 0 and no entity give just "p".
            if (orgId4Record != null && orgId4Record.longValue() != 0){
                keyBuilder.append(orgId4Record).append("_");
            }
            if(depreUseId4Record != null && depreUseId4Record.longValue() != 0){
                keyBuilder.append(depreUseId4Record).append("_");
            }
            if (StringUtils.isNotEmpty(entity4Record)){
                keyBuilder.append(entity4Record).append("_");
            }
            keyBuilder.append(paramKey);
            // putIfAbsent keeps the first record seen for a key, so a later record with the same
            // key does not overwrite it.
            resultMap.putIfAbsent(keyBuilder.toString(), value);
        }
        return resultMap;
    }

    /**
     * 根据条件查询参数值
     *
     * @param orgId
     * @param depreUseId
     * @param entity
     * @param paramKey
     * @param returnTag
     * @return
     */
    public static String getStringValue(Long orgId, Long depreUseId, String entity, String paramKey, boolean returnTag) {
        List<QFilter> customFilters = new ArrayList<>(3);
        if (orgId == null){
            orgId = 0L;
        }
        if (depreUseId == null){
            depreUseId = 0L;
        }
        // 未指定实体时使用空格代替
        if (StringUtils.isEmpty(entity)){
            entity = " ";
        }
        customFilters.add(new QFilter("org", QCP.equals, orgId));
        customFilters.add(new QFilter("depreuse", QCP.equals, depreUseId));
        customFilters.add(new QFilter("entity", QCP.equals, entity));
        DynamicObject paramObj = FaBillParamUtils.queryOne(paramKey, customFilters);
        // On no match, logs the normalized inputs and returns null. The typed getters and the
        // defaulting queryOne treat that null as absent.
        if (paramObj == null) {
            log.info("根据orgId[{}]、depreUseId[{}]、entity[{}]、paramKey[{}]未找到fa_billparam数据或配置已被禁用！", orgId, depreUseId,entity, paramKey);
            return null;
        }
        // returnTag selects the value_tag column instead of value.
        return returnTag ? paramObj.getString("value_tag") : paramObj.getString("value");
    }

    /**
     * 根据条件查询参数值，返回Integer类型
     *
     * @param orgId
     * @param depreUseId
     * @param entity
     * @param paramKey
     * @return
     */
    public static Integer getIntegerValue(Long orgId, Long depreUseId, String entity, String paramKey) {
        String valueStr = getStringValue(orgId, depreUseId, entity, paramKey, false);
        // A missing or empty value gives null; non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        return StringUtils.isEmpty(valueStr) ? null : Integer.parseInt(valueStr);
    }

    /**
     * 根据条件查询参数值，返回Long类型
     *
     * @param orgId
     * @param depreUseId
     * @param entity
     * @param paramKey
     * @return
     */
    public static Long getLongValue(Long orgId, Long depreUseId, String entity, String paramKey) {
        String valueStr = getStringValue(orgId, depreUseId, entity, paramKey, false);
        // A missing or empty value gives null; non-numeric text makes Long.parseLong throw
        // NumberFormatException.
        return StringUtils.isEmpty(valueStr) ? null : Long.parseLong(valueStr);
    }

    /**
     * 根据条件查询参数值，返回boolean类型
     * @param orgId
     * @param depreUseId
     * @param entity
     * @param paramKey
     * @return
     */
    public static boolean getBooleanValue(Long orgId, Long depreUseId, String entity, String paramKey) {
        String valueStr = getStringValue(orgId, depreUseId, entity, paramKey, false);
        // A missing or empty value gives false. Boolean.parseBoolean returns true only for "true"
        // in any letter case, so text such as "1" also gives false.
        return StringUtils.isEmpty(valueStr) ? false : Boolean.parseBoolean(valueStr);
    }

    /**
     * 根据条件查询参数值，返回BigDecimal类型
     * @param orgId
     * @param depreUseId
     * @param entity
     * @param paramKey
     * @return
     */
    public static BigDecimal getBigDecimalValue(Long orgId, Long depreUseId, String entity, String paramKey) {
        String valueStr = getStringValue(orgId, depreUseId, entity, paramKey, false);
        // A missing or empty value gives null; text that is not a decimal number makes the
        // BigDecimal constructor throw NumberFormatException.
        return StringUtils.isEmpty(valueStr) ? null : new BigDecimal(valueStr);
    }

    /**
     * 检查批量检查小型单据[报表]是否开启了批量
     * @param rptEntity
     * @param orgIds
     * @param depreUseId
     * @return
     */
    public static Set<Long> isRptEnableBatch(String rptEntity, Collection<?> orgIds, Long depreUseId){
        // Queries fa_billparam directly, without the cloud and app filters, for enabled
        // report.batch records of this report entity and depreuse across the given orgs. orgIds
        // must not be null, since toArray is called on it.
        DynamicObjectCollection rptParams = QueryServiceHelper.query("fa_billparam",
                "org,depreuse,param",
                new QFilter[]{
                        new QFilter("entity", QCP.equals, rptEntity),
                        new QFilter("org", QCP.in, orgIds.toArray()),
                        new QFilter("depreuse", QCP.equals, depreUseId),
                        new QFilter("enable", QCP.equals, Boolean.TRUE),
                        // 小型单据对应的开关值
                        new QFilter("param", QCP.equals, "report.batch")
                });
        // Returns the org ids that have such an enabled record; orgs missing from the set have
        // none, and duplicate records collapse.
        return rptParams.stream()
                .map(obj -> obj.getLong("org"))
                .collect(Collectors.toSet());
    }

    /**
     * 是否存在相应的数据
     * @param paramKey
     * @param customFilters
     */
    public static boolean exists(String paramKey, List<QFilter> customFilters){
        // Unlike the keyed lookups, the caller's filters are not normalized. They are appended
        // after the fixed cloud, app and param filters in one existence check, and customFilters
        // must not be null because addAll would throw.
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("bizcloud", QCP.equals, CLOUD_ID_FIN));
        filters.add(new QFilter("bizapp", QCP.equals, APP_ID_FA));
        filters.add(new QFilter("param", QCP.equals, paramKey));
        filters.addAll(customFilters);
        return QueryServiceHelper.exists("fa_billparam", filters.toArray(new QFilter[0]));
    }

}
