/*
 * Checks a lease contract before submit and returns every error found rather than stopping at the
 * first. validateContractForSubmit checks the header's required references, name, quantity, dates
 * and discount rate, then passes the lease term to validatePayRules. validatePayRules checks each
 * payment rule row and cites it by position. Only missing lease dates end the check early.
 */
package kd.fi.fa.business.validator.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.fa.common.util.DateUtil;

/**
 * 租赁合同提交校验，返回的每条提示以“。”结尾，列表为空表示校验通过
 */
public class LeaseContractValidator {

    public static List<String> validateContractForSubmit(DynamicObject contract) {
        List<String> errorInfo = new ArrayList<>(4);
        // Each pair is a field key and its localized label. The label fills the %s of one shared
        // message, so a new required reference needs only a new pair.
        String[][] requiredRefFields = {{"org", ResManager.loadKDString("核算组织", "LeaseContractValidator_10", "fi-fa-business")},
                {"currency", ResManager.loadKDString("币别", "LeaseContractValidator_11", "fi-fa-business")},
                {"assetcat", ResManager.loadKDString("资产类别", "LeaseContractValidator_12", "fi-fa-business")},
                {"unit", ResManager.loadKDString("计量单位", "LeaseContractValidator_13", "fi-fa-business")}};
        for (String[] field : requiredRefFields) {
            if (contract.get(field[0]) == null) {
                errorInfo.add(String.format(ResManager.loadKDString("“%s”不能为空。", "LeaseContractValidator_0", "fi-fa-business"),
                        field[1]));
            }
        }
        if (StringUtils.isBlank(contract.getString("assetname"))) {
            errorInfo.add(ResManager.loadKDString("“资产名称”不能为空。", "LeaseContractValidator_1", "fi-fa-business"));
        }
        BigDecimal assetAmount = contract.getBigDecimal("assetamount");
        // Null counts as missing, and zero fails too: a quantity of 0 is rejected and 0.5 is
        // accepted.
        if (assetAmount == null || assetAmount.compareTo(BigDecimal.ZERO) <= 0) {
            errorInfo.add(ResManager.loadKDString("“资产数量”必须大于0。", "LeaseContractValidator_2", "fi-fa-business"));
        }
        Date leaseStartDate = contract.getDate("leasestartdate");
        Date leaseEndDate = contract.getDate("leaseenddate");
        if (leaseStartDate == null || leaseEndDate == null) {
            errorInfo.add(ResManager.loadKDString("“租赁开始日”和“租赁结束日”不能为空。", "LeaseContractValidator_3", "fi-fa-business"));
            // Returns what has been found so far, because every later check compares against both
            // lease dates. This also skips the discount rate and pay rule checks.
            return errorInfo;
        }
        if (DateUtil.compareDate(leaseStartDate, leaseEndDate) > 0) {
            errorInfo.add(ResManager.loadKDString("“租赁开始日”不能晚于“租赁结束日”。", "LeaseContractValidator_4", "fi-fa-business"));
        }
        Date freeLeaseStartDate = contract.getDate("freeleasestartdate");
        if (freeLeaseStartDate != null && DateUtil.compareDate(freeLeaseStartDate, leaseStartDate) > 0) {
            errorInfo.add(ResManager.loadKDString("“免租期开始日”不能晚于“租赁开始日”。", "LeaseContractValidator_5", "fi-fa-business"));
        }
        // 不豁免的合同需要折现
        if (!contract.getBoolean("isexempt") && contract.getBigDecimal("discountrate").compareTo(BigDecimal.ZERO) <= 0) {
            // Exempt contracts skip the rate check. A non-exempt contract with a rate of 0 gets
            // this message.
            errorInfo.add(ResManager.loadKDString("非豁免合同的“年折现率”必须大于0。", "LeaseContractValidator_6", "fi-fa-business"));
        }
        // The pay-rule term starts at the free-period start when there is one, otherwise at the
        // lease start. For example, a free period starting two months before the lease lets a rule
        // begin in those months.
        errorInfo.addAll(validatePayRules(contract, freeLeaseStartDate != null ? freeLeaseStartDate : leaseStartDate, leaseEndDate));
        return errorInfo;
    }

    private static List<String> validatePayRules(DynamicObject contract, Date leaseTermStartDate, Date leaseEndDate) {
        List<String> errorInfo = new ArrayList<>(2);
        DynamicObjectCollection ruleEntry = contract.getDynamicObjectCollection("payruleentryentity");
        // seq counts every row, failing ones included, so messages cite the row's 1-based
        // position.
        int seq = 0;
        for (DynamicObject row : ruleEntry) {
            seq++;
            Date ruleStartDate = row.getDate("rule_startdate");
            Date ruleEndDate = row.getDate("rule_enddate");
            if (row.get("rule_payitem") == null || StringUtils.isBlank(row.getString("frequency"))
                    || ruleStartDate == null || ruleEndDate == null) {
                errorInfo.add(String.format(ResManager.loadKDString("付款规则第%s行：“付款项目”、“付款频率”、“开始日期”和“结束日期”不能为空。",
                        "LeaseContractValidator_7", "fi-fa-business"), seq));
                // A row missing a required value gets only this message, since the range and
                // amount checks need those values.
                continue;
            }
            // Three cases share one message: the rule starts after it ends, starts before the
            // term, or ends after the lease end.
            if (DateUtil.compareDate(ruleStartDate, ruleEndDate) > 0
                    || DateUtil.compareDate(ruleStartDate, leaseTermStartDate) < 0
                    || DateUtil.compareDate(ruleEndDate, leaseEndDate) > 0) {
                errorInfo.add(String.format(ResManager.loadKDString("付款规则第%s行：付款期间必须在租赁期内且开始日期不晚于结束日期。",
                        "LeaseContractValidator_8", "fi-fa-business"), seq));
            }
            BigDecimal amount = row.getBigDecimal("amount");
            // Tax equal to the amount passes: with an amount of 100, a tax of 100 is accepted and
            // a tax of 101 is not.
            if (amount.compareTo(BigDecimal.ZERO) < 0 || row.getBigDecimal("rule_tax").compareTo(amount) > 0) {
                errorInfo.add(String.format(ResManager.loadKDString("付款规则第%s行：“金额”不能小于0，“税额”不能大于“金额”。",
                        "LeaseContractValidator_9", "fi-fa-business"), seq));
            }
        }
        return errorInfo;
    }
}
