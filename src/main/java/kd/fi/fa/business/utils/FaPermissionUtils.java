/*
 * Works out which organizations the current user may use for an entity and a permission item,
 * keeps only the business-unit rows of a default org view, and returns them as id lists or
 * dropdown items. Permission data comes from PermissionServiceHelper; the V2 methods take the app
 * id from the form opened under the given page id in the current session, while the deprecated
 * ones pass "fa". The permitted ids flow into getLeafOrgs, which queries bos_org_structure.
 * Book-based variants first intersect the ids with orgs that own rows in fa_assetbook, found by
 * getAllBookOrgs. Combo builders query names for the final ids, and getDefaultAcctOrg picks one id
 * from a list.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.common.util.ContextUtil;

public class FaPermissionUtils {

    private static final Log logger = LogFactory.getLog(FaPermissionUtils.class);

    // 审核权限点
    public static final String AUDITID = "47162f66000000ac";
    // 新增权限点
    public static final String NEWID = "47156aff000000ac";
    // 查看权限点
    public static final String VIEWID = "47150e89000000ac";

    /**
     * Returns the raw permitted org ids for the user, with no view or business-unit filtering. The
     * page id must name a form shown in the current session, because the app id is read from its
     * show parameter.
     */
    public static List<Long> getPermissionOrgIdsV2(String pageId, String entityNum, String funcID) {
        String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId, entityNum, funcID);
        List<Long> allPermissionOrgs = null;
        // With all-org permission, the full id list comes from a second service call rather than
        // from getHasPermOrgs.
        if (allPermOrgs.hasAllOrgPerm()) {
            allPermissionOrgs = PermissionServiceHelper.getAllPermissionOrgs(ContextUtil.getUserId(), appId, entityNum, funcID);
        } else {
            allPermissionOrgs = allPermOrgs.getHasPermOrgs();
        }
        return allPermissionOrgs;
    }

    @Deprecated
    public static List<Long> getPermissionOrgIds(String entityNum, String funcID) {
        // Same lookup as getPermissionOrgIdsV2, but with the app id fixed to "fa" and no check for
        // all-org permission.
        return PermissionServiceHelper.getAllPermissionOrgs(ContextUtil.getUserId(), "fa", entityNum, funcID);
    }

    @Deprecated
    public static List<Long> getPermissionLeafOrgIds(String entityNum, String funcID, String orgViewType) {
        // The view type is passed both to the permission lookup and to the later structure query,
        // so both work on the same org view.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId().longValue(), orgViewType, "fa", entityNum, funcID);
        if (allPermOrgs.hasAllOrgPerm()) {
            // An empty list with hasAllPerm true means getLeafOrgs adds no id filter, so every
            // business unit in the default view is returned.
            return getLeafOrgs(true, Collections.emptyList(), orgViewType);
        }
        return getLeafOrgs(false, allPermOrgs.getHasPermOrgs(), orgViewType);
    }

    /**
     * Same flow as getPermissionLeafOrgIds, except that the app id comes from the page's form
     * instead of "fa".
     */
    public static List<Long> getPermissionLeafOrgIdsV2(String pageId, String entityNum, String funcID, String orgViewType) {
        String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId().longValue(), orgViewType, appId, entityNum, funcID);
        if (allPermOrgs.hasAllOrgPerm()) {
            return getLeafOrgs(true, Collections.emptyList(), orgViewType);
        }
        return getLeafOrgs(false, allPermOrgs.getHasPermOrgs(), orgViewType);
    }

    @Deprecated
    public static List<Long> getLeafOrgs(List<Long> orgIds, String orgViewType) {
        // Unlike the boolean overload, this version always adds the id "in" filter, so it has no
        // way to return every org.
        QFilter treeTypeFilter = new QFilter("view.treetype", "=", orgViewType);
        QFilter defaultViewFilter = new QFilter("view.isdefault", "=", true);
        QFilter idFilter = new QFilter("org", "in", orgIds);
        QFilter leafFilter = new QFilter("isbizunit", "=", true);
        QFilter[] filters = new QFilter[]{treeTypeFilter, defaultViewFilter, idFilter, leafFilter};
        logger.info("开始查询叶子组织");
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org.id", filters);
        logger.info("结束查询叶子组织");
        List<Long> leafOrgs = new ArrayList<>();
        for (DynamicObject s : orgs) {
            leafOrgs.add(s.getLong("org.id"));
        }
        leafOrgs.sort((v1, v2) -> v1.compareTo(v2));
        logger.info(String.format("跟踪返回的叶子组织大小为: %s", leafOrgs.size()));
        return leafOrgs;
    }

    /**
     * Queries bos_org_structure for org ids in the default view of the given tree type that have
     * isbizunit set. When hasAllPerm is true, orgIds is ignored, so callers may pass an empty
     * list.
     */
    public static List<Long> getLeafOrgs(boolean hasAllPerm, List<Long> orgIds, String orgViewType) {
        List<QFilter> filterList = new ArrayList<>(4);
        QFilter treeTypeFilter = new QFilter("view.treetype", "=", orgViewType);
        QFilter defaultViewFilter = new QFilter("view.isdefault", "=", true);
        QFilter leafFilter = new QFilter("isbizunit", "=", true);
        filterList.add(treeTypeFilter);
        filterList.add(defaultViewFilter);
        filterList.add(leafFilter);
        // Adding the id filter only without full permission keeps the query from carrying a huge
        // "in" list for users who may see every org.
        if (!hasAllPerm) {
            QFilter idFilter = new QFilter("org", "in", orgIds);
            filterList.add(idFilter);
        }
        logger.info("开始查询叶子组织");
        // An org id can appear more than once if several structure rows match; nothing here
        // removes duplicates.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org.id", filterList.toArray(new QFilter[0]));
        logger.info("结束查询叶子组织");
        List<Long> leafOrgs = new ArrayList<>();
        for (DynamicObject s : orgs) {
            leafOrgs.add(s.getLong("org.id"));
        }
        // Sorts ascending by id so that callers get a stable order, for example [12, 3, 7] becomes
        // [3, 7, 12].
        leafOrgs.sort((v1, v2) -> v1.compareTo(v2));
        logger.info(String.format("跟踪返回的叶子组织大小为: %s", leafOrgs.size()));
        return leafOrgs;
    }

    /**
     * Tests a single org for a row in the default view whose isleaf flag is set. This is a
     * different flag from the isbizunit test that getLeafOrgs uses, so the two checks can disagree
     * for the same org.
     */
    public static boolean checkOrgIsLeaf(Long orgId, String orgViewType) {
        QFilter treeTypeFilter = new QFilter("view.treetype", "=", orgViewType);
        QFilter defaultViewFilter = new QFilter("view.isdefault", "=", true);
        QFilter idFilter = new QFilter("org", "=", orgId);
        QFilter leafFilter = new QFilter("isleaf", "=", true);
        QFilter[] filters = new QFilter[]{treeTypeFilter, defaultViewFilter, idFilter, leafFilter};
        return QueryServiceHelper.exists("bos_org_structure", filters);
    }

    @Deprecated
    public static List<Long> getNewPermissionLeafAssetOrg(String entityNum) {
        // Uses the new-permission item with view type "09" and the fixed "fa" app id.
        return getPermissionLeafOrgIds(entityNum, NEWID, "09");
    }

    public static List<Long> getNewPermissionLeafAssetOrgV2(String pageId, String entityNum) {
        // Same as above, but the app id comes from the form under pageId.
        return getPermissionLeafOrgIdsV2(pageId, entityNum, NEWID, "09");
    }

    @Deprecated
    private static List<Long> getLeafAssetOrgs(List<Long> orgIds) {
        return getLeafOrgs(orgIds, "10");
    }

    @Deprecated
    private static List<Long> getLeafAssetAssetUnits(List<Long> orgIds) {
        return getLeafOrgs(orgIds, "09");
    }

    /**
     * Builds dropdown items from view "09" business units among the given ids. No duplicates are
     * removed and no sorting is applied, so items follow the query's row order.
     */
    public static List<ComboItem> getLeafAssetUnitCombos(List<Long> allPermissionOrgs) {
        QFilter treeTypeFilter = new QFilter("view.treetype", "=", "09");
        QFilter defaultViewFilter = new QFilter("view.isdefault", "=", true);
        QFilter idFilter = new QFilter("org", "in", allPermissionOrgs);
        QFilter leafFilter = new QFilter("isbizunit", "=", true);
        QFilter[] filters = new QFilter[]{treeTypeFilter, defaultViewFilter, idFilter, leafFilter};
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org.id,org.name", filters);
        List<ComboItem> leafOrgs = new ArrayList<>();
        for (DynamicObject s : orgs) {
            ComboItem c = new ComboItem();
            // The combo value is the org id as a decimal string, and the caption is the org name.
            c.setValue(Long.valueOf(s.getLong("org.id")).toString());
            c.setCaption(new LocaleString(s.getString("org.name")));
            leafOrgs.add(c);
        }
        return leafOrgs;
    }

    /**
     * Same query as getLeafAssetUnitCombos but on view "10", and repeated ids are removed before
     * the items are built.
     */
    public static List<ComboItem> getLeafOrgCombos(List<Long> allPermissionOrgs) {
        QFilter treeTypeFilter = new QFilter("view.treetype", "=", "10");
        QFilter defaultViewFilter = new QFilter("view.isdefault", "=", true);
        QFilter idFilter = new QFilter("org", "in", allPermissionOrgs);
        QFilter leafFilter = new QFilter("isbizunit", "=", true);
        QFilter[] filters = new QFilter[]{treeTypeFilter, defaultViewFilter, idFilter, leafFilter};
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org.id,org.name", filters);
        // 利用LinkedHashMap是为了保证插入后(即去重后)的List集合中的组织是有序的
        Map<String, String> orgIdAndNameMap = new LinkedHashMap<>();
        // Example: rows (7,A), (3,B), (7,A) give the map {7=A, 3=B}, so two items come out in the
        // order 7, 3. A later row with a repeated id overwrites the name but keeps the first
        // position.
        for (DynamicObject s : orgs) {
            orgIdAndNameMap.put(Long.valueOf(s.getLong("org.id")).toString(), s.getString("org.name"));
        }
        Set<Map.Entry<String, String>> entrySet = orgIdAndNameMap.entrySet();
        List<ComboItem> leafOrgs = new ArrayList<>(entrySet.size());
        for (Map.Entry<String, String> m : entrySet) {
            ComboItem c = new ComboItem();
            c.setValue(m.getKey());
            c.setCaption(new LocaleString(m.getValue()));
            leafOrgs.add(c);
        }
        return leafOrgs;
    }

    /**
     * Turns depreciation-use ids into dropdown items, with the id string as value and the name as
     * caption. The same LinkedHashMap dedupe as getLeafOrgCombos applies.
     */
    public static List<ComboItem> getDepreuses(List<Long> depreusesIds) {
        QFilter idFilter = new QFilter("id", "in", depreusesIds);
        QFilter[] filters = new QFilter[]{idFilter};
        DynamicObjectCollection depreuses = QueryServiceHelper.query("fa_depreuse", "id,name", filters);
        // 利用LinkedHashMap是为了保证插入后(即去重后)的List集合中的折旧用途是有序的
        Map<String, String> orgIdAndNameMap = new LinkedHashMap<>();
        for (DynamicObject s : depreuses) {
            orgIdAndNameMap.put(Long.valueOf(s.getLong("id")).toString(), s.getString("name"));
        }
        Set<Map.Entry<String, String>> entrySet = orgIdAndNameMap.entrySet();
        List<ComboItem> leafDepreuses = new ArrayList<>(entrySet.size());
        for (Map.Entry<String, String> m : entrySet) {
            ComboItem c = new ComboItem();
            c.setCaption(new LocaleString(m.getValue()));
            c.setValue(m.getKey());
            leafDepreuses.add(c);
        }
        return leafDepreuses;
    }

    @Deprecated
    public static List<Long> getViewPermissionLeafOrg(String entityNum) {
        // View-permission lookup on view "10" with the fixed "fa" app id. The result is filtered
        // and sorted by getLeafOrgs.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId().longValue(), "10", "fa", entityNum, VIEWID);
        if (allPermOrgs.hasAllOrgPerm()) {
            return getLeafOrgs(true, Collections.emptyList(), "10");
        }
        return getLeafOrgs(false, allPermOrgs.getHasPermOrgs(), "10");
    }

    public static List<Long> getViewPermissionLeafOrgV2(String pageId, String entityNum) {
        String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
        // Same as getViewPermissionLeafOrg, with the app id taken from the page's form.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId().longValue(), "10", appId, entityNum, VIEWID);
        if (allPermOrgs.hasAllOrgPerm()) {
            return getLeafOrgs(true, Collections.emptyList(), "10");
        }
        return getLeafOrgs(false, allPermOrgs.getHasPermOrgs(), "10");
    }

    @Deprecated
    public static List<Long> getViewPermissionLeafAssetUnit(String entityNum) {
        // View-permission counterpart for view "09" with the fixed "fa" app id.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId().longValue(), "09", "fa", entityNum, VIEWID);
        if (allPermOrgs.hasAllOrgPerm()) {
            return getLeafOrgs(true, Collections.emptyList(), "09");
        }
        return getLeafOrgs(false, allPermOrgs.getHasPermOrgs(), "09");
    }

    public static List<Long> getViewPermissionLeafAssetUnitV2(String pageId, String entityNum) {
        String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
        // Same as getViewPermissionLeafAssetUnit, with the app id taken from the page's form.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId().longValue(), "09", appId, entityNum, VIEWID);
        if (allPermOrgs.hasAllOrgPerm()) {
            return getLeafOrgs(true, Collections.emptyList(), "09");
        }
        return getLeafOrgs(false, allPermOrgs.getHasPermOrgs(), "09");
    }

    @Deprecated
    public static List<Long> getAllEnableBookAndPermissionOrgs(String entityId) {
        // Shorthand for the view permission, with enabled books and no main-book restriction.
        return getAllEnableBookAndPermissionOrgs(entityId, VIEWID);
    }

    public static List<Long> getAllEnableBookAndPermissionOrgsV2(String pageId, String entityId) {
        return getAllEnableBookAndPermissionOrgsV2(pageId, entityId, VIEWID);
    }

    @Deprecated
    public static List<Long> getAllBookAndPermissionOrgs(String entityId) {
        // Unlike the plain permission methods, the result is limited to orgs that own an asset
        // book whose start period is not 0, whatever the book's status.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId().longValue(), "10", "fa", entityId, VIEWID);
        List<Long> bookOrgIds = getAllBookOrgs();
        if (allPermOrgs.hasAllOrgPerm()) {
            // Full permission still passes false, so the book org list becomes the id filter
            // instead of being ignored.
            return getLeafOrgs(false, bookOrgIds, "10");
        }
        List<Long> permOrgs = allPermOrgs.getHasPermOrgs();
        // Narrows the permitted ids in place to those that own a book. Example: permitted [1,2,3]
        // and books [2,3,4] leave [2,3], which are then filtered by view "10" in getLeafOrgs.
        permOrgs.retainAll(bookOrgIds);
        return getLeafOrgs(false, permOrgs, "10");
    }

    public static List<Long> getAllBookAndPermissionOrgsV2(String pageId, String entityId) {
        String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
        // Same as getAllBookAndPermissionOrgs, with the app id taken from the page's form.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId().longValue(), "10", appId, entityId, VIEWID);
        List<Long> bookOrgIds = getAllBookOrgs();
        if (allPermOrgs.hasAllOrgPerm()) {
            return getLeafOrgs(false, bookOrgIds, "10");
        }
        List<Long> permOrgs = allPermOrgs.getHasPermOrgs();
        permOrgs.retainAll(bookOrgIds);
        return getLeafOrgs(false, permOrgs, "10");
    }

    @Deprecated
    public static List<Long> getAllPermissionAsseUnits(String entityId) {
        // Delegates with the view permission item, despite the missing letter in this method's
        // name.
        return getAllPermissionAssetUnits(entityId, VIEWID);
    }

    public static List<Long> getAllPermissionAsseUnitsV2(String pageId, String entityId) {
        return getAllPermissionAssetUnitsV2(pageId, entityId, VIEWID);
    }

    @Deprecated
    public static List<Long> getAllEnableBookAndPermissionOrgs(String entityId, String permId) {
        // enable=true keeps only books with status "C"; isMain=false means main and non-main books
        // both count.
        return getAllBookAndPermissionOrgs(entityId, permId, true, false);
    }

    public static List<Long> getAllEnableBookAndPermissionOrgsV2(String pageId, String entityId, String permId) {
        return getAllBookAndPermissionOrgsV2(pageId, entityId, permId, true, false);
    }

    @Deprecated
    public static List<Long> getAllBookAndPermissionOrgs(String entityId, String permId, boolean enable, boolean isMain) {
        // General form of the book-and-permission lookup: the permission item and the book filters
        // are chosen by the caller, and the view is always "10".
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId().longValue(), "10", "fa", entityId, permId);
        List<Long> bookOrgIds = getAllBookOrgs(enable, isMain);
        if (allPermOrgs.hasAllOrgPerm()) {
            return getLeafOrgs(false, bookOrgIds, "10");
        }
        List<Long> permOrgs = allPermOrgs.getHasPermOrgs();
        // An empty permitted list, or one that shares no ids with the book orgs, ends in an empty
        // "in" filter for getLeafOrgs.
        permOrgs.retainAll(bookOrgIds);
        return getLeafOrgs(false, permOrgs, "10");
    }

    public static List<Long> getAllBookAndPermissionOrgsV2(String pageId, String entityId, String permId, boolean enable, boolean isMain) {
        String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
        // App id taken from the page's form; the rest matches the deprecated overload.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId().longValue(), "10", appId, entityId, permId);
        List<Long> bookOrgIds = getAllBookOrgs(enable, isMain);
        if (allPermOrgs.hasAllOrgPerm()) {
            return getLeafOrgs(false, bookOrgIds, "10");
        }
        List<Long> permOrgs = allPermOrgs.getHasPermOrgs();
        permOrgs.retainAll(bookOrgIds);
        return getLeafOrgs(false, permOrgs, "10");
    }

    @Deprecated
    public static List<Long> getAllPermissionAssetUnits(String entityId, String permId) {
        // Permission lookup and leaf filtering on view "09" for a caller-chosen permission item,
        // with no asset-book condition.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId().longValue(), "09", "fa", entityId, permId);
        if (allPermOrgs.hasAllOrgPerm()) {
            return getLeafOrgs(true, Collections.emptyList(), "09");
        }
        return getLeafOrgs(false, allPermOrgs.getHasPermOrgs(), "09");
    }

    public static List<Long> getAllPermissionAssetUnitsV2(String pageId, String entityId, String permId) {
        String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
        // Same as getAllPermissionAssetUnits, with the app id taken from the page's form.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId().longValue(), "09", appId, entityId, permId);
        if (allPermOrgs.hasAllOrgPerm()) {
            return getLeafOrgs(true, Collections.emptyList(), "09");
        }
        return getLeafOrgs(false, allPermOrgs.getHasPermOrgs(), "09");
    }

    public static List<Long> getAllPermissionAssetunits(String entityId, String permId) {
        // Same body as the deprecated getAllPermissionAssetUnits but not deprecated; the two names
        // differ only in the case of "units".
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId().longValue(), "09", "fa", entityId, permId);
        if (allPermOrgs.hasAllOrgPerm()) {
            return getLeafOrgs(true, Collections.emptyList(), "09");
        }
        return getLeafOrgs(false, allPermOrgs.getHasPermOrgs(), "09");
    }


    @Deprecated
    public static List<ComboItem> getAllEnableBookAndPermissionOrgsCombos(String entityId) {
        // Permitted view "10" leaf orgs are intersected with the orgs of enabled books before
        // combos are built.
        List<Long> permissionOrgIds = getViewPermissionLeafOrg(entityId);
        Set<Long> resultOrgs = new HashSet<>(permissionOrgIds);
        Set<Long> bookOrgIds = new HashSet<>(getAllBookOrgs(true, false));
        resultOrgs.retainAll(bookOrgIds);
        // Passing through a HashSet loses the ascending order from getLeafOrgs. The combo order
        // then comes from the view "10" name query in getLeafOrgCombos.
        permissionOrgIds = new ArrayList<>(resultOrgs);
        return getLeafOrgCombos(permissionOrgIds);
    }


    public static List<ComboItem> getAllEnableBookAndPermissionOrgsCombosV2(String pageId, String entityId) {
        // Example: leaf orgs [1,2,3] and enabled book orgs [2,2,5] reduce to {2}, which yields one
        // dropdown item.
        List<Long> permissionOrgIds = getViewPermissionLeafOrgV2(pageId, entityId);
        Set<Long> resultOrgs = new HashSet<>(permissionOrgIds);
        Set<Long> bookOrgIds = new HashSet<>(getAllBookOrgs(true, false));
        resultOrgs.retainAll(bookOrgIds);
        permissionOrgIds = new ArrayList<>(resultOrgs);
        return getLeafOrgCombos(permissionOrgIds);
    }

    @Deprecated
    public static List<ComboItem> getAllBookAndPermissionOrgsCombos(String entityId) {
        List<Long> permissionOrgIds = getViewPermissionLeafOrg(entityId);
        Set<Long> resultOrgs = new HashSet<>(permissionOrgIds);
        // Uses books of any status, as long as the start period is not 0.
        Set<Long> bookOrgIds = new HashSet<>(getAllBookOrgs());
        logger.debug("getAllBookAndPermissionOrgsCombos size = {} step1", permissionOrgIds.size());
        resultOrgs.retainAll(bookOrgIds);
        logger.debug("getAllBookAndPermissionOrgsCombos size = {} step2", bookOrgIds.size());
        permissionOrgIds = new ArrayList<>(resultOrgs);
        return getLeafOrgCombos(permissionOrgIds);
    }

    public static List<ComboItem> getAllBookAndPermissionOrgsCombosV2(String pageId, String entityId) {
        // Same intersection as the deprecated version, with the app id taken from the page's form.
        List<Long> permissionOrgIds = getViewPermissionLeafOrgV2(pageId, entityId);
        Set<Long> resultOrgs = new HashSet<>(permissionOrgIds);
        Set<Long> bookOrgIds = new HashSet<>(getAllBookOrgs());
        logger.info("getAllBookAndPermissionOrgsCombos size = {} step1", permissionOrgIds.size());
        resultOrgs.retainAll(bookOrgIds);
        logger.info("getAllBookAndPermissionOrgsCombos size = {} step2", bookOrgIds.size());
        permissionOrgIds = new ArrayList<>(resultOrgs);
        return getLeafOrgCombos(permissionOrgIds);
    }

    @Deprecated
    public static List<ComboItem> getAllPermissionAssetUnitCombos(String entityId) {
        // View "09" permission ids go straight to the combo builder, with no book intersection and
        // no dedupe.
        List<Long> permissionOrgIds = getViewPermissionLeafAssetUnit(entityId);
        return getLeafAssetUnitCombos(permissionOrgIds);
    }

    public static List<ComboItem> getAllPermissionAssetUnitCombosV2(String pageId, String entityId) {
        // App id taken from the page's form; otherwise the same as
        // getAllPermissionAssetUnitCombos.
        List<Long> permissionOrgIds = getViewPermissionLeafAssetUnitV2(pageId, entityId);
        return getLeafAssetUnitCombos(permissionOrgIds);
    }

    @Deprecated
    public static List<ComboItem> getAllPermissionOrgsCombos(String entityId) {
        // View "10" permission ids go to getLeafOrgCombos, which removes repeated ids.
        List<Long> permissionOrgIds = getViewPermissionLeafOrg(entityId);
        return getLeafOrgCombos(permissionOrgIds);
    }

    public static List<ComboItem> getAllPermissionOrgsCombosV2(String pageId, String entityId) {
        // App id taken from the page's form; otherwise the same as getAllPermissionOrgsCombos.
        List<Long> permissionOrgIds = getViewPermissionLeafOrgV2(pageId, entityId);
        return getLeafOrgCombos(permissionOrgIds);
    }

    /**
     * Collects the org of every asset book whose start period is not 0. enable picks status "C" or
     * anything else, and isMain adds a main-book condition. An org with several matching books
     * appears once per book, because nothing removes duplicates.
     */
    public static List<Long> getAllBookOrgs(boolean enable, boolean isMain) {
        QFilter peroidQF = new QFilter("startperiod", "!=", 0L);
        // With isMain false no main-book condition is added, so main and non-main books both
        // count.
        if (isMain) {
            peroidQF = peroidQF.and(new QFilter("ismainbook", "=", true));
        }
        if (enable) {
            peroidQF = peroidQF.and(new QFilter("status", "=", "C"));
        } else {
            // enable=false is not "ignore status": it keeps only books whose status is not "C".
            peroidQF = peroidQF.and(new QFilter("status", "!=", "C"));
        }
        DynamicObjectCollection coll = QueryServiceHelper.query("fa_assetbook", "org", peroidQF.toArray());
        List<Long> list = new ArrayList<>();
        for (DynamicObject db : coll) {
            list.add(db.getLong("org"));
        }
        return list;
    }

    /**
     * Like the two-flag overload but with no status or main-book condition; only books whose start
     * period is 0 are left out.
     */
    public static List<Long> getAllBookOrgs() {
        QFilter peroidQF = new QFilter("startperiod", "!=", 0L);
        DynamicObjectCollection coll = QueryServiceHelper.query("fa_assetbook", "org", peroidQF.toArray());
        List<Long> list = new ArrayList<>();
        for (DynamicObject db : coll) {
            list.add(db.getLong("org"));
        }
        return list;
    }

    /**
     * Picks a default org from the list. The login org wins if it is in the list; otherwise the
     * first entry is used, and an empty list gives null. Example: for [5,8], login org 8 returns
     * 8, and login org 3 returns 5. The list must not be null.
     */
    public static Long getDefaultAcctOrg(List<Long> orgPkList) {
        Long curLoginOrg = RequestContext.get().getOrgId();
        if (orgPkList.contains(curLoginOrg)) {
            return curLoginOrg;
        } else if (!orgPkList.isEmpty()) {
            return orgPkList.get(0);
        }
        return null;
    }
}
