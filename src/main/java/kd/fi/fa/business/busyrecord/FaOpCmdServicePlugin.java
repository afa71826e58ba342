package kd.fi.fa.business.busyrecord;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.fa.business.utils.FunctionMutexHelperV2Utils;

/**
 * Runs the bill's audit or unaudit command on the cards, under the org's book locks, once the standard operation
 * has saved the bill.
 */
public class FaOpCmdServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        FunctionMutexHelperV2Utils.doFaOpWithWithOrgPcChildLock4Cmd(e.getOperationKey(), super.billEntityType.getName(),
                e.getDataEntities(), null, null);
    }
}
