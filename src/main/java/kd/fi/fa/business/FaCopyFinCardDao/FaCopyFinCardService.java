/*
 * Copies financial asset cards and, once the copies are saved, moves references held by
 * depreciation split records and by externally configured services from each source card to its
 * saved copy. Each clone call records the source card's primary key against the realcard_id
 * carried by the copy in an instance map, so clone must run on this same instance before
 * saveService or saveOperate. After saving, the map is matched by realcard_id against the saved
 * cards to build an old-id to new-id map. That map drives batched SQL updates in the "fa" route
 * and then one call to each service listed in fa_externalconfig.
 */
package kd.fi.fa.business.FaCopyFinCardDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FaCopyFinCardService {

    /**
     * Passed to CloneUtils as its first flag on every clone.
     */
    private boolean isOnlyDbProperty;

    /**
     * Passed to CloneUtils as its second flag on every clone.
     */
    private boolean _clearPrimaryKeyValue;

    /**
     * Maps each source card primary key to the realcard_id of its copy; filled by clone, adjusted
     * by updateFinRealIdMap, and read after save to pair old and new card ids. Entries are never
     * removed, so one instance accumulates every card it has cloned.
     */
    private Map<Long,Long> finID2bakRealIDMap = new HashMap<>();

    public FaCopyFinCardService(Boolean isOnlyDbProperty, Boolean _clearPrimaryKeyValue){
        this.isOnlyDbProperty = isOnlyDbProperty;
        this._clearPrimaryKeyValue = _clearPrimaryKeyValue;
    }

    /**
     * The source key is parsed from getPkValue().toString(), so the source card must already carry
     * a numeric primary key.
     */
    public DynamicObject clone(DynamicObject finCard){
        DynamicObject clonefincard = (DynamicObject) new CloneUtils(isOnlyDbProperty,_clearPrimaryKeyValue).clone(finCard);
        finID2bakRealIDMap.put(Long.parseLong(finCard.getPkValue().toString()), clonefincard.getLong("realcard_id"));
        return clonefincard;
    }

    public DynamicObject clone(IDataEntityType dt, DynamicObject finCard){
        DynamicObject clonefincard = (DynamicObject) new CloneUtils(isOnlyDbProperty,_clearPrimaryKeyValue).clone(dt,finCard);
        finID2bakRealIDMap.put(Long.parseLong(finCard.getPkValue().toString()), clonefincard.getLong("realcard_id"));
        return clonefincard;
    }

    /**
     * Only the copy is changed; finCard is not read.
     */
    public void setCardId(DynamicObject finCard, DynamicObject clonefincard, Long newid) {
        clonefincard.set("id", newid);
    }

    /**
     * Saves through SaveServiceHelper without running the save operation, then remaps references
     * in the same way as updateDepreSplitAndConfig.
     */
    public void saveService(DynamicObject[] fincards) {

        SaveServiceHelper.save(fincards);
        List<Long> realIds = Arrays.asList(fincards).stream().map(v -> v.getLong("realcard_id")).collect(Collectors.toList());
        Map<Long,Long> needUpdate = new HashMap<>();
        Iterator<Map.Entry<Long, Long>> iterator = finID2bakRealIDMap.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<Long, Long> next = iterator.next();
            // Entries whose real card id is not among the saved cards are skipped, so the inner
            // loop always finds a match and the 0 default is replaced. Example: map {100 -> 7} and
            // a saved card with realcard_id 7 and id 500 gives {100 -> 500}; if two saved cards
            // share realcard_id 7, the last one in the array wins because the loop does not stop.
            if(realIds.contains(next.getValue())){
                Long value = 0L;
                for(DynamicObject fc : fincards){
                    if(fc.getLong("realcard_id") == next.getValue()){
                        value = Long.parseLong(fc.getPkValue().toString());
                    }
                }
                needUpdate.put(next.getKey(), value);
            }
        }
        updateDepreSplitEntry(needUpdate);
        updateConfigTable(needUpdate);
    }

    /**
     * Runs the "save" operation of fa_card_fin so its validations apply; on failure every error
     * and validation message is joined with spaces into a KDBizException, and no references are
     * remapped.
     */
    public void saveOperate(DynamicObject[] fincards, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate("save", "fa_card_fin", fincards, option);
        if(!result.isSuccess()){
            List<String> msg = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
            String errInfo = String.join(" ", msg);
            throw new KDBizException(errInfo);
        }
        updateDepreSplitAndConfig(fincards);
    }

    /**
     * 按实物卡片id将原财务卡片id对应到新保存的财务卡片id，并更新折旧分摊明细及外部配置的服务
     */
    public void updateDepreSplitAndConfig(DynamicObject[] fincards){
        List<Long> ids = Arrays.asList(fincards).stream().map(v -> v.getLong("realcard_id")).collect(Collectors.toList());
        Map<Long,Long> needUpdate = new HashMap<>(finID2bakRealIDMap.size());
        Iterator<Map.Entry<Long, Long>> iterator = finID2bakRealIDMap.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<Long, Long> next = iterator.next();
            if(ids.contains(next.getValue())){
                Long value = 0L;
                for(DynamicObject fc : fincards){
                    if(fc.getLong("realcard_id") == next.getValue()){
                        value = Long.parseLong(fc.getPkValue().toString());
                    }
                }
                needUpdate.put(next.getKey(), value);
            }
        }
        updateDepreSplitEntry(needUpdate);
        updateConfigTable(needUpdate);
    }

    /**
     * Replaces the real card id recorded for a key only when clone has already recorded that key;
     * unknown keys are ignored. The pairing after save then looks for oldRealCardId among the
     * saved cards.
     */
    public void updateFinRealIdMap(long newFinCardId, long oldRealCardId) {
        if(finID2bakRealIDMap.containsKey(newFinCardId)){
            finID2bakRealIDMap.put(newFinCardId, oldRealCardId);
        }
    }

    /**
     * Nothing is queried or updated for a null or empty map.
     */
    private void updateDepreSplitEntry(Map<Long, Long> needUpdate) {
        if(needUpdate == null || needUpdate.size() == 0){
            return;
        }
        List<Object[]> params = new ArrayList<>(needUpdate.size());
        List<Object[]> detailParams = new ArrayList<>(needUpdate.size());
        List<Long> oriIds = needUpdate.entrySet().stream().mapToLong(v -> v.getKey()).boxed().collect(Collectors.toList());
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fdetailsid,fentryid,ffincardid from t_fa_depredetailentry where ");
        querySql.appendIn("ffincardid",oriIds.toArray());
        // Several entry rows can belong to one detail row; the set makes each fdetailsid produce a
        // single update of t_fa_depresplitdetail.
        Set<Long> detailsIdSet = new HashSet<>(needUpdate.size(), 1.0f);
        try (DataSet dataSet = DB.queryDataSet("depresplitDetailQuery", DBRoute.of("fa"), querySql);) {
            for(Row dsentry : dataSet){
                // Entry rows are updated by fentryid; the new card id comes from needUpdate, keyed
                // by the old ffincardid read from the row.
                Object[] param = {needUpdate.get(dsentry.getLong("ffincardid")), dsentry.getLong("fentryid")};
                params.add(param);
                Long detailsId = dsentry.getLong("fdetailsid");
                if(detailsIdSet.add(detailsId)){
                    Object[] detailParam = {needUpdate.get(dsentry.getLong("ffincardid")), detailsId};
                    detailParams.add(detailParam);
                }
            }
        }
        // Entry rows are updated before detail rows, each as one batch on the fa route.
        if(!params.isEmpty()){
            String updateSql = "update T_FA_DEPREDETAILENTRY set FFINCARDID = ? where FENTRYID = ? ";
            DB.executeBatch(DBRoute.of("fa"), updateSql, params);
        }
        if(!detailParams.isEmpty()){
            String updateDetailSql = "update t_fa_depresplitdetail set FFINCARDID = ? where fdetailsid = ? ";
            DB.executeBatch(DBRoute.of("fa"), updateDetailSql, detailParams);
        }
    }


    /**
     * Loads every fa_externalconfig record and invokes its service with one argument, the whole
     * old-to-new id map. This runs even when the map is empty, and an exception from any service
     * stops the remaining calls.
     */
    private void updateConfigTable(Map<Long, Long> needUpdate) {
        DynamicObject[] ec = BusinessDataServiceHelper.load("fa_externalconfig", "cloudid,appid,servicename,methodName", null);
        Object[] param = {needUpdate};
        Arrays.asList(ec).stream()
                .forEach(v -> DispatchServiceHelper.invokeService(v.getString("cloudid"), v.getString("appid"), v.getString("servicename"),
                        v.getString("methodName"),param));
    }

}
