/*
 * Removes asset change bills (fa_change_dept) by un-auditing each bill and then deleting it, with
 * the bills selected by source id or by bill id. Each public method returns a single
 * OperationResult that collects the ids of successful bills and any errors; a failed operation is
 * recorded there and does not throw. The query-based paths process the bills newest audit first
 * inside one transaction and report an error when nothing matches. The IgnoreRight variants set
 * ishasright on both operations. deleteByIdsIgnoreRight skips the query and walks the given ids
 * directly, and it sets IGNORE_API instead of leaseChangeDeleteAssetChange.
 */
package kd.fi.fa.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.service.api.DeleteAssetChangeBillService;
import kd.fi.fa.common.util.Fa;

public class DeleteAssetChangeBillServiceImpl implements DeleteAssetChangeBillService {
    @Override
    public OperationResult deleteBySourceIds(Set<Long> sourceIds) {
        OperationResult result = new OperationResult();
        // An empty set or no matching bill leads to queryDataIsEmpty, with success set to false.
        QFilter idFilter = new QFilter("sourceid", "in", sourceIds);
        DynamicObjectCollection changeBillCollection = queryDataOrderByAudit(idFilter);
        if (changeBillCollection == null || changeBillCollection.isEmpty()) {
            queryDataIsEmpty(result);
        } else {
            unAuditAndDelete(changeBillCollection, result, false);
        }
        return result;
    }

    @Override
    public OperationResult deleteBySourceIdsIgnoreRight(Set<Long> sourceIds) {
        OperationResult result = new OperationResult();
        QFilter idFilter = new QFilter("sourceid", "in", sourceIds);
        DynamicObjectCollection changeBillCollection = queryDataOrderByAudit(idFilter);
        if (changeBillCollection == null || changeBillCollection.isEmpty()) {
            queryDataIsEmpty(result);
        } else {
            unAuditAndDelete(changeBillCollection, result, true);
        }
        return result;
    }

    @Override
    public OperationResult deleteByIds(Set<Long> Ids) {
        OperationResult result = new OperationResult();

        QFilter idFilter = new QFilter("id", "in", Ids);
        DynamicObjectCollection changeBillCollection = queryDataOrderByAudit(idFilter);

        if (changeBillCollection == null || changeBillCollection.isEmpty()) {
            queryDataIsEmpty(result);
        } else {
            unAuditAndDelete(changeBillCollection, result, false);
        }
        return result;
    }

    @Override
    public OperationResult deleteByIdsIgnoreRight(Set<Long> ids) {
        OperationResult result = new OperationResult();
        // There is no lookup or empty check here: each given id is sent straight to un-audit, and
        // an empty set returns the untouched result.
        try (TXHandle txHandle = TX.required()) {
            OperateOption unAuditOp = OperateOption.create();
            unAuditOp.setVariableValue("IGNORE_API", "1");

            try {
                for (Long id : ids) {
                    // 反审核并删除
                    unAuditAndDeleteById(id, result, true,unAuditOp);
                }
            } catch (Exception e) {
                txHandle.markRollback();
                // The wrapped exception is caught again by the outer catch and wrapped a second
                // time after the rollback is marked.
                throw new KDException(e, BosErrorCode.systemError);
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
        return result;
    }

    /**
     * Marks the result as failed and adds one Error-level message saying that no asset change bill
     * was generated.
     */
    private void queryDataIsEmpty(OperationResult result) {
        result.setSuccess(Boolean.FALSE);
        OperateErrorInfo operateError = new OperateErrorInfo();
        operateError.setMessage(ResManager.loadKDString("未生成资产变更单", "DeleteAssetChangeBillServiceImpl_0", "fi-fa-business", new Object[0]));
        operateError.setLevel(ErrorLevel.Error);
        result.getAllErrorInfo().add(operateError);
    }

    private DynamicObjectCollection queryDataOrderByAudit(QFilter idFilter) {
        QFilter[] qFilters = new QFilter[]{idFilter};
        // Produces "auditdate DESC", so the most recently audited bill is un-audited and deleted
        // first.
        String orderBys = String.join(" ", "auditdate", "DESC");
        DynamicObjectCollection changeBillCollection =
                QueryServiceHelper.query("fa_change_dept", Fa.comma(new String[]{"id", "sourceid", "auditdate", "billno"}), qFilters, orderBys);
        return changeBillCollection;
    }

    private void unAuditAndDelete(DynamicObjectCollection changeBillCollection, OperationResult result, boolean ignoreRight) {
        try (TXHandle txHandle = TX.required()) {
            OperateOption unAuditOp = OperateOption.create();
            // One options object is reused for every bill in the loop, and unAuditAndDeleteById
            // adds further variables to it on each call.
            unAuditOp.setVariableValue("leaseChangeDeleteAssetChange", "1");
            try {
                for (DynamicObject changeBill : changeBillCollection) {
                    Long id = changeBill.getLong("id");
                    // 反审核并删除
                    unAuditAndDeleteById(id, result, ignoreRight,unAuditOp);
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw new KDException(e, BosErrorCode.systemError);
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    private void unAuditAndDeleteById(Long id, OperationResult result, boolean ignoreRight,OperateOption unAuditOp) {
        unAuditOp.setVariableValue("allowDeleteAssetChange", "1");
        if(ignoreRight){
            unAuditOp.setVariableValue("ishasright", String.valueOf(true));
        }
        // 反审核
        Boolean opResult = operationAssetChangeBill(id, "unaudit", unAuditOp, result);
        // Deletion is attempted only after the un-audit succeeds, and it uses fresh options that
        // carry none of the un-audit variables.
        if (opResult) {
            OperateOption deleteOp = OperateOption.create();
            if(ignoreRight){
                deleteOp.setVariableValue("ishasright", String.valueOf(true));
            }
            // 删除
            operationAssetChangeBill(id, "delete", deleteOp, result);
        }
    }

    /**
     * Runs one operation on one bill, merges its successful ids into the shared result without
     * duplicates, and returns whether it succeeded. On failure, every error and validation entry
     * is copied as an Error-level item.
     */
    public Boolean operationAssetChangeBill(Long id, String operation, OperateOption op, OperationResult result) {
        OperationResult operationResult = OperationServiceHelper.executeOperate(operation, "fa_change_dept", new Object[]{id}, op);
        // The same id can come back from both the un-audit and the delete, so the merged list is
        // deduplicated.
        List<Object> successPkIds = result.getSuccessPkIds();
        successPkIds.addAll(operationResult.getSuccessPkIds());
        result.setSuccessPkIds(successPkIds.stream().distinct().collect(Collectors.toList()));

        if (operationResult.isSuccess()) { // 操作是否成功
            return true;
        } else {
            List<IOperateInfo> allError = operationResult.getAllErrorOrValidateInfo();
            // Error and validation entries are copied into a new list, then the whole list is
            // appended to the shared result.
            List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo info : allError) {
                    OperateErrorInfo operateError = new OperateErrorInfo();
                    operateError.setPkValue(info.getPkValue());
                    operateError.setMessage(info.getMessage());
                    operateError.setTitle(info.getTitle());
                    operateError.setLevel(ErrorLevel.Error);
                    allErrorInfo.add(operateError);
                }

            }
            result.setSuccess(Boolean.FALSE);
            result.getAllErrorInfo().addAll(allErrorInfo);
            // If the un-audit of bill 42 succeeded but the delete fails, 42 is taken back out of
            // the success ids.
            if (result.getSuccessPkIds().contains(id)) {
                result.getSuccessPkIds().remove(id);
            }
            return false;
        }
    }
}
