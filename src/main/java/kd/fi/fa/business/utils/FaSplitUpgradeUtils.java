/*
 * Repairs financial cards whose stored real-card master id no longer matches the master id of
 * their real card, but only for real cards whose number appears in the split-entry detail table.
 * The first query collects those card numbers. The second query joins real and financial cards and
 * keeps the mismatched pairs. Each pair becomes one parameter row, and updateFinMasterId writes
 * the rows in batches of at most 999.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * description: 拆分单升级工具类
 */
public class FaSplitUpgradeUtils {

    /**
     *  修复已拆分卡片对应财务卡片的realmasterId错误问题
     */
    public static void upgradeErrorRealMasterId() {
        final SqlBuilder queryNumberSql = new SqlBuilder();
        queryNumberSql.append("SELECT fcardnumber FROM t_fa_assetsplitentry_d");
        Set<String> cardNumberSet = new HashSet<>(2000);
        // Duplicate card numbers collapse in the set, so each number goes into the IN list only
        // once. An empty set returns before the join query runs.
        try (DataSet dsSplitEntry = DB.queryDataSet("FaSplitUpgradeUtils.upgradeErrorRealMasterId", new DBRoute("fa"), queryNumberSql)) {
            for (Row row : dsSplitEntry) {
                cardNumberSet.add(row.getString("fcardnumber"));
            }
        }
        if(cardNumberSet.isEmpty()){
            return;
        }
        final SqlBuilder queryErrorFinSql = new SqlBuilder();
        queryErrorFinSql.append("select f.fid finId,r.fmasterid realMasterId from T_FA_CARD_REAL r,t_fa_card_fin f where r.fid = f.frealcardid and r.fmasterid != f.frealcardmasterid");
        queryErrorFinSql.appendIn(" and r.fnumber ",cardNumberSet.toArray());

        List<Object[]> params = new ArrayList<>(cardNumberSet.size()*12);
        try (DataSet dsFin = DB.queryDataSet("FaSplitUpgradeUtils.queryErrorFinSql", new DBRoute("fa"), queryErrorFinSql)) {
            for (Row row : dsFin) {
                // The element order must match the placeholders in the update statement: the new
                // master id goes first for "set frealcardmasterid = ?", and the financial card id
                // goes second for "where fid = ?".
                Object[] arr = new Object[2];
                arr[0] = row.getLong("realMasterId");
                arr[1] = row.getLong("finId");
                params.add(arr);
            }
        }
        if (params.size()>0){
            List<Object[]> paramsTemp = new ArrayList<>(999);
            for (Object[] param : params){
                paramsTemp.add(param);
                // Batches are cut at 999 rows. For example, 2500 mismatches are written as batches
                // of 999, 999 and 502; the last one is flushed after the loop.
                if (paramsTemp.size() == 999){
                    //如果list的长度为了实现批量到999时，执行数据更新，并清空paramsTemp，防止数据超长
                    updateFinMasterId(paramsTemp);
                    paramsTemp.clear();
                }
            }
            if (paramsTemp.size()>0){
                //所以，如果paramsTemp中没有置为空，则执行最后循环后的数据更新
                updateFinMasterId(paramsTemp);
            }
        }
    }
    private static void updateFinMasterId(List<Object[]> params){
        // Each batch runs under its own TX.required handle. Any Throwable marks the handle for
        // rollback and is rethrown, so the caller sees the failure and the loop stops.
        try (TXHandle h = TX.required("updateFinMasterId")) {
            try{
                DB.executeBatch(DBRoute.of("fa"),"update t_fa_card_fin set frealcardmasterid =?  where fid = ?", params);
                h.commit();
            }catch(Throwable e){
                h.markRollback();
                throw e;
            }
        }
    }
}
