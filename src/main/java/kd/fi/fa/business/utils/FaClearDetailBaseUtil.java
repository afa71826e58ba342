/*
 * Upgrade step that sets the business status of clear detail base rows from the status of the
 * disposal bills that reference them. Disposal detail rows are keyed by clear bill id and real
 * card id. Clear detail base rows of those clear bills are matched on the same key, and the
 * matches are split into disposed (bill status C) and disposing (any other status). Both groups
 * are then written with direct SQL updates inside one transaction.
 */
package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 清理明细工具类
 * 
 */
public class FaClearDetailBaseUtil {

    /**
     * 根据处置单的单据状态，更新处置明细对应的清理明细基础表记录的业务状态：
     *     - 如果对应的处置单单据状态为已审核时，更新为已处置
     *     - 如果处置单状态不为已审核，则更新为处置中
     */
    public static void upgradeBizstatus() {
        // The query has no filter, so every disposal bill is read, one row per detail entry.
        String selectDisposalFields = Fa.comma(Fa.dot("detail", "clearbill", "clearbill"),
            Fa.dot("detail", "realcard"), "id", "billstatus");
        DynamicObjectCollection dispList = QueryServiceHelper.query("fa_disposal", selectDisposalFields, null);

        Set<Long> dispClearIdSet = new HashSet<>(2000);
        Map<String, String> dispClearIdRealId2BillstatusMap = new HashMap<>(2000);
        for (DynamicObject clearDetailBase : dispList) {
            Long clearId = clearDetailBase.getLong(Fa.dot("detail", "clearbill", "clearbill"));
            Long realId = clearDetailBase.getLong(Fa.dot("detail", "realcard"));
            // Rows whose detail has no clear bill are ignored because they cannot match any clear
            // detail base row.
            if (clearId == FaConstants.ZERO) {
                continue;
            }
            dispClearIdSet.add(clearId);
            String billstatus = clearDetailBase.getString("billstatus");
            // The key joins the clear bill id and real card id with an underscore; for example
            // clear bill 101 and real card 7 give "101_7". When two disposal rows share a key, the
            // later row's status overwrites the earlier one.
            dispClearIdRealId2BillstatusMap.put(clearId + FaConstants.UNDERLINE + realId, billstatus);
        }

        // With no referenced clear bills there is nothing to update, so the method returns before
        // querying the base table.
        if (dispClearIdSet.size() == 0) {
            return;
        }

        // 查询处置单关联的清理明细
        String selectFields = Fa.comma("id", "clearbill",
            "realcard");
        QFilter[] filters = new QFilter[] {new QFilter("clearbill", QCP.in, dispClearIdSet)};
        DynamicObjectCollection clearDetailBaseList =
            QueryServiceHelper.query("fa_cleardetail_base", selectFields, filters);

        // 处置完成
        Set<Long> disposaledBaseIds = new HashSet<>(clearDetailBaseList.size(), 1f);
        // 处置中
        Set<Long> disposalingBaseIds = new HashSet<>(200);

        // 遍历
        for (DynamicObject clearDetailBase : clearDetailBaseList) {
            Long clearId = clearDetailBase.getLong("clearbill");
            Long realId = clearDetailBase.getLong("realcard");

            // A null status means no disposal detail covers this clear bill and real card pair, so
            // the row is left unchanged.
            String billstatus = dispClearIdRealId2BillstatusMap.get(clearId + FaConstants.UNDERLINE + realId);
            if (billstatus != null) {
                // Only status C marks the row DISPOSALED; every other status, such as a saved or
                // submitted bill, gives DISPOSALING.
                if (billstatus.equals(BillStatus.C.name())) {
                    disposaledBaseIds.add(clearDetailBase.getLong("id"));
                } else {
                    disposalingBaseIds.add(clearDetailBase.getLong("id"));
                }
            }
        }

        if (disposaledBaseIds.size() > 0 || disposalingBaseIds.size() > 0) {
            // Both updates run in one transaction, so either both status changes are applied or
            // neither is.
            TXHandle txHandle = TX.required("upgradeBizstatus");
            try {
                if (disposaledBaseIds.size() > 0) {
                    // 清理明细基础表中设置bizstatus为已处置
                    SqlBuilder update2Disposaled = new SqlBuilder();
                    update2Disposaled.append("update t_fa_clrbillentry_d set fbizstatus = 'DISPOSALED' where ");
                    // fentrysid is matched against the id values collected from
                    // fa_cleardetail_base.
                    update2Disposaled.appendIn("fentrysid", disposaledBaseIds.toArray());
                    DB.update(DBRoute.of("fa"), update2Disposaled);
                }
                if (disposalingBaseIds.size() > 0) {
                    // 清理明细基础表中设置bizstatus为处置中
                    SqlBuilder update2Disposaling = new SqlBuilder();
                    update2Disposaling.append("update t_fa_clrbillentry_d set fbizstatus = 'DISPOSALING' where ");
                    update2Disposaling.appendIn("fentrysid", disposalingBaseIds.toArray());
                    DB.update(DBRoute.of("fa"), update2Disposaling);
                }
                txHandle.commit();
            } catch (Throwable e) {
                txHandle.markRollback();
                throw e;
            } finally {
                // Closing in finally ends the transaction handle on both the commit path and the
                // rollback path.
                txHandle.close();
            }
        }
    }

}
