/*
 * Counts one user's in-progress asset bills across several fixed-asset tables and returns the
 * total as a to-do count. Each private counter builds a count(fid) SQL statement by concatenating
 * the user ID and a status code, runs it on the "fa" database route, and returns the count from
 * the result row, or 0 if no row comes back. Transfer bills are counted by sender and by receiver.
 * The other bills are counted by applicant, or by requisition user for requisitions.
 */
package kd.fi.fa.business.utils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.validate.BillStatus;
import kd.fi.fa.business.constants.FaAssetDrawback;
import kd.fi.fa.business.constants.FaAssetTranfer;

/**
 * Inherits the older helpers of DeprecatedFaMyAssetUtils.
 */
public class FaMyAssetUtils extends DeprecatedFaMyAssetUtils {
    /**
     * 根据用户ID查找待办我的资产业务单据信息（业务状态为待审核）
     * @param userId
     */
    public static Integer findInDoingMyAssetBillsCountByUserId(Long userId){
        // Transfers are counted twice, once as sender and once as receiver. A transfer whose
        // sender and receiver are both this user adds 2 to the total.
        int assetTransferCount1 = countFaAssetTransferByApplyerIdAndBizStatus(userId, FaAssetTranfer.BizStatusEnum.SUBMITTED);
        int assetTransferCount2 = countFaAssetTransferByReceiverIdAndBizStatus(userId, FaAssetTranfer.BizStatusEnum.SUBMITTED);
        // Three counters filter the fbillstatus column with BillStatus.B. The others filter
        // fbizstatus with the SUBMITTED value of their bill's BizStatusEnum.
        int assetApplyCount = countFaAssetApplyByApplyerIdAndBillStatus(userId, BillStatus.B);
        int assetDrawbackCount = countFaAssetDrawbackByApplyerIdAndBizStatus(userId, FaAssetDrawback.BizStatusEnum.SUBMITTED);
        int assetRequisitionCount = countFaAssetRequisitionByApplyerIdAndBillStatus(userId, BillStatus.B);
        int assetRepairApplyCount = countFaAssetRepairApplyByApplyerIdAndBillStatus(userId, BillStatus.B);

        // A plain int sum boxed to Integer; for example 2+1+0+3+0+1 returns 7.
        return assetTransferCount1 + assetTransferCount2 + assetApplyCount + assetDrawbackCount + assetRequisitionCount + assetRepairApplyCount;
    }

    /**
     * 统计申请业务状态的调拨申请单据条数。申请人=用户 and 业务状态
     * @param applyerId
     * @param bizStatus
     * @return
     */
    private static int countFaAssetTransferByApplyerIdAndBizStatus(Long applyerId, FaAssetTranfer.BizStatusEnum bizStatus){
        int cnt = 0;
        // The status goes in as a quoted literal from getValue(), and the user ID as a bare
        // number.
        String sql = "select count(A.fid) count from t_fa_assettransfer A where A.fsenderid = "+applyerId+" and A.fbizstatus ='"+bizStatus.getValue()+"'";
        try (DataSet ds = DB.queryDataSet(FaMyAssetUtils.class.getName() +
                ".countFaAssetTransferByApplyerIdAndBizStatus", DBRoute.of("fa"), sql)) {
            // A count query yields one row, so the loop reads it once. With no rows, cnt stays 0.
            while(ds.hasNext()){
                Row row = ds.next();
                cnt = row.getInteger("count");
            }
        }
        return cnt;
    }

    /**
     * 统计申请业务状态的调拨申请单据条数。接收人=用户 and 业务状态
     * @param applyerId
     * @param bizStatus
     * @return
     */
    private static int countFaAssetTransferByReceiverIdAndBizStatus(Long applyerId, FaAssetTranfer.BizStatusEnum bizStatus){
        int cnt = 0;
        // Same query as the sender count, with freceiverid as the user column.
        String sql = "select count(A.fid) count from t_fa_assettransfer A where A.freceiverid = "+applyerId+" and A.fbizstatus ='"+bizStatus.getValue()+"'";
        try (DataSet ds = DB.queryDataSet(FaMyAssetUtils.class.getName() +
                ".countFaAssetTransferByReceiverIdAndBizStatus", DBRoute.of("fa"), sql)) {
            while(ds.hasNext()){
                Row row = ds.next();
                cnt = row.getInteger("count");
            }
        }
        return cnt;
    }

    /**
     * 统计资产申请单据条数（查询 t_fa_assetdrawback 表）。申请人=用户 and 单据状态
     * @param applyerId
     * @param billStatus
     * @return
     */
    private static int countFaAssetApplyByApplyerIdAndBillStatus(Long applyerId, BillStatus billStatus){
        int cnt = 0;
        // Reads the drawback table by fbillstatus, using the string form of BillStatus as the
        // literal.
        String sql = "select count(A.fid) count from t_fa_assetdrawback A where A.fapplierid = "+applyerId+" and A.fbillstatus ='"+billStatus.toString()+"'";
        try (DataSet ds = DB.queryDataSet(FaMyAssetUtils.class.getName() +
                ".countFaAssetApplyByApplyerIdAndBillStatus", DBRoute.of("fa"), sql)) {
            while(ds.hasNext()){
                Row row = ds.next();
                cnt = row.getInteger("count");
            }
        }
        return cnt;
    }

    /**
     * 统计申请业务状态的退库申请单据条数。申请人=用户 and 业务状态
     * @param applyerId
     * @param bizStatus
     * @return
     */
    public static int countFaAssetDrawbackByApplyerIdAndBizStatus(Long applyerId, FaAssetDrawback.BizStatusEnum bizStatus){
        int cnt = 0;
        // Same table as the previous counter, but filtered on fbizstatus. This counter is public,
        // so it can be called without the total.
        String sql = "select count(A.fid) count from t_fa_assetdrawback A where A.fapplierid = "+applyerId+" and A.fbizstatus ='"+bizStatus.getValue()+"'";
        try (DataSet ds = DB.queryDataSet(FaMyAssetUtils.class.getName() +
                ".countFaAssetDrawbackByApplyerIdAndBizStatus", DBRoute.of("fa"), sql)) {
            while(ds.hasNext()){
                Row row = ds.next();
                cnt = row.getInteger("count");
            }
        }
        return cnt;
    }

    /**
     * 统计申请业务状态的资产领用单据条数。申请人=用户 and 业务状态
     * @param applyerId
     * @param billStatus
     * @return
     */
    private static int countFaAssetRequisitionByApplyerIdAndBillStatus(Long applyerId, BillStatus billStatus){
        int cnt = 0;
        // Requisitions match the user in frequisitionuser, not an applier column.
        String sql = "select count(A.fid) count from t_fa_asset_requisition A where A.frequisitionuser = "+applyerId+" and A.fbillstatus ='"+billStatus.toString()+"'";
        try (DataSet ds = DB.queryDataSet(FaMyAssetUtils.class.getName() +
                ".countFaAssetRequisitionByApplyerIdAndBillStatus", DBRoute.of("fa"), sql)) {
            while(ds.hasNext()){
                Row row = ds.next();
                cnt = row.getInteger("count");
            }
        }
        return cnt;
    }

    /**
     * 统计申请业务状态的资产维修申请单据条数。申请人=用户 and 业务状态
     * @param applyerId
     * @param billStatus
     * @return
     */
    private static int countFaAssetRepairApplyByApplyerIdAndBillStatus(Long applyerId, BillStatus billStatus){
        int cnt = 0;
        // Repair applications match the user in fapplierid and the string form of the BillStatus
        // in fbillstatus.
        String sql = "select count(A.fid) count from t_fa_apply_repair A where A.fapplierid = "+applyerId+" and A.fbillstatus ='"+billStatus.toString()+"'";
        try (DataSet ds = DB.queryDataSet(FaMyAssetUtils.class.getName() +
                ".countFaAssetRequisitionByApplyerIdAndBillStatus", DBRoute.of("fa"), sql)) {
            while(ds.hasNext()){
                Row row = ds.next();
                cnt = row.getInteger("count");
            }
        }
        return cnt;
    }

}
