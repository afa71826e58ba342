/*
 * Helpers for lease change bills: reading the change item codes a bill carries, deciding whether
 * those codes touch the payment plan, and diffing a contract's pay rules and pay plans before and
 * after the change. comparePayRule groups rule rows by pay item, sorted by start date, and
 * compares them position by position. It then keys plan rows by pay item ID and plan start day and
 * compares matched pairs. The fixed field lists decide which columns count, and every difference
 * goes into one PayRuleCompareResult.
 */
package kd.fi.fa.business.lease.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.fa.business.lease.model.PayRuleCompareResult;
import kd.fi.fa.common.util.DateUtil;

/**
 * 租赁变更相关的方法
 */
public class LeaseChangeUtil {

    /**
     * 影响付款计划及现值的变更项
     */
    private static final Set<String> EFFECT_PAY_PLAN_ITEMS = new HashSet<>(Arrays.asList(
            "payruleentryentity", "leaseenddate", "discountrate"));

    /**
     * 比较的付款规则字段
     */
    private static final List<String> RULE_FIELDS = Arrays.asList("rule_startdate", "rule_enddate", "frequency",
            "paypoint", "relativepaydate", "rule_invoicetype", "rule_deductible", "rule_taxrate", "amount", "rule_tax");

    /**
     * 比较的付款计划字段（付款项目与受益期开始日已在匹配键中）
     */
    private static final List<String> PLAN_FIELDS = Arrays.asList("plan_enddate", "planpaydate", "plan_invoicetype",
            "plan_deductible", "plan_taxrate", "rentnotax", "tax", "rent", "unpaidrent");

    /**
     * 变更单的变更项对应的合同字段标识（变更项编码），返回可修改的新集合
     */
    public static Set<String> getChangeFields(DynamicObject leaseChangeBill) {
        DynamicObjectCollection changeItems = leaseChangeBill.getDynamicObjectCollection("changeitems");
        // Rows with no base data are skipped, and repeated codes collapse into one entry.
        Set<String> changeFields = new HashSet<>(changeItems.size());
        for (DynamicObject row : changeItems) {
            DynamicObject changeItem = row.getDynamicObject("fbasedataid");
            if (changeItem != null) {
                changeFields.add(changeItem.getString("number"));
            }
        }
        // A new set is built on each call, so isEffectPayPlan can narrow it with retainAll without
        // touching anything shared.
        return changeFields;
    }

    /**
     * 变更是否需要重新生成付款计划并计算现值
     */
    public static boolean isEffectPayPlan(DynamicObject bill) {
        Set<String> changeFields = getChangeFields(bill);
        // Keeps only codes found in EFFECT_PAY_PLAN_ITEMS; e.g. {leaseenddate, remark} shrinks to
        // {leaseenddate}, which is non-empty, so the result is true.
        changeFields.retainAll(EFFECT_PAY_PLAN_ITEMS);
        return !changeFields.isEmpty();
    }

    /**
     * 按付款项目比较变更前后的付款规则与付款计划，并找出变更生效日之前发生变化的付款计划
     */
    public static PayRuleCompareResult comparePayRule(DynamicObject oriContract, DynamicObject aftContract, Date effectiveDate) {
        PayRuleCompareResult result = new PayRuleCompareResult();
        // 付款规则：同一付款项目的规则行按顺序逐行比较
        Map<Long, List<DynamicObject>> oriRules = groupByPayItem(oriContract.getDynamicObjectCollection("payruleentryentity"), "rule_payitem");
        Map<Long, List<DynamicObject>> aftRules = groupByPayItem(aftContract.getDynamicObjectCollection("payruleentryentity"), "rule_payitem");
        // The union of both sides' pay item IDs means items added or removed by the change are
        // visited too.
        Set<Long> payItemIds = new HashSet<>(oriRules.keySet());
        payItemIds.addAll(aftRules.keySet());
        for (Long payItemId : payItemIds) {
            List<DynamicObject> oriList = oriRules.get(payItemId);
            List<DynamicObject> aftList = aftRules.get(payItemId);
            // An item on only one side, or with a different number of rule rows, counts as changed
            // without comparing any field.
            if (oriList == null || aftList == null || oriList.size() != aftList.size()) {
                result.addChangedPayItemId(payItemId);
                continue;
            }
            // Rows are paired by index after groupByPayItem's start-date sort; the first
            // mismatching pair marks the item and ends the scan.
            for (int i = 0; i < oriList.size(); i++) {
                if (!isSame(oriList.get(i), aftList.get(i), RULE_FIELDS)) {
                    result.addChangedPayItemId(payItemId);
                    break;
                }
            }
        }

        // 付款计划：按 付款项目ID_受益期开始日 匹配
        Map<String, DynamicObject> oriPlans = mapPlanRows(oriContract);
        Map<String, DynamicObject> aftPlans = mapPlanRows(aftContract);
        // The union of keys from both sides catches plans that exist only before or only after the
        // change.
        Set<String> planKeys = new HashSet<>(oriPlans.keySet());
        planKeys.addAll(aftPlans.keySet());
        for (String planKey : planKeys) {
            DynamicObject oriPlan = oriPlans.get(planKey);
            DynamicObject aftPlan = aftPlans.get(planKey);
            // A plan is unchanged only when both sides have it and every PLAN_FIELDS value
            // matches; a plan on one side only is always a change.
            if (oriPlan != null && aftPlan != null && isSame(oriPlan, aftPlan, PLAN_FIELDS)) {
                continue;
            }
            // The before-change row is used when both exist, so its pay item ID and plan number
            // are the ones reported.
            DynamicObject plan = oriPlan != null ? oriPlan : aftPlan;
            result.addChangedPayItemId(plan.getLong("plan_payitem_id"));
            // The plan counts as before the effective date if either side's pay date is earlier by
            // DateUtil.compareDate, so a plan moved from before that date to after it still
            // counts.
            boolean beforeEffective = (oriPlan != null && DateUtil.compareDate(oriPlan.getDate("planpaydate"), effectiveDate) < 0)
                    || (aftPlan != null && DateUtil.compareDate(aftPlan.getDate("planpaydate"), effectiveDate) < 0);
            if (beforeEffective) {
                result.addChangedPlanNumberBeforeEffective(plan.getString("plannumber"));
            }
        }
        return result;
    }

    /**
     * Groups rows by the long value of payItemField plus "_id" and sorts each group by
     * rule_startdate, so the two contracts' rows line up by position in comparePayRule. The sort
     * always reads rule_startdate, whatever payItemField is passed.
     */
    private static Map<Long, List<DynamicObject>> groupByPayItem(DynamicObjectCollection rows, String payItemField) {
        Map<Long, List<DynamicObject>> map = new HashMap<>(8);
        for (DynamicObject row : rows) {
            map.computeIfAbsent(row.getLong(payItemField + "_id"), k -> new ArrayList<>(4)).add(row);
        }
        for (List<DynamicObject> list : map.values()) {
            list.sort((a, b) -> DateUtil.compareDate(a.getDate("rule_startdate"), b.getDate("rule_startdate")));
        }
        return map;
    }

    private static Map<String, DynamicObject> mapPlanRows(DynamicObject contract) {
        // SimpleDateFormat is not thread-safe, so a new one is made on each call rather than
        // shared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObjectCollection planEntry = contract.getDynamicObjectCollection("payplanentryentity");
        Map<String, DynamicObject> map = new HashMap<>(planEntry.size());
        for (DynamicObject row : planEntry) {
            Date planStartDate = row.getDate("plan_startdate");
            // The key is the pay item ID, an underscore, then the start date as yyyy-MM-dd, or
            // nothing when the date is null; e.g. pay item 1001 with no start date gives "1001_".
            // A later row with the same key replaces an earlier one.
            map.put(row.getLong("plan_payitem_id") + "_" + (planStartDate == null ? "" : format.format(planStartDate)), row);
        }
        return map;
    }

    /**
     * 日期按天比较，金额按数值比较，其余按值比较
     */
    private static boolean isSame(DynamicObject ori, DynamicObject aft, List<String> fields) {
        // Returns false at the first field that differs. Dates are compared by day when either
        // side is a Date, and a null matches only another null. BigDecimals use compareTo, so 1.0
        // matches 1.00. Anything else is compared as a string with null read as "", so null
        // matches an empty string.
        for (String field : fields) {
            Object oriValue = ori.get(field);
            Object aftValue = aft.get(field);
            if (oriValue instanceof Date || aftValue instanceof Date) {
                if (oriValue == null || aftValue == null
                        ? oriValue != aftValue : !DateUtil.isSameDay((Date) oriValue, (Date) aftValue)) {
                    return false;
                }
            } else if (oriValue instanceof BigDecimal && aftValue instanceof BigDecimal) {
                if (((BigDecimal) oriValue).compareTo((BigDecimal) aftValue) != 0) {
                    return false;
                }
            } else if (!Objects.equals(Objects.toString(oriValue, ""), Objects.toString(aftValue, ""))) {
                return false;
            }
        }
        return true;
    }
}
