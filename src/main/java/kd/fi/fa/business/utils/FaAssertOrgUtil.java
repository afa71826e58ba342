/*
 * Looks up the storekeeper for an organization: it loads enabled fa_storekeeper records for that
 * org and returns the storekeeper reference of the first record, or null when none match.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FaAssertOrgUtil {

    public static DynamicObject getStoreKeeper(Long orgId) {

        QFilter qorg = new QFilter("org", "=", orgId);
        QFilter qenable = new QFilter("enable", "=", '1');
        DynamicObject[] storeKeepers = BusinessDataServiceHelper
                .load("fa_storekeeper", "storekeeper", new QFilter[]{qorg, qenable});
        if (storeKeepers != null && storeKeepers.length > 0) {
            DynamicObject storekeeper = storeKeepers[0].getDynamicObject("storekeeper");
            return storekeeper;
        }
        return null;
    }


}
