/*
 * Saves all given objects in one call, then in array order runs the audit command that
 * FaOpCmdFactory returns for each object's entity name and primary key.
 */
package kd.fi.fa.business.dispatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.operate.FaOpCmdFactory;

public class FaConfirmOp {

    public void execute(DynamicObject[] objs) {
        SaveServiceHelper.save(objs);
        for (DynamicObject obj : objs) {
            FaOpCmdFactory.getInstance(obj.getDataEntityType().getName(),obj.getPkValue()).doAudit();
        }
    }
}
