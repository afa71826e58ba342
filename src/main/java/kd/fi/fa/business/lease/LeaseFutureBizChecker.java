/*
 * Finds fa_lease_change_bill records against given lease contracts that take effect on or after a
 * date, can leave out one bill, and can be limited to chosen change items. The multi-contract form
 * returns each matching contract's bill numbers, and the single-contract forms reduce that result
 * to whether any bill exists.
 */
package kd.fi.fa.business.lease;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

public class LeaseFutureBizChecker {

    /**
     * Checks every change item.
     */
    public static boolean existFutureLeaseChangeBill(Object billPk, Object leaseContractId, Date date) {
        return existFutureLeaseChangeBill(billPk, leaseContractId, date, null);
    }

    // includeItemNumbers 为空时包括所有变动项，反之只检查指定变动项
    public static boolean existFutureLeaseChangeBill(Object billPk, Object leaseContractId, Date date, Set<String> includeItemNumbers) {
        return !LeaseFutureBizChecker.existFutureLeaseChangeBill(billPk, Collections.singleton(leaseContractId), date, includeItemNumbers).isEmpty();
    }

    /**
     * Contracts with no matching bill are absent from the map, so an empty map means none was
     * found.
     */
    public static Map<Long, String> existFutureLeaseChangeBill(Object billPk, Set<Object> leaseContractIds, Date date, Set<String> includeItemNumbers) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("leasecontract", "in", leaseContractIds));
        // billPk leaves out that bill; a null date adds no date limit.
        if (billPk != null) {
            filters.add(new QFilter("id", "!=", billPk));
        }
        if (date != null) {
            filters.add(new QFilter("effectivedate", ">=", date));
        }

        if (includeItemNumbers != null && !includeItemNumbers.isEmpty()) {
            QFilter[] changeItemFilters = new QFilter[]{new QFilter("topic", "=", "fa_lease_contract"),
                    new QFilter("number", "in", includeItemNumbers)};
            Map<Object, DynamicObject> leaseChangeItemMap = BusinessDataServiceHelper.loadFromCache("fa_change_item",
                    "id", changeItemFilters);
            // If the change-item lookup returns null the item filter is dropped, and every item is
            // checked.
            if (leaseChangeItemMap != null) {
                filters.add(new QFilter("changeitems.fbasedataid", "in", leaseChangeItemMap.keySet()));
            }
        }
        DynamicObjectCollection query = QueryServiceHelper.query("fa_lease_change_bill",
                Fa.comma("billno", "leasecontract"), filters.toArray(new QFilter[0]));

        Map<Long, String> result = new HashMap<>(query.size());
        // Several bills for one contract are joined with a space and an ideographic comma, e.g.
        // bills B1 and B2 give "B1 、B2".
        for (DynamicObject leaseChangeDy : query) {
            Long leaseContractId = leaseChangeDy.getLong("leasecontract");
            if (result.containsKey(leaseContractId)) {
                String number = result.get(leaseContractId);
                number += " \u3001" + leaseChangeDy.getString("billno");
                result.put(leaseContractId, number);
            } else {
                result.put(leaseContractId, leaseChangeDy.getString("billno"));
            }
        }
        return result;
    }
}
