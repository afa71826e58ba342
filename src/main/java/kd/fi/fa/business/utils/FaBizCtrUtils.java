/*
 * Maintains t_fa_card_biz_ctr, which holds one row per card master id naming the source bill that
 * currently holds the card, so a card moves to a new bill only from an expected source.
 * batchUpdateBizCtrForBill splits the given master ids into those that already have a row and
 * those that do not. Existing rows are moved to the new source by a conditional update, and
 * missing rows are inserted through SaveServiceHelper. When the update changes fewer rows than
 * expected, getOtherHoldRealAlterStringForBiz finds the cards held elsewhere and builds the text
 * for the thrown KDBizException.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FaBizCtrUtils {
    /**
     * 批量更新卡片业务互斥控制记录
     * @param masterIds 卡片masterid集合
     * @param fromSourceList 原来源单据
     * @param toSourceId 新来源单据id
     * @param toSourceEntityName 新来源单据实体名
     */
public static void batchUpdateBizCtrForBill(Set<Long> masterIds,
                                            List<FaBizCtrSource> fromSourceList,
                                            Long toSourceId,
                                            String toSourceEntityName) {
    // Null or empty input returns without touching the database.
    if(masterIds == null||masterIds.size() == 0)
        return;
    //查询已存在的控制记录
    SqlBuilder sbBusCtrt = new SqlBuilder();
    // Finds which master ids already have a control row; fid holds the card master id.
    sbBusCtrt.append("select fid from t_fa_card_biz_ctr where ");
    sbBusCtrt.appendIn("fid",masterIds.toArray());
    DataSet busCtrDS = DB.queryDataSet("batchUpdateBizCtr_fa_card_biz_ctr", FaConstants.faDBRoute, sbBusCtrt);
    Set<Long> busCtrSet = new HashSet<>(masterIds.size());
    for (Row row : busCtrDS) {
        busCtrSet.add(row.getLong("fid"));
    }
    // The data set is closed as soon as it has been read, before the update and save run.
    busCtrDS.close();
    Set<Long> existMasterIdSet = new HashSet<>(masterIds.size());
    Set<Long> notExistMasterIdSet = new HashSet<>(masterIds.size());
    for (Long masterId : masterIds) {
        if (busCtrSet.contains(masterId)) {
            existMasterIdSet.add(masterId);
        } else {
            notExistMasterIdSet.add(masterId);
        }
    }

    // The update and the inserts share one timestamp.
    Date now = new Date();
    //已存在的记录仅在来源与原来源一致时更新，更新行数不符则报互斥错误
    if (existMasterIdSet.size() > 0) {
        SqlBuilder sb = new SqlBuilder();
        sb.append("update t_fa_card_biz_ctr set ").
                append("fsrcbillid = ?,", toSourceId).
                append("fsrcbillentityname = ?,", toSourceEntityName).
                append("fmodifytime = ?", now).
                append(" where ").
                appendIn("fid", existMasterIdSet.toArray());
        //只有一个原来源
        if (fromSourceList.size() == 1) {
            FaBizCtrSource fromSource = fromSourceList.get(0);
            // With a single source, the where clause lets a row change only if its current source
            // bill id and entity name both match it.
            sb.append("and fsrcbillid = ?", fromSource.getFromSourceId());
            sb.append("and fsrcbillentityname = ?", fromSource.getFromSourceEntityName());
        } else {
            // Several sources are OR-ed. For example, (1, A) and (2, B) add "and ((fsrcbillid = 1
            // and fsrcbillentityname = A) or (fsrcbillid = 2 and fsrcbillentityname = B))".
            sb.append("and (");
            for (int i = 0; i < fromSourceList.size(); i++) {
                if (i != 0)
                    sb.append(" or ");
                FaBizCtrSource fromSource = fromSourceList.get(i);
                sb.append("(fsrcbillid = ?", fromSource.getFromSourceId());
                sb.append("and fsrcbillentityname = ?)", fromSource.getFromSourceEntityName());
            }
            sb.append(")");
        }
        int updateRows = DB.update(FaConstants.faDBRoute, sb);
        // A shortfall means at least one existing row is held by a source outside fromSourceList,
        // so the call fails with the card numbers and the bills that hold them.
        if (updateRows != existMasterIdSet.size()) {
            // The new source is passed, not the old ones; the helper uses it to tell rows that now
            // point at the new source apart from rows held elsewhere.
            String alterNumber = getOtherHoldRealAlterStringForBiz(existMasterIdSet, toSourceId, toSourceEntityName);
            throw new KDBizException(String.format(ResManager.loadKDString("操作异常，以下资产编码的卡片正在做如下清理互斥业务：%s。","FaBizCtrUtils_0","fi-fa-business",new Object[0]),
                    alterNumber));
        }
    }
    if (notExistMasterIdSet.size() > 0) {
        //获取数据实体类型
        MainEntityType cardBusCotrType = EntityMetadataCache.getDataEntityType("fa_card_biz_ctr");
        List<DynamicObject> notExistBusCtrList = new ArrayList<>(notExistMasterIdSet.size());
        for (Long masterId : notExistMasterIdSet) {

            DynamicObject dy = new DynamicObject(cardBusCotrType);
            dy.set("id",masterId);
            dy.set("srcbillid",toSourceId);
            dy.set("srcbillentityname",toSourceEntityName);
            dy.set("modifytime",now);
            notExistBusCtrList.add(dy);
        }
        SaveServiceHelper.save(notExistBusCtrList.toArray(new DynamicObject[notExistBusCtrList.size()]));
    }
}

/**
 * Columns taken from the control side and the card side of the join in
 * getOtherHoldRealAlterStringForBiz.
 */
private static final String[] busCtrArr = new String[]{"id", "srcbillid", "srcbillentityname"};
private static final String[] cardArr = new String[]{"number"};
private static String getOtherHoldRealAlterStringForBiz(Set<Long> existMasterIdSet,
                                                        Long sourceId,
                                                        String sourceEntityName){
    SqlBuilder sb = new SqlBuilder();
    // Selects the rows that already point at the new source, which are not the ones to report.
    sb.append("select fid as id from t_fa_card_biz_ctr where ").
            appendIn("fid", existMasterIdSet.toArray()).
            append("and fsrcbillid = ?", sourceId).
            append("and fsrcbillentityname  = ?", sourceEntityName);
    DataSet dataSet = DB.queryDataSet("OtherHoldRealAlter_fa_card_biz_ctr", FaConstants.faDBRoute, sb);
    Iterator<Row> it = dataSet.iterator();
    Set<Long> existSet = new HashSet<>(existMasterIdSet.size());
    while (it.hasNext()){
        Row row = it.next();
        Long id = (Long)row.get("id");
        existSet.add(id);
    }
    dataSet.close();
    // Removing them leaves the ids held by some other source. removeAll changes the caller's
    // existMasterIdSet in place.
    if(existMasterIdSet.size() != existSet.size()){
        //找到需要报错的
        existMasterIdSet.removeAll(existSet);
    }
    // At most 100 ids are reported, which bounds the message and the IN lists below.
    Set<Long> exceptionMasterIdSet = new HashSet<>(100);
    int i=0;
    for (Long masterId : existMasterIdSet){
        exceptionMasterIdSet.add(masterId);
        i++;
        if(i >=100)
            break;
    }
    SqlBuilder sbR = new SqlBuilder();
    SqlBuilder sbCtr = new SqlBuilder();
    sbCtr.append("select fid as id,fsrcbillid as srcbillid,fsrcbillentityname as srcbillentityname from t_fa_card_biz_ctr where ").appendIn("fid", exceptionMasterIdSet.toArray());
    DataSet dataSetCtr = DB.queryDataSet("OtherHoldRealAlterSrc_fa_card_biz_ctr", FaConstants.faDBRoute, sbCtr);

    sbR.append("select fmasterid as masterid,fnumber as number from t_fa_card_real where ").
            appendIn("fmasterid", exceptionMasterIdSet.toArray()).
            append("and fisbak = '0'");

    DataSet dataSetR = DB.queryDataSet("OtherHoldRealAlterNumber_fa_card_biz_ctr", FaConstants.faDBRoute, sbR);

    // Joins each control row to the card record with fisbak = '0' on master id, pairing the card
    // number with its holding source.
    DataSet numSrcDs = dataSetCtr.join(dataSetR)
            .on("id","masterid")
            .select(busCtrArr,cardArr)
            .finish();
    Iterator<Row> itR = numSrcDs.iterator();
    Set<String> alterSet = new HashSet<>(100);
    while (itR.hasNext()){
        Row row = itR.next();
        String number = (String) row.get("number");
        String srcbillentityname = (String) row.get("srcbillentityname");
        String billEntityDispName = "";
        // NOENTITYNAME marks a row with no source bill and is shown as a fixed text; any other
        // name is looked up in the entity metadata for its display name.
        if(srcbillentityname.equals("NOENTITYNAME")){
            billEntityDispName = ResManager.loadKDString("无单据，初始状态。","FaBizCtrUtils_1","fi-fa-business",new Object[0]);
        }else{
            MainEntityType srcbillEntityType = EntityMetadataCache.getDataEntityType(srcbillentityname);
            billEntityDispName = srcbillEntityType.getDisplayName().getLocaleValue();
        }
        // Each entry reads "[number]display name". The set drops duplicates, and its toString,
        // such as "[[FA001]Bill A]", fills the %s in the exception message.
        alterSet.add("["+ number +"]"+ billEntityDispName);
    }
    numSrcDs.close();
    dataSetCtr.close();
    dataSetR.close();
    return alterSet.toString();

}

}
