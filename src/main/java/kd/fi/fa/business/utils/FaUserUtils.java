/*
 * Resolves the organisations that belong to a user. The admin organisation is the department on
 * the first entry of the user that is not a part-time job. From that department the code finds
 * either the company, by walking the org-structure long number, or the asset business org, by
 * climbing superior orgs until one has a business org of view type "09". Users are loaded from the
 * "bos_user" entity, either through the DAO factories or through the business-data cache.
 */
package kd.fi.fa.business.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.fa.business.dao.IFaBillDao;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;

public class FaUserUtils {

    /**
     * 根据用户获取其管理组织
     *
     * @param user
     * @return
     */
    public static DynamicObject getAdminOrgByUser(DynamicObject user) {

        DynamicObject org = null;
        if (user == null) {
            return null;
        }
        // Entries are checked in order, and the first one whose ispartjob is false supplies "dpt".
        // If the user has no entries, or only part-time ones, the result is null.
        DynamicObjectCollection orgEntrys = user.getDynamicObjectCollection("entryentity");
        for (DynamicObject orgEntry : orgEntrys) {
            if (orgEntry.getBoolean("ispartjob")) {
                continue;
            }
            org = orgEntry.getDynamicObject("dpt");
            break;
        }
        return org;
    }

    /**
     * 根据用户id获取用户对象
     *
     * @param userId
     * @return
     */
    public static DynamicObject getUserById(String userId) {
        DynamicObject user = FaBaseDaoFactory.getInstance("bos_user").queryOne(userId);
        return user;
    }

    /**
     * 根据用户对象获取对应的公司
     *
     * @param user
     * @return
     */
    public static DynamicObject getCompanyByUser(DynamicObject user) {

        return getCompany(user);
    }

    /**
     * Returns null when the user has no admin organisation or when that organisation has no
     * "bos_org_structure" record.
     */
    private static DynamicObject getCompany(DynamicObject user) {

        IFaBillDao bdOrgDao = FaBillDaoFactory.getInstance("bos_org");
        DynamicObject adminOrg = getAdminOrgByUser(user);
        if (adminOrg == null) {
            return null;
        }
        DynamicObject adminOrgDyn = FaBillDaoFactory.getInstance("bos_org_structure").queryOne(
                new QFilter("org", "=", adminOrg.getPkValue()));
        if (adminOrgDyn == null) {
            return null;
        }
        //逐级查找上级部门是否为公司
        String longNumber = adminOrgDyn.getString("longnumber");
        // The long number holds "!"-separated org numbers. The loop reads them from the last
        // segment back to the first. For "A!B!C" it checks C, then B, then A, and returns the
        // first org whose orgpattern_id is 1. If none matches, it returns the org for A, the last
        // one queried.
        String[] numbers = longNumber.split("!");
        if (numbers.length == 0) {
            return null;
        }
        DynamicObject org = null;

        for (int i = numbers.length - 1; i >= 0; i--) {
            org = bdOrgDao.queryOne(new QFilter("number", "=", numbers[i]));

            if (org.getInt("orgpattern_id") == 1) {
                return org;
            }
        }
        return org;
    }

    /**
     * 根据当前用户获取其资产组织
     *
     * @param user
     * @return
     */
    public static DynamicObject getAssetOrgByUser(DynamicObject user) {
        DynamicObject adminOrg = getAdminOrgByUser(user);
        if (adminOrg == null) {
            return null;
        }

        // The admin org's primary key is cast to Long, so it must hold a Long value.
        DynamicObject bizOrg = getBizOrg((Long) adminOrg.getPkValue(), "09");
        return bizOrg;
    }

    /**
     * 根据用户的pk值获取其对应的资产组织
     *
     * @param pkId
     * @return
     */
    public static DynamicObject getAssetOrgByUserPkId(Object pkId) {
        DynamicObject user = FaBillDaoFactory.getInstance("bos_user").queryOne(pkId);
        return getAssetOrgByUser(user);
    }

    /**
     * Recursive search. It asks OrgServiceHelper for the business org of the given view type, and
     * if there is none it repeats the search with the first id from getSuperiorOrgs. It returns
     * null when no superior exists or when that id is null or 0.
     */
    static DynamicObject getBizOrg(Long childOrgId, String orgViewType) {
        OrgServiceHelper orgServiceHelper = new OrgServiceHelper();

        DynamicObject bizOrg = orgServiceHelper.getBizOrg(childOrgId, orgViewType);
        if (bizOrg != null) {
            return bizOrg;
        } else {
            List<Long> ids = OrgServiceHelper.getSuperiorOrgs(childOrgId);
            if (ids == null || ids.size() == 0) {
                return null;
            } else {
                Long parentOrgId = ids.get(0);
                if (parentOrgId == null || parentOrgId == 0L) {
                    return null;
                } else {
                    return getBizOrg(parentOrgId, orgViewType);
                }
            }
        }
    }

    /**
     * @param useIds
     * @return Map key = 使用人id  value = 管理组织同类型
     */
    public static Map<Object, DynamicObject> getAdminOrgByUseIds(Collection<Object> useIds) {
        if (useIds == null || useIds.isEmpty()) return Collections.emptyMap();
        Map<Object, DynamicObject> useId2AdminOrg = new HashMap<>(useIds.size());
        // Users come from the cache keyed by primary key. Requested ids that load no user get no
        // entry in the result map.
        Map<Object, DynamicObject> useId2Dy = BusinessDataServiceHelper.loadFromCache(useIds.toArray(),
                "bos_user");
        for (DynamicObject value : useId2Dy.values()) {
            // The result is keyed by user primary key. Its value is null when that user has no
            // qualifying admin org.
            if (useId2AdminOrg.containsKey(value.getPkValue())) continue;
            useId2AdminOrg.put(value.getPkValue(), getAdminOrgByUser(value));
        }
        return useId2AdminOrg;
    }

    /**
     * 根据使用人获取管理组织id
     *
     * @param usePk
     * @return
     */
    public static Object getAdminOrgByUse(Object usePk) {
        // This method returns 0L, not null, both for a null user key and when no admin org is
        // found. Callers compare against 0L.
        if (usePk == null) {
            return 0L;
        }
        DynamicObject adminOrg = FaUserUtils.getAdminOrgByUser(
                BusinessDataServiceHelper.loadSingleFromCache(usePk,
                        "bos_user"));
        if (adminOrg != null) {
            return adminOrg.getPkValue();
        }
        return 0L;
    }
}
