/*
 * Finds the depreciation-policy entry that applies to an asset category. It follows the chain book
 * → depreciation system → that system's "assetpolicy_entry" rows, and each row is tagged with its
 * category's long number. A category matches a row whose number equals its own or is a
 * dot-separated ancestor of it. getAssetPolicyInfoByDepreSystems sorts the rows longest number
 * first, so every first-match loop here picks the most specific ancestor. Single and batch
 * variants share this matching. When no row matches, a KDBizException names the category and,
 * where known, the system.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 *资产基本策略实用类
 * projectName fa
 * packageName kd.fi.fa.business.utils
 */
public class AssetPolicyUtil {

    /**
     * Name passed as the first argument of queryDataSet.
     */
    private static final String ALGO = "kd.fi.fa.business.utils.AssetPolicyUtil";

    public static DynamicObject getByBookAndCat(Object bookPk, Object catPk) {
        Object depreSystemId = getDepreSystemPK_ByBook(bookPk);
        return getByDepreSystemAndCat(depreSystemId, catPk);
    }

    protected static Object getDepreSystemPK_ByBook(Object bookPk) {
        String selectFields = "depresystem";
        // Parsing through String.valueOf accepts a Long or a numeric String id. A non-numeric id
        // throws NumberFormatException.
        QFilter[] filters = new QFilter("id", "=", Long.parseLong(String.valueOf(bookPk))).toArray();
        String orderBys = null;
        // Stays 0L when the book has no row. If rows repeat, the last one read wins.
        Object depreSystemId = 0L;
        // try-with-resources closes the DataSet even if iteration throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "fa_assetbook", selectFields, filters, orderBys)) {
            for (Row row : ds) {
                depreSystemId = row.get("depresystem");
            }
        }
        return depreSystemId;
    }

    protected static List<Object> getDepreSystemPK_ByBooks(List<Object> bookPk) {
        String selectFields = "depresystem";
        QFilter[] filters = new QFilter("id", "in", bookPk.toArray()).toArray();
        // Holds one depreciation-system id per loaded book. Books that share a system add the same
        // id more than once.
        List<Object> depreSystemList = new ArrayList<>(2);

        Map< Object, DynamicObject> assetBookMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook", selectFields, filters);
        for (DynamicObject assetBook : assetBookMap.values()) {
            long depreSystemId = assetBook.getLong(Fa.id("depresystem"));
            depreSystemList.add(depreSystemId);
        }

        return depreSystemList;
    }

    private static String getCateLongNumber(Object catPK) {
        // Fetches only the long number, which is what the prefix matching below compares.
        DynamicObject cate = QueryServiceHelper.queryOne("fa_assetcategory", "longnumber", new QFilter("id", "=", catPK).toArray());
        return cate.getString("longnumber");
    }

    private static Map<Long, String> getCateLongNumber(Set<Long> catPks) {
        QFilter filter = new QFilter("id", "in", catPks);
        String selectFields = Fa.comma("id", "longnumber");
        Map<Object, DynamicObject> assetCats = BusinessDataServiceHelper.loadFromCache("fa_assetcategory", selectFields, filter.toArray());
        // Sized to the loaded count with load factor 1, so filling it never triggers a rehash.
        Map<Long, String> longNumberMap = new HashMap<>(assetCats.size(), 1f);
        for (DynamicObject assetCat : assetCats.values()) {
            long assetCatId = assetCat.getLong("id");
            String longNumber = assetCat.getString("longnumber");
            longNumberMap.put(assetCatId, longNumber);
        }
        return longNumberMap;
    }

    /**
     * 根据资产策略信息和资产类别长数字从中获取匹配的策略
     * @param catLongNumber        固定资产类别长编码
     * @param assetPolicyInfo      资产策略信息
     * @return DynamicObject
     */
    public static DynamicObject getByAssetPolicyInfoAndCateLongNumber(String catLongNumber, List<Tuple<String, DynamicObject>> assetPolicyInfo) {
        // The category itself or one of its dot-separated ancestors matches. The list must be
        // sorted longest number first so the most specific category wins: with "01" and "01.02",
        // the number "01.02.003" takes "01.02".
        for (Tuple<String, DynamicObject> tuple : assetPolicyInfo) {
            if (catLongNumber.equals(tuple.item1) || catLongNumber.startsWith(tuple.item1 + ".")) {
                return tuple.item2;
            }
        }
        // Reached when no entry matches, including when the list is empty.
        throw new KDBizException(String.format(ResManager.loadKDString("根据资产类别“%s”找不到折旧政策。", "AssetPolicyUtil_0", "fi-fa-business"), catLongNumber));
    }

    public static DynamicObject getByDepreSystemAndCat(Object depreSystemId,Object catPk) {
        // Already sorted longest number first, so the loop below returns the most specific match.
        List<Tuple<String, DynamicObject>> assetPolicyMap = getAssetPolicyInfoByDepreSystemId(depreSystemId);
        String cateLongNumber = getCateLongNumber(catPk);

        for (Tuple<String, DynamicObject> tuple : assetPolicyMap) {
            if (cateLongNumber.equals(tuple.item1) || cateLongNumber.startsWith(tuple.item1 + ".")) 
                return tuple.item2;
        }

        // The system's name is read only to build the error message.
        DynamicObject depreSystem = QueryServiceHelper.queryOne("fa_depresystem", "name",
                new QFilter("id", "=", depreSystemId).toArray());
        throw new KDBizException(String.format(ResManager.loadKDString("根据资产类别“%1$s”在“%2$s”下找不到折旧政策。", "AssetPolicyUtil_1", "fi-fa-business"),
                cateLongNumber, depreSystem.getString("name")));
    }


    /**
     * Builds a map from depreciation-system id to a map from category id to policy entry. Ids
     * missing from the cache are left out. A single category without a policy in any loaded system
     * aborts the whole call.
     */
    public static Map<Long, Map<Long, DynamicObject>> getByDepreSystemAndCatBatch(Set<Long> depreSystemIdSet, Set<Long> assetCatIdSet) {
        Map<Long, Map<Long, DynamicObject>> depreSystemEntryMap = new HashMap<>(depreSystemIdSet.size(), 1f);

        Map<Object, DynamicObject> depreSystemMap = BusinessDataServiceHelper.loadFromCache(depreSystemIdSet.toArray(), "fa_depresystem");
        // Category long numbers are loaded once and reused for every depreciation system.
        Map<Long, String> catLongNumber = getCateLongNumber(assetCatIdSet);
        for (DynamicObject depreSystem : depreSystemMap.values()) {
            long depreSystemId = depreSystem.getLong("id");
            // Each system gets its own inner map, sized for all requested categories.
            Map<Long, DynamicObject> assetCatAndEntryMap = depreSystemEntryMap.computeIfAbsent(depreSystemId, (v) -> new HashMap<>(assetCatIdSet.size(), 1f));
            

            List<Tuple<String, DynamicObject>> assetPolicyList = getAssetPolicyInfoByDepreSystems(depreSystem);
            for (Map.Entry<Long, String> entry : catLongNumber.entrySet()) {
                String longNumber = entry.getValue();
                boolean findPolicy = false;
                for (Tuple<String, DynamicObject> tuple : assetPolicyList) {
                    if (longNumber.equals(tuple.item1) || longNumber.startsWith(tuple.item1 + ".")) {
                        Long assetCatId = entry.getKey();
                        assetCatAndEntryMap.put(assetCatId, tuple.item2);
                        findPolicy = true;
                        // Stops at the first, most specific match, so a shorter ancestor number
                        // cannot overwrite it.
                        break;
                    }
                }
                if (!findPolicy) {
                    String depreSystemName = depreSystem.getString("name");
                    throw new KDBizException(String.format(ResManager.loadKDString("根据资产类别“%1$s”在“%2$s”下找不到折旧政策。", "AssetPolicyUtil_1", "fi-fa-business"), longNumber, depreSystemName));
                }

            }

        }
        return depreSystemEntryMap;
    }

    public static List<Tuple<String, DynamicObject>> getAssetPolicyInfoByBookId(Object bookPk) {
        Object depreSystemId = getDepreSystemPK_ByBook(bookPk);
        return getAssetPolicyInfoByDepreSystemId(depreSystemId);
    }

    public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByBookIds(List<Object> bookPks) {
        List<Object> depreSystemIds = getDepreSystemPK_ByBooks(bookPks);
        // The list may contain duplicate ids. The result is keyed by system id, not by book id.
        return getAssetPolicyInfoByDepreSystemIds(depreSystemIds.toArray());
    }

    public static List<Tuple<String, DynamicObject>> getAssetPolicyInfoByDepreSystemId(Object depreSystemId) {
        DynamicObject depreSystem = BusinessDataServiceHelper.loadSingleFromCache(depreSystemId, "fa_depresystem");
        return getAssetPolicyInfoByDepreSystems(depreSystem);
    }


    public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByDepreSystemIds(Object[] depreSystemsIds) {
        // Loads through the entity type's metadata rather than by entity name as elsewhere.
        Map< Object, DynamicObject> depreSystemMap = BusinessDataServiceHelper.loadFromCache(depreSystemsIds, EntityMetadataCache.getDataEntityType("fa_depresystem"));
        DynamicObject[] depreSystems = depreSystemMap.values().toArray(new DynamicObject[0]);

        return getAssetPolicyInfoByDepreSystems(depreSystems);
    }

    public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByDepreSystems(DynamicObject[] depreSystems) {
        // Keyed by each system's "id" value.
        Map<Object, List<Tuple<String, DynamicObject>>> ret = new HashMap<>(depreSystems.length);
        for (DynamicObject depreSystem : depreSystems) {
            ret.put(depreSystem.get("id"), getAssetPolicyInfoByDepreSystems(depreSystem));
        }
        return ret;
    }

    /**
     * 根据指定的折旧体系构建对应资产策略信息结构
     * 即获取折旧体系分录中，资产类别、折旧政策内容
     * @param depreSystem 折旧体系单据体
     * @return
     */
    public static List<Tuple<String, DynamicObject>> getAssetPolicyInfoByDepreSystems(DynamicObject depreSystem) {
        DynamicObjectCollection assetPolicies = depreSystem.getDynamicObjectCollection("assetpolicy_entry");
        List<Tuple<String, DynamicObject>> ret = new ArrayList<>();
        for (DynamicObject assetPolicie : assetPolicies) {
            // item1 is the category long number that matching compares against, and item2 is the
            // whole entry row.
            ret.add(new Tuple(assetPolicie.getString("assetcat.longnumber"), assetPolicie));
        }

        // Orders entries by descending number length, for example "01.02.003", then "01.02", then
        // "01". Entries of equal length keep their entry order.
        ret.sort((v1, v2) -> v2.item1.length() - v1.item1.length());
        return ret;
    }
}
