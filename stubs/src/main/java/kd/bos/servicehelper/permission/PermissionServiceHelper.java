// Stand-in for the platform API, written from this project's callers: the stand-in has no permission setup, so every
// user holds every permission in all organizations of the store (bos_org).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(true, allOrgs());
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        return new HasPermOrgResult(true, allOrgs());
    }

    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        return allOrgs();
    }

    private static List<Long> allOrgs() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
