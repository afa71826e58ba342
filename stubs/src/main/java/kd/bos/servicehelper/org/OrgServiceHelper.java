// Stand-in for the platform API, written from this project's callers: an organization's place in the organization
// structure (bos_org_structure: view, org, parent).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgServiceHelper {

    /** The organization when it belongs to the view with that number, else null. */
    public DynamicObject getBizOrg(Long orgId, String viewNumber) {
        boolean inView = QueryServiceHelper.exists("bos_org_structure",
                new QFilter[]{new QFilter("view.number", "=", viewNumber), new QFilter("org", "=", orgId)});
        return inView ? BusinessDataServiceHelper.loadSingle(orgId, "bos_org") : null;
    }

    /** The organization's direct superiors, one per view it sits in. */
    public static List<Long> getSuperiorOrgs(Long orgId) {
        List<Long> superiors = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "parent",
                new QFilter[]{new QFilter("org", "=", orgId)})) {
            long parent = row.getLong("parent");
            if (parent != 0L && !superiors.contains(parent)) {
                superiors.add(parent);
            }
        }
        return superiors;
    }
}
