/*
 * Reads the current-period split parameter for organizations and records the progress of
 * asset-book data upgrades in the fa_upgraded_assetbook log. The single-org check caches its
 * answer per thread; the collection form queries all given orgs at once, and the by-org variant
 * reduces that map to one flag. A run calls insertLog first and keeps the returned id, then
 * reports its outcome through updateLog, either by that id or by purpose and org list. Both update
 * forms store the status as the enum name, write a short and a full error text, and run under
 * TX.requiresNew.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.po.FaAssetBookDataUpgradeLogPo;

/**
 * @description: 资产卡片数据升级日志记录工具类
 * @Title: FaAssetBookDataUpgradeLogUtils.java
 */
public class FaAssetBookDataUpgradeLogUtils {

    private static Log log = LogFactory.getLog(FaAssetBookDataUpgradeLogUtils.class);
    /**
     * The four placeholders are filled in order with the short message, full message, status name
     * and log id.
     */
    private static final String UPDATE_SQL =
        "update t_fa_upgraded_assetbook " +
            "set ferrormsg = ?, ferrormsg_tag = ?, fstatus = ? " +
            "where fid = ?";

    /**
     * Cut-off length for the short error text that updateLog stores when the status is ERROR.
     */
    private static final int LIMIT_LENGTH = 50;
    /**
     * 是否启用当前期间拆分
     */
    public static boolean enableCurPeriodSplit(Long orgId) {
        // The cache key includes the org id, so later calls for the same org on the same thread
        // reuse the cached result.
        return (Boolean) ThreadCache.get("curperiod.split." + orgId, () -> {
            String paramVal= FaBillParamUtils.getStringValue(orgId,null,null,
                    "split.currentperiod.enable",false);
            // A missing or empty value counts as disabled; otherwise Boolean.parseBoolean decides,
            // so only "true" in any letter case enables it.
            if(StringUtils.isEmpty(paramVal)) {
                return false;
            }
            return Boolean.parseBoolean(paramVal);
        });
    }

    public static boolean enableCurPeriodSplitByOrgId(Collection<Long> orgIds){
        Map<Long,Boolean> enableCurPeriodSplitMap=enableCurPeriodSplit(orgIds);
        // Orgs with no parameter row are absent from the map and do not affect the result. For
        // orgs 1 and 2 where only org 1 has "true", the map is {1=true} and the method returns
        // true; an empty map returns false.
        if(enableCurPeriodSplitMap.isEmpty()){
            return Boolean.FALSE;
        }
        boolean enableCurPeriodSplit=Boolean.TRUE;
        Collection<Boolean> values=enableCurPeriodSplitMap.values();
        for(Boolean value:values){
            if(!value){
                enableCurPeriodSplit=Boolean.FALSE;
                break;
            }
        }
        return enableCurPeriodSplit;
    }
    /**
     * 是否启用当前期间拆分
     */
    public static Map<Long,Boolean> enableCurPeriodSplit(Collection<Long> orgIds) {
        List<QFilter> customFilters = new ArrayList<>(2);
        customFilters.add(new QFilter("org", "in", orgIds));
        DynamicObjectCollection billParams=FaBillParamUtils.query("split.currentperiod.enable",customFilters);
        Map<Long,Boolean> orgBillParamMap=new HashMap<>(orgIds.size());
        if(billParams==null||billParams.isEmpty()){
            return orgBillParamMap;
        }
        // The org field may arrive as a referenced object or as a bare id, so both forms become a
        // Long; if two rows name the same org, the later row wins.
        billParams.stream().forEach(t->{
            Object org=t.get("org");
            Long orgId=null;
            if(org instanceof DynamicObject){
                orgId=((DynamicObject) org).getLong("id");
            }else{
                orgId=(Long) org;
            }
            orgBillParamMap.put(orgId,Boolean.parseBoolean(t.getString("value")));
        });
        return orgBillParamMap;
    }
    /**
     * 目前只要有组织没有开启本期拆分，就认为都没开启
     *
     * @return
     */
    public static boolean allOrgEnableCurPeriodSplit() {
        // Returns true when no parameter row holds exactly "false", so having no rows at all also
        // yields true.
        List<QFilter> customFilters = new ArrayList<>();
        customFilters.add(new QFilter("value", "=", "false"));
        return !FaBillParamUtils.exists("split.currentperiod.enable", customFilters);
    }

    /**
     * 新增一个日志, 并返回新增的日志ID
     * @param insertPo 具体的数据
     * @return 返回的logId
     */

    public static Long insertLog(FaAssetBookDataUpgradeLogPo insertPo, boolean isNewTran) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("fa_upgraded_assetbook");
        final DynamicObject logDyObj = new DynamicObject(type);
        // The id is generated before saving and returned so the caller can later pass it to
        // updateLog.
        final long logId = DB.genLongId("t_fa_upgraded_assetbook");
        logDyObj.set("id", logId);
        logDyObj.set("org", insertPo.getOrgId());
        logDyObj.set("depreuse", insertPo.getDepreuseId());
        logDyObj.set("purpose", insertPo.getPurpose());
        logDyObj.set("opdate", insertPo.getOpDate());
        logDyObj.set("errormsg", null);
        logDyObj.set("status", insertPo.getStatus());
        // With isNewTran the save runs in its own handle, which is marked for rollback on failure;
        // otherwise no transaction is opened here. In both cases the exception is logged and
        // rethrown.
        if(isNewTran){
            try (TXHandle h = TX.requiresNew("FaAssetBookDataUpgradeLogUtils_insertLog")){
                try {
                    SaveServiceHelper.save(new DynamicObject[]{ logDyObj });
                } catch (Exception e) {
                    log.error("FaAssetBookDataUpgradeLogUtils.insertLog出现异常：", e);
                    h.markRollback();
                    throw e;
                }
            }
        } else{
            try {
                SaveServiceHelper.save(new DynamicObject[]{ logDyObj });
            } catch (Exception e) {
                log.error("FaAssetBookDataUpgradeLogUtils.insertLog出现异常：", e);
                throw e;
            }
        }
        return logId;
    }


    /**
     * 更新指定数据
     * @param logId  指定ID
     * @param statusEnum  更新状态
     * @param errorMsg 错误信息
     */
    public static void updateLog(Long logId, FaAssetBookDataUpgradeLogPo.UpgradeStatusEnum statusEnum, String errorMsg) {
        if (StringUtils.isEmpty(errorMsg)) {
            //如果错误信息为空, 设置一个空格
            errorMsg = " ";
        }
        String errorMsgShort = errorMsg;
        //如果是异常, 并且错误信息长度大于50 则做短错误信息的保存
        if (statusEnum == FaAssetBookDataUpgradeLogPo.UpgradeStatusEnum.ERROR) {
            if (errorMsg.length() > LIMIT_LENGTH) {
                errorMsgShort = errorMsg.substring(0, LIMIT_LENGTH);
            } else {
                errorMsgShort = errorMsg;
            }
        }
        final SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(UPDATE_SQL, new Object[]{ errorMsgShort, errorMsg, statusEnum.name(), logId });
        // If the statement fails, the handle is marked for rollback, and the exception is logged
        // and rethrown.
        try(TXHandle h = TX.requiresNew("FaAssetBookDataUpgradeLogUtils_updateLog")) {
            try {
                DB.update(DBRoute.of("fa"), sqlBuilder);
            } catch (Exception e) {
                log.error("FaAssetBookDataUpgradeLogUtils.updateLog出现异常：", e);
                h.markRollback();
                throw e;
            }
        }
    }


    /**
     * 更新指定数据
     * @param purpose  指定标识
     * @param orgIds  组织ID集合
     * @param statusEnum  更新状态
     * @param errorMsg 错误信息
     */
    public static void updateLog(String purpose, Collection<Long> orgIds, FaAssetBookDataUpgradeLogPo.UpgradeStatusEnum statusEnum, String errorMsg) {
        if (StringUtils.isEmpty(errorMsg)) {
            //如果错误信息为空, 设置一个空格
            errorMsg = " ";
        }
        String errorMsgShort = errorMsg;
        //如果是异常, 并且错误信息长度大于50 则做短错误信息的保存
        if (statusEnum == FaAssetBookDataUpgradeLogPo.UpgradeStatusEnum.ERROR) {
            if (errorMsg.length() > LIMIT_LENGTH) {
                errorMsgShort = errorMsg.substring(0, LIMIT_LENGTH);
            } else {
                errorMsgShort = errorMsg;
            }
        }
        final SqlBuilder sqlBuilder = new SqlBuilder();
        // The text ends in "and " so that appendIn can add the forgid list as the last condition;
        // every row with this purpose for any listed org is updated.
        sqlBuilder.append("update t_fa_upgraded_assetbook set ferrormsg = ?, ferrormsg_tag = ?, fstatus = ? where fpurpose = ? and ",
                new Object[]{ errorMsgShort, errorMsg, statusEnum.name(), purpose });
        sqlBuilder.appendIn("forgid", orgIds.toArray());
        try(TXHandle h = TX.requiresNew("FaAssetBookDataUpgradeLogUtils_updateLog")) {
            try {
                DB.update(DBRoute.of("fa"), sqlBuilder);
            } catch (Exception e) {
                log.error("FaAssetBookDataUpgradeLogUtils.updateLog出现异常：", e);
                h.markRollback();
                throw e;
            }
        }
    }


    /**
     * 标识标签查询, 返回结果
     * @param purpose 发起的标志标签
     * @param queryFields 查询的字段
     * @return 返回的结果
     */
    public static DynamicObjectCollection queryByPurpose(String purpose, List<String> queryFields) {
        // The requested field names are joined with commas into the select list; rows are matched
        // on purpose equality only.
        return QueryServiceHelper.query("fa_upgraded_assetbook",
                queryFields.stream().collect(Collectors.joining(",")),
            new QFilter[]{ new QFilter("purpose", "=", purpose)});
    }
}
