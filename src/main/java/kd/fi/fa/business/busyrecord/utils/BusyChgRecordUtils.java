/*
 * Keeps the fa_busy_chg_record table in step with asset bills, keyed by billid plus
 * billentityname. On save, a bill's live records are deleted and rebuilt: bills2List groups the
 * bill's card master ids by depreciation use, and each group becomes one header with one entry row
 * per master id. On audit and delete, the bill's live records are reloaded; audit copies the
 * bill's status and dates onto them, and delete also flags them with isdelete. deleteBusyChgRecord
 * later purges flagged rows that lie six or more periods before a book's current period.
 */
package kd.fi.fa.business.busyrecord.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.busyrecord.FaBusyChgRecordPo;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;

/**
 * @description: 汇总记录【新业务签名-记录】变动类变动记录辅助类
 */
public class BusyChgRecordUtils {

    /**
     * Used only by deleteBusyChgRecord, to log failures it swallows.
     */
    private static final Log log = LogFactory.getLog(BusyChgRecordUtils.class);


    /**
     * @param entityName
     * @param bills
     * description: 处理汇总记录【新业务签名-记录】-fa_busy_chg_record
     * @return: void
     */
    public static void busyChgRecord4SaveUpdate(String entityName, DynamicObject[] bills){
        // A null or empty array does nothing, not even the delete below.
        if(bills == null || bills.length == 0 ){
            return ;
        }
        // The grouping is built from the in-memory bills before any existing rows are removed.
        Collection<FaBusyChgRecordPo> busyChgRecordPoList = bills2List(entityName, bills);
        Set<Long> billIdSet = new HashSet<>(bills.length);
        for(DynamicObject bill : bills){
            billIdSet.add(bill.getLong("id"));
        }
        if(billIdSet.size() > 0 ){
            QFilter[] delFilters = {new QFilter("billid", QCP.in,billIdSet)
                    , new QFilter("billentityname",QCP.equals, entityName)
                    , new QFilter("isdelete", QCP.equals, Boolean.FALSE)};
            // Only live rows (isdelete false) are removed, so rows flagged by
            // busyChgRecord4DeleteOp survive for deleteBusyChgRecord to purge; removing before
            // re-inserting keeps repeated saves from piling up duplicates.
            DeleteServiceHelper.delete("fa_busy_chg_record",delFilters);
        }
        // Bills that yield no groups end up with no live record at all, since their old rows are
        // already gone.
        if(busyChgRecordPoList.size() == 0 ){
            return ;
        }
        List<DynamicObject> busyChgRecordList = new ArrayList<>(busyChgRecordPoList.size());
        MainEntityType busyChgRecordType = EntityMetadataCache.getDataEntityType("fa_busy_chg_record");
        for(FaBusyChgRecordPo busyChgRecordPo : busyChgRecordPoList){
            Set<Long> masterIds = busyChgRecordPo.getMasterIds();
            // A group with no master ids produces no header.
            if(masterIds == null || masterIds.size() == 0 ){
                continue;
            }
            DynamicObject changeDy = new DynamicObject(busyChgRecordType);
            changeDy.set("billid",busyChgRecordPo.getBillId());
            changeDy.set("billno",busyChgRecordPo.getBillNo());
            changeDy.set("billentityname",busyChgRecordPo.getBillEntityName());
            changeDy.set("billstatus",busyChgRecordPo.getBillStatus());
            changeDy.set("org",busyChgRecordPo.getOrgId());
            changeDy.set("depreuse",busyChgRecordPo.getDepreUseId());
            changeDy.set("period",busyChgRecordPo.getPeriodId());
            changeDy.set("busydate",busyChgRecordPo.getBusyDate());
            changeDy.set("billcreatetime",busyChgRecordPo.getBillCreateTime());
            changeDy.set("billmodifytime",busyChgRecordPo.getBillModifyTime());
            changeDy.set("billauditdate",busyChgRecordPo.getBillAuditDate());
            changeDy.set("chtypedetail",busyChgRecordPo.getChtypedetail());
            for(Long masterId : masterIds){
                // Null or zero ids add no entry row, but the header is still saved even if every
                // id is skipped.
                if(masterId == null || masterId == 0 ){
                    continue;
                }
                DynamicObjectCollection busyChgRecordEntry = changeDy.getDynamicObjectCollection("entryentity");
                DynamicObject busyChgRecordEntryDy = busyChgRecordEntry.addNew();
                busyChgRecordEntryDy.set("realcardmasterid", masterId );
            }
            busyChgRecordList.add(changeDy);
        }
        if(busyChgRecordList.size() > 0 ){
            // The size check ensures the array passed to toArray is sized from a non-empty list.
            SaveServiceHelper.save(busyChgRecordList.toArray(new DynamicObject[1]));
        }
    }

    /**
     * @param entityName
     * @param bills
     * description: 单据数据转变为持久化对象集合
     * @return: {@link Collection}
     */
    private static Collection<FaBusyChgRecordPo> bills2List(String entityName, DynamicObject[] bills){
        // 入参准备
        Map<String, DynamicObject> typeIDDate2PeriodMap = new HashMap<>(bills.length);
        // Both lookup maps are shared by every bill in the batch; typeIDDate2PeriodMap starts
        // empty and is handed to the helper on each call.
        Map<Map<String, Long>, Long> orgDepreUseId2TypeIdMap = BusyChgCommUtils.getOrgDepreUseId2TypeIdMap( entityName, bills);
        //入参准备完毕，开始循环单据处理
        Map<String, FaBusyChgRecordPo> faBusyChgRecordPoMap = new HashMap<>(bills.length*3);
        // Only the fa_depreadjustbill branch uses this cache, so each period is loaded once per
        // batch.
        Map<Long, DynamicObject> periodCache = new HashMap<>(10);
        for(DynamicObject bill : bills) {
            Long orgId = bill.getLong("org.id");
            Map<Long, Map<Long, Long>> masterId2depreUseId2PeriodIdMap = null;
            // If the entity is in neither map, the map stays null and the bill is skipped. If it
            // is in both, the special-bill result below replaces this one.
            if(AbstractBusyRecordServicePlugin.entity2Entry4PeriodchgMap.containsKey(entityName)){
                masterId2depreUseId2PeriodIdMap = BusyChgCommUtils.getCommMasterId2depreUseId2PeriodId(bill, entityName, orgDepreUseId2TypeIdMap, typeIDDate2PeriodMap);
            }
            if(AbstractBusyRecordServicePlugin.entity2Entry4BusyChgRecordSpecilBillMap.containsKey(entityName)){
                masterId2depreUseId2PeriodIdMap = BusyChgCommUtils.getSpecialBillMasterId2depreUseId2PeriodId(bill, entityName, orgDepreUseId2TypeIdMap,  typeIDDate2PeriodMap);
            }
            if(masterId2depreUseId2PeriodIdMap == null || masterId2depreUseId2PeriodIdMap.size() == 0 ){
                continue;
            }
            for(Map.Entry<Long, Map<Long, Long>> entry : masterId2depreUseId2PeriodIdMap.entrySet()){  //根据masterId进行循环 资料主键
                Long masterId = entry.getKey();
                // A zero master id is ignored; the comparison unboxes, so the id must not be null.
                if(masterId ==0){
                    continue;
                }
                Map<Long, Long> entryValue = entry.getValue();
                for(Map.Entry<Long, Long> depreuseId2periodId : entryValue.entrySet()){ //根据会计政策进行循环
                    // One record per bill and depreciation use: bill 100 with uses 7 and 8 gives
                    // keys "100_7" and "100_8", and every master under use 7 joins the "100_7"
                    // set. The period is taken from the first master that creates the key; later
                    // masters sharing the key do not change it.
                    String key = bill.getLong("id")  + "_" + depreuseId2periodId.getKey();
                    FaBusyChgRecordPo busyChgRecordPo = faBusyChgRecordPoMap.get(key);
                    if(busyChgRecordPo == null){
                        busyChgRecordPo = new FaBusyChgRecordPo();
                        busyChgRecordPo.setBillId(bill.getLong("id"));
                        busyChgRecordPo.setBillNo(bill.getString("billno"));
                        busyChgRecordPo.setBillEntityName(entityName);
                        busyChgRecordPo.setBillStatus(bill.getString("billstatus"));
                        busyChgRecordPo.setOrgId(bill.getLong("org.id"));
                        busyChgRecordPo.setDepreUseId(depreuseId2periodId.getKey());
                        busyChgRecordPo.setPeriodId(depreuseId2periodId.getValue());
                        Date date = null;
                        // The business date comes from a field that depends on the entity;
                        // entities not listed here leave it null.
                        switch (entityName) {
                            case "fa_change_dept": date = bill.getDate("changedate");break;
                            case "fa_clearbill": date = bill.getDate("cleardate");break;
                            case "fa_asset_devalue":date = bill.getDate("businessdate");break;
                            case "fa_assetsplitbill":date = bill.getDate("splitdate");break;
                            case "fa_mergebill": date = bill.getDate("mergedate");break;
                            case "fa_depreadjustbill":
                                long periodId = bill.getLong(Fa.id("period"));
                                DynamicObject periodObj = periodCache.get(periodId);
                                if (periodObj == null) {
                                    periodObj = PeriodUtil.getBdPeriod(periodId);
                                    periodCache.put(periodId, periodObj);
                                }
                                // Depreciation adjustment bills have no date of their own, so the
                                // end date of the bill's period is used.
                                date = periodObj.getDate("enddate");
                                break;
                            case "fa_dispatch": date = bill.getDate("dispatchdate"); break;
                            case "fa_restartrealbill": date = bill.getDate("restartdate"); break;
                        }
                        busyChgRecordPo.setBusyDate(date);
                        busyChgRecordPo.setBillCreateTime(bill.getDate("createtime"));
                        busyChgRecordPo.setBillModifyTime(bill.getDate("modifytime"));
                        busyChgRecordPo.setBillAuditDate(bill.getDate("auditdate"));
                        // Only department-change bills carry a change-type detail; all others
                        // store "0".
                        if(entityName.equals("fa_change_dept")){
                            busyChgRecordPo.setChtypedetail(bill.getString("chtypedetail"));
                        }else{
                            busyChgRecordPo.setChtypedetail("0");
                        }
                        faBusyChgRecordPoMap.put(key,busyChgRecordPo);
                    }
                    Set<Long> masterIdsSet = busyChgRecordPo.getMasterIds();
                    if(masterIdsSet == null){
                        masterIdsSet = new HashSet<>(masterId2depreUseId2PeriodIdMap.size());
                        busyChgRecordPo.setMasterIds(masterIdsSet);
                    }
                    masterIdsSet.add(masterId);
                }
            }
        }
        // Returns the map's values view, one record per distinct bill and use key.
        return faBusyChgRecordPoMap.values();
    }

    /**
     * Field list loaded by the audit and delete handlers.
     */
    private static String selectBusyChgRecordFields = Fa.comma("billid","billstatus"
            ,"billmodifytime","billauditdate","isdelete");

    /**
     * @param entityName
     * @param bills
     * description: 处理汇总记录【新业务签名-记录】单据的审核操作
     * @return: void
     */
    public static void busyChgRecord4AuditOp(String entityName, DynamicObject[] bills) {
        Map<Long,DynamicObject> billIdMap = new HashMap<>(bills.length);
        for(DynamicObject bill : bills){
            billIdMap.put(bill.getLong("id"), bill);
        }
        // Matches the same live records that busyChgRecord4SaveUpdate created for these bills.
        QFilter[] filters = {new QFilter("billid", QCP.in,billIdMap.keySet())
                , new QFilter("billentityname",QCP.equals, entityName)
                , new QFilter("isdelete", QCP.equals, Boolean.FALSE)};
        DynamicObject[] busyRecordData = BusinessDataServiceHelper.load("fa_busy_chg_record"
                , selectBusyChgRecordFields, filters);
        if(busyRecordData.length == 0){
            return ;
        }
        for(DynamicObject busyRecord : busyRecordData){
            // Every loaded row has a billid from the filter set, so the lookup finds its bill.
            DynamicObject bill = billIdMap.get(busyRecord.getLong("billid"));
            // Audit refreshes status, modify time and audit date from the bill but leaves isdelete
            // untouched.
            busyRecord.set("billstatus", bill.getString("billstatus"));
            busyRecord.set("billmodifytime", bill.getDate("modifytime"));
            busyRecord.set("billauditdate", bill.getDate("auditdate"));
        }
        SaveServiceHelper.save(busyRecordData);
    }

    /**
     * @param entityName
     * @param bills
     * description: 处理汇总记录【新业务签名-记录】单据的删除操作
     * @return: void
     */
    public static void busyChgRecord4DeleteOp(String entityName, DynamicObject[] bills) {
        Map<Long,DynamicObject> billIdMap = new HashMap<>(bills.length);
        for(DynamicObject bill : bills){
            billIdMap.put(bill.getLong("id"), bill);
        }
        QFilter[] filters = {new QFilter("billid", QCP.in,billIdMap.keySet())
                , new QFilter("billentityname",QCP.equals, entityName)
                , new QFilter("isdelete", QCP.equals, Boolean.FALSE)};
        DynamicObject[] busyRecordData = BusinessDataServiceHelper.load("fa_busy_chg_record"
                , selectBusyChgRecordFields, filters);
        if(busyRecordData.length == 0){
            return ;
        }
        // The rows are kept but flagged: isdelete true hides them from the live filters used here
        // and on save, and makes them eligible for deleteBusyChgRecord.
        for(DynamicObject busyRecord : busyRecordData){
            DynamicObject bill = billIdMap.get(busyRecord.getLong("billid"));
            busyRecord.set("billstatus", bill.getString("billstatus"));
            // The current time is stamped rather than the bill's own modify time.
            busyRecord.set("billmodifytime",new Date());
            busyRecord.set("isdelete", Boolean.TRUE);
        }
        SaveServiceHelper.save(busyRecordData);
    }

    /**
     * 清理变动签名记录表数据
     * 保留上期及前6期数据
     * @param bookObj
     */
    public static void deleteBusyChgRecord(DynamicObject bookObj) {
        try {
            DynamicObject org = bookObj.getDynamicObject("org");
            DynamicObject currentPeriod = bookObj.getDynamicObject("curperiod");
            DynamicObject depreuse = bookObj.getDynamicObject("depreuse");

            // The casts assume the primary keys are Long values.
            Long orgID = (Long) org.getPkValue();
            Long depreuseID = (Long) depreuse.getPkValue();
            Long currentPeriodID = (Long) currentPeriod.getPkValue();
            Long periodtypeId = currentPeriod.getLong("periodtype.id");

            // Looks up the period six periods before the current one; -1 means there is none, so
            // nothing is removed.
            Long deleteStartPeriodId = FaPeriodUtils.getBeforePeriodId(currentPeriodID, periodtypeId, 6);
            if (deleteStartPeriodId == -1L) return;

            // Only flagged rows for this org and depreciation use, at or before that period, are
            // removed; live rows are never touched.
            QFilter[] filters = {
                    new QFilter("org", QCP.equals, orgID),
                    new QFilter("depreuse", QCP.equals, depreuseID),
                    new QFilter("period", QCP.less_than_or_equals, deleteStartPeriodId),
                    new QFilter("isdelete", QCP.equals, Boolean.TRUE)
            };
            DeleteServiceHelper.delete("fa_busy_chg_record", filters);
        }catch (Exception e){
            log.error(ThrowableHelper.toString(e));
        }
    }
}
