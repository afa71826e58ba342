/*
 * Records in fa_period_busy_chg which card masters changed for each org, depreciation use and
 * period, one row per master, and adds only rows not already stored. bills2Map groups the bills'
 * master ids by FaPeriodBusyChgKey. genPeriodBusyChgRecord then queries the stored rows for each
 * key through getExistedPeriodBusyChg, strips those ids out of the grouped sets, and saves what is
 * left in a single batch. Ids for the same org, use and period merge only as far as
 * FaPeriodBusyChgKey's equals and hashCode treat the keys as equal.
 */
package kd.fi.fa.business.busyrecord.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.busyrecord.FaPeriodBusyChgKey;

/**
 * @description: 每期变动表辅助类
 */
public class PeriodBusyChgUtils {

    /**
     * @param entityName
     * @param bills
     * description: 生成每期变动记录
     * @return: void
     */
    public static void genPeriodBusyChgRecord(String entityName, DynamicObject[] bills){
        // A null or empty array does nothing.
        if(bills == null || bills.length == 0 ){
            return;
        }
        Map<FaPeriodBusyChgKey, Set<Long>> periodBusyChgMap =  bills2Map(entityName, bills);
        for(Map.Entry<FaPeriodBusyChgKey, Set<Long>> entry : periodBusyChgMap.entrySet() ){
            FaPeriodBusyChgKey entryKey = entry.getKey();
            Set<Long> entryValue = entry.getValue();
            // Empty sets are skipped, so no query runs for them.
            if(entryValue == null || entryValue.size() == 0 ){
                continue;
            }
            //将已经在每期变动表中有的资料移除
            Set<Long> extstedMasterIdSet = PeriodBusyChgUtils.getExistedPeriodBusyChg(entryKey.getOrgId(), entryKey.getDepreuseId(), entryKey.getPeriodId(), entryValue);
            Set<Long> masterIds = entry.getValue();
            // masterIds is the same set held in the map, so removing in place leaves only new ids
            // for the save loop: a key holding {1,2,3} with 2 already stored saves only 1 and 3.
            masterIds.removeAll(extstedMasterIdSet);
        }
        List<DynamicObject> periodBusyChgList = new ArrayList<>();
        for(Map.Entry<FaPeriodBusyChgKey, Set<Long>> entry : periodBusyChgMap.entrySet() ){
            Set<Long> value = entry.getValue();
            // Skipped when every id for the key was already stored.
            if(value.size() == 0){
                continue;
            }
            FaPeriodBusyChgKey key = entry.getKey();
            MainEntityType periodBusyChgType = EntityMetadataCache.getDataEntityType("fa_period_busy_chg");
            for(Long masterId : value){
                DynamicObject periodBusyChgDy = new DynamicObject(periodBusyChgType);
                periodBusyChgDy.set("org", key.getOrgId());
                periodBusyChgDy.set("depreuse",key.getDepreuseId());
                periodBusyChgDy.set("period", key.getPeriodId());
                periodBusyChgDy.set("realcardmasterid",masterId);
                periodBusyChgList.add(periodBusyChgDy);
            }
        }
        if(periodBusyChgList.size() > 0){
            // The size check ensures the array passed to toArray is sized from a non-empty list.
            SaveServiceHelper.save(periodBusyChgList.toArray(new DynamicObject[1]));
        }
    }

    /**
     * @param orgId
     * @param depreUseId
     * @param periodId
     * @param masterIdsPa
     * description: 关于org,depreuse,period等维度查询已经有的在每期变动表的masterIds集合
     * @return: java.util.Set<java.lang.Long>
     */
    private static Set<Long> getExistedPeriodBusyChg(Long orgId, Long depreUseId, Long periodId, Set<Long> masterIdsPa) {
        QFilter[] filters = {new QFilter("org", QCP.equals, orgId)
                , new QFilter("depreuse", QCP.equals, depreUseId)
                , new QFilter("period", QCP.equals, periodId)
                , new QFilter("realcardmasterid", QCP.in, masterIdsPa)};
        // Only realcardmasterid is queried, since the caller only needs the set of ids.
        DynamicObjectCollection busyChgList = QueryServiceHelper.query("fa_period_busy_chg", "realcardmasterid", filters);
        Set<Long> masterIds = new HashSet<>(busyChgList.size());
        busyChgList.stream().mapToLong(dy -> dy.getLong("realcardmasterid")).forEach(masterIds::add);
        return masterIds;
    }

    /**
     * @param entityName
     * @param bills
     * description: 为周期变动表转换,准备数据
     * @return: java.util.Map<kd.fi.fa.business.busyrecord.FaPeriodBusyChgKey, java.util.Set<java.lang.Long>>
     */
    private static Map<FaPeriodBusyChgKey, Set<Long>> bills2Map(String entityName, DynamicObject[] bills) {
        // 入参准备
        Map<FaPeriodBusyChgKey, Set<Long>> periodBusyChgMap = new HashMap<>(8);
        // Period lookup cache, shared across all bills in the batch.
        Map<String, DynamicObject> typeIDDate2PeriodMap = new HashMap<>(bills.length);
        Map<Map<String, Long>, Long> orgDepreUseId2TypeIdMap = BusyChgCommUtils.getOrgDepreUseId2TypeIdMap( entityName, bills);
        for(DynamicObject bill : bills){
            // The org comes from the bill header, while the depreciation use and period come from
            // the helper's map.
            Long orgId = bill.getLong("org.id");
            Map<Long, Map<Long, Long>> masterId2depreUseId2PeriodIdMap = BusyChgCommUtils.getCommMasterId2depreUseId2PeriodId(bill, entityName, orgDepreUseId2TypeIdMap, typeIDDate2PeriodMap);
            if(masterId2depreUseId2PeriodIdMap.size() == 0){
                continue;
            }
            for(Map.Entry<Long, Map<Long, Long>> entry: masterId2depreUseId2PeriodIdMap.entrySet() ){  //根据masterId进行循环 资料主键
                Long masterId = entry.getKey();
                // A zero master id is ignored; the comparison unboxes, so the id must not be null.
                if(masterId ==0){
                    continue;
                }
                Map<Long, Long> entryValue = entry.getValue();
                for(Map.Entry<Long, Long> depreuseId2periodId : entryValue.entrySet() ) { //根据会计政策进行循环
                    // A fresh key is built for each use and period pair; the map lookup relies on
                    // the key's equality to find an existing set.
                    FaPeriodBusyChgKey periodBusyChgKey = new FaPeriodBusyChgKey();
                    periodBusyChgKey.setOrgId(orgId);
                    periodBusyChgKey.setDepreuseId(depreuseId2periodId.getKey());
                    periodBusyChgKey.setPeriodId(depreuseId2periodId.getValue());
                    Set<Long> periodBusyChgValue = periodBusyChgMap.get(periodBusyChgKey);
                    if(periodBusyChgValue == null){
                        // Sized by the bill's number of masters, as a capacity hint only.
                        periodBusyChgValue = new HashSet<>(masterId2depreUseId2PeriodIdMap.size());
                        periodBusyChgMap.put(periodBusyChgKey, periodBusyChgValue);
                    }
                    periodBusyChgValue.add(masterId);
                }
            }
        }
        return periodBusyChgMap;
    }
}
