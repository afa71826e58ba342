/*
 * Deletes backup contracts together with their dependent data. deleteBackupVersion runs the
 * platform "delete" operation on the given contract ids and checks its result. It then removes the
 * rent settlements and interest details whose lease contract is one of those ids.
 */
package kd.fi.fa.business.lease.backup;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaCommonUtils;

/**
 * 租赁合同备份内部工具类
 */
public class LeaseContractBackupInnerUtils {

    final static String handleInitialFields = "id,isinitdata," +
            "version," +
            "isbak"
            ;

    /**
     * 删除备份版本，即备份合同
     * 注意：同时删除租金结算和利息明细
     */
    public static void deleteBackupVersion(List<Long> toDeleteBackupedContrId) {
        // Null or empty input deletes nothing, including no settlements or interest details.
        if (toDeleteBackupedContrId == null || toDeleteBackupedContrId.size() == 0) {
            return;
        }
        //删除备份合同
        OperateOption option = OperateOption.create();
        // Both flags are passed as the strings "true" in the operation option for the contract
        // delete operation.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("deleteAftChgBackupContract", String.valueOf(true));
        OperationResult result = OperationServiceHelper.executeOperate("delete", "fa_lease_contract", (Object[]) toDeleteBackupedContrId.toArray(new Long[0]), option);
        // The operation result is handled before the rent settlements and interest details are
        // removed.
        FaCommonUtils.handleOperationResult(result);
        //删除租金结算
        QFilter[] settleFilters = new QFilter[]{
                new QFilter("leasecontract", "in", toDeleteBackupedContrId.toArray())
        };
        LeaseUtil.deleteRentSettle(settleFilters,false);
        //删除利息明细
        QFilter[] interestFilters = new QFilter[]{
                new QFilter("leasecontract", "in", toDeleteBackupedContrId.toArray())
        };
        DeleteServiceHelper.delete("fa_interest_detail", interestFilters);
    }

}
