// Stand-in for the platform API, written from this project's callers: walks the organization structure
// (bos_org_structure: view, org, parent) of one view upward.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** The superiors of the organization in the view with that number, from the top down to its parent. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> superiors = new ArrayList<>();
        long current = orgId;
        while (true) {
            DynamicObject row = QueryServiceHelper.queryOne("bos_org_structure", "parent",
                    new QFilter[]{new QFilter("view.number", "=", viewNumber), new QFilter("org", "=", current)});
            long parent = row == null ? 0L : row.getLong("parent");
            if (parent == 0L || parent == orgId || superiors.contains(parent)) {
                break;
            }
            superiors.add(parent);
            current = parent;
        }
        Collections.reverse(superiors);
        return superiors;
    }
}
