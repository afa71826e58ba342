/*
 * Holds the outcome of comparing a contract's pay rules and plans before and after a change. The
 * flag read by isChangedBeforeEffective is set only as a side effect of adding a plan number, and
 * never cleared.
 */
package kd.fi.fa.business.lease.model;

import java.util.HashSet;
import java.util.Set;

/**
 * 变更前后合同付款规则（及其付款计划）的比较结果
 */
public class PayRuleCompareResult {

    // 付款规则或付款计划发生变化的付款项目ID
    private final Set<Long> changedPayItemIds = new HashSet<>(8);

    // 变更生效日之前的付款计划是否发生变化
    private boolean changedBeforeEffective;

    // 变更生效日之前发生变化的付款计划编号
    private final Set<String> changedPlanNumberBeforeEffective = new HashSet<>(8);

    public Set<Long> getChangedPayItemIds() {
        // Returns the set itself, not a copy, so changes made by callers show up here.
        return changedPayItemIds;
    }

    public void addChangedPayItemId(Long payItemId) {
        changedPayItemIds.add(payItemId);
    }

    public boolean isChangedBeforeEffective() {
        return changedBeforeEffective;
    }

    public Set<String> getChangedPlanNumberBeforeEffective() {
        return changedPlanNumberBeforeEffective;
    }

    public void addChangedPlanNumberBeforeEffective(String planNumber) {
        // Setting the flag here means it becomes true once any plan number has been added, even a
        // null one.
        changedBeforeEffective = true;
        changedPlanNumberBeforeEffective.add(planNumber);
    }
}
