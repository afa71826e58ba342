// Stand-in for the platform API, written from this project's callers: base of the operation plug-ins that
// OperationServiceHelper runs around the standard operation.
package kd.bos.entity.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    private OperationResult operationResult;

    /** Called by the operation service before the events. */
    public void initialize(MainEntityType billEntityType, OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
