package kd.fi.fa.business.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Share records of bills (fa_share_record: which user a bill of an entity is shared with).
 */
public class FaShareOpUtils {

    /**
     * Deletes the share records of the given bills of entityName.
     */
    public static void deleteFaShare(List<DynamicObject> bills, String entityName) {
        if (bills.isEmpty()) {
            return;
        }
        Object[] billIds = bills.stream().map(DynamicObject::getPkValue).toArray();
        DeleteServiceHelper.delete("fa_share_record", new QFilter[]{
                new QFilter("entityname", "=", entityName),
                new QFilter("billid", "in", billIds)});
    }
}
