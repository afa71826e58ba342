/*
 * Looks up merge-summary records for a set of real-card master IDs: which cards were merged in a
 * given period, and the latest period each card was merged in per depreciation use. The first
 * question goes through an ORM query on fa_mergebill entry rows. The second runs raw SQL on the
 * "fa" route that joins merge-in rows to their bill, keeps the largest period ID per key, and then
 * loads those periods through PeriodUtil. No state is shared between calls.
 */
package kd.fi.fa.business.merge.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.merge.IFaMergeBillService;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;

public class FaMergeBillServiceImpl implements IFaMergeBillService {

    /**
     * 查询卡片【合并汇总】已被合并入单的卡片ID
     * @param realCardMasterIdSet 实物卡片主键ID集合
     * @param currentPeriodId 当前期间ID
     * @return Set<Long>
     */
    @SuppressWarnings("unchecked")
    @Override
    public Set<Long> findMergedInCards(Set<Long> realCardMasterIdSet, Long currentPeriodId) {
        // Empty input skips the query and returns an immutable empty set, so callers must not add
        // to this result.
        if (CollectionUtils.isEmpty(realCardMasterIdSet)) {
            return Collections.emptySet();
        }
        Set<Long> result = new HashSet<>(realCardMasterIdSet.size());
        // A card matches only when an entry row carries its master ID and that row's bill has a
        // merge period equal to currentPeriodId.
        QFilter[] filters = new QFilter[] {
                new QFilter(Fa.dot("inentryentity", "inrealcardmasterid"), "in", realCardMasterIdSet),
                new QFilter("mergeperiod", "=", currentPeriodId)
        };
        DynamicObjectCollection records = QueryServiceHelper.query("fa_mergebill", Fa.dot("inentryentity", "inrealcard"), filters);
        if (CollectionUtils.isNotEmpty(records)) {
            // The set holds each entry's inrealcard value, not the master ID that was searched
            // for, and a card found on several rows or bills is stored once.
            records.stream().forEach(t -> result.add(t.getLong(Fa.dot("inentryentity", "inrealcard"))));
        }
        return result;
    }

    /**
     * 查询卡片【合并汇总】最后合并期间
     * @param realCardMasterIdSet 实物卡片主键
     * @return Map<String, DynamicObject> key：{depreuse}_{realCardMasterId} value：{合并期间}
     */
    @Override
    public Map<String, DynamicObject> findCardLatestMergedPeriod(Set<Long> realCardMasterIdSet) {
        if (CollectionUtils.isEmpty(realCardMasterIdSet)) {
            return new HashMap<>(0);
        }
        Map<String, DynamicObject> results = new HashMap<>(realCardMasterIdSet.size());
        // Keys look like "7_1001" for depreciation use 7 and master ID 1001.
        Map<String, Long> depUseIdMasterId2PeriodIdMap = findCardLatestMergedPeriodId(realCardMasterIdSet);
        if (depUseIdMasterId2PeriodIdMap == null || depUseIdMasterId2PeriodIdMap.isEmpty()) {
            return results;
        }
        // Collecting distinct period IDs lets each period be loaded once, even when many cards
        // share it.
        Set<Long> periodIds = new HashSet<>(depUseIdMasterId2PeriodIdMap.size());
        for (Map.Entry<String, Long> entry : depUseIdMasterId2PeriodIdMap.entrySet()) {
            periodIds.add(entry.getValue());
        }
        // Only id, begindate and enddate are loaded, so the returned period objects carry no other
        // fields.
        Map<Long, DynamicObject> periodMap = PeriodUtil.getPeriodMapByIds(Fa.comma("id", "begindate", "enddate"), periodIds);
        // If no period can be loaded, the map stays empty; a key whose period is missing from
        // periodMap maps to null.
        if (!periodMap.isEmpty()) {
            for (Map.Entry<String, Long> entry : depUseIdMasterId2PeriodIdMap.entrySet()) {
                results.put(entry.getKey(), periodMap.get(entry.getValue()));
            }
        }
        return results;
    }

    /**
     * 查询卡片【合并汇总】最后合并期间ID
     * @param realCardMasterIdSet 实物卡片主键
     * @return Map<String, Long> key：{depreuse}_{realCardMasterId} value：{合并期间ID}
     */
    private Map<String, Long> findCardLatestMergedPeriodId(Set<Long> realCardMasterIdSet) {
        if (CollectionUtils.isEmpty(realCardMasterIdSet)) {
            return new HashMap<>(0);
        }
        Map<String, Long> result = new HashMap<>(realCardMasterIdSet.size());
        SqlBuilder builder = new SqlBuilder();
        builder.append("select i.findepreuseid depreUseId,i.finrealcardmasterid realCardMasterId,b.fmergeperiodid periodId from t_fa_merge_in i ");
        builder.append("left join t_fa_mergebill b on i.fid = b.fid where ");
        builder.appendIn("i.finrealcardmasterid", realCardMasterIdSet.toArray());
        // Try-with-resources closes the DataSet once iteration ends.
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fa"), builder)) {
            if (null != dataSet && !dataSet.isEmpty()) {
                dataSet.forEach(t -> {
                    String key = t.getLong("depreUseId") + "_" + t.getLong("realCardMasterId");
                    Long periodIdVal = t.getLong("periodId");
                    // The latest period is taken to be the one with the largest ID, so rows for
                    // "7_1001" with periods 202, 205 and 203 leave 205.
                    if (!result.containsKey(key) || result.get(key) < periodIdVal) {
                        result.put(key, periodIdVal);
                    }
                });
            }
        }
        return result;
    }
}
