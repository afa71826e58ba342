package kd.fi.fa.business.merge;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Lookups over merge bills for a set of real card master IDs; results are keyed by or contain
 * those cards' IDs.
 */
public interface IFaMergeBillService {

    /**
     * 查询卡片【合并汇总】已被合并入单的卡片ID
     * @param realCardMasterIdSet 实物卡片主键ID集合
     * @param currentPeriodId 当前期间ID
     * @return Set<Long>
     */
    Set<Long> findMergedInCards(Set<Long> realCardMasterIdSet, Long currentPeriodId);

    /**
     * 查询卡片【合并汇总】最后合并期间
     * @param realCardMasterIdSet 实物卡片主键
     * @return java.util.Map<java.lang.String, kd.bos.dataentity.entity.DynamicObject> key：{depreuse}_{realCardMasterId} value：{合并期间}
     */
    Map<String, DynamicObject> findCardLatestMergedPeriod(Set<Long> realCardMasterIdSet);
}
