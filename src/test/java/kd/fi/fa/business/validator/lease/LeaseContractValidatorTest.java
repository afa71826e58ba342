package kd.fi.fa.business.validator.lease;

import static kd.fi.fa.business.lease.LeaseSeed.day;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class LeaseContractValidatorTest {

    // R5 (the contract of a lease-change bill on submit): an empty contract lacks its references, name, quantity and
    // dates; dates out of order and a zero rate on a non-exempt contract are refused; each pay rule needs its item,
    // frequency and dates, must lie in the term (which begins with the free lease, 01-01 here) and may not carry more
    // tax than its amount.
    @Test
    void refusesIncompleteContractsAndRulesOutsideTheTerm() {
        assertEquals(Arrays.asList("“核算组织”不能为空。", "“币别”不能为空。", "“资产类别”不能为空。", "“计量单位”不能为空。", "“资产名称”不能为空。",
                "“资产数量”必须大于0。", "“租赁开始日”和“租赁结束日”不能为空。"),
                LeaseContractValidator.validateContractForSubmit(BusinessDataServiceHelper.newDynamicObject("fa_lease_contract")));

        DynamicObject disordered = contract("2024-03-01", "2024-02-01", "2024-01-31");
        disordered.set("discountrate", BigDecimal.ZERO);
        assertEquals(Arrays.asList("“租赁开始日”不能晚于“租赁结束日”。", "“免租期开始日”不能晚于“租赁开始日”。", "非豁免合同的“年折现率”必须大于0。"),
                LeaseContractValidator.validateContractForSubmit(disordered));

        DynamicObject ruled = contract("2024-01-01", "2024-02-01", "2024-12-31");
        ruled.set("isexempt", true);
        rule(ruled, "", "2024-01-01", "2024-12-31", "100", "0");
        rule(ruled, "A", "2023-12-31", "2024-12-31", "100", "0");
        rule(ruled, "A", "2024-01-01", "2024-12-31", "100", "120");
        rule(ruled, "A", "2024-01-01", "2024-12-31", "100", "10");
        assertEquals(Arrays.asList("付款规则第1行：“付款项目”、“付款频率”、“开始日期”和“结束日期”不能为空。", "付款规则第2行：付款期间必须在租赁期内且开始日期不晚于结束日期。",
                "付款规则第3行：“金额”不能小于0，“税额”不能大于“金额”。"), LeaseContractValidator.validateContractForSubmit(ruled));
    }

    private static DynamicObject contract(String freeLeaseStart, String start, String end) {
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("fa_lease_contract");
        contract.set("org", BusinessDataServiceHelper.newDynamicObject("bos_org"));
        contract.set("currency", BusinessDataServiceHelper.newDynamicObject("bd_currency"));
        contract.set("assetcat", BusinessDataServiceHelper.newDynamicObject("fa_assetcategory"));
        contract.set("unit", BusinessDataServiceHelper.newDynamicObject("bd_measureunits"));
        contract.set("assetname", "R5");
        contract.set("assetamount", BigDecimal.ONE);
        contract.set("freeleasestartdate", day(freeLeaseStart));
        contract.set("leasestartdate", day(start));
        contract.set("leaseenddate", day(end));
        return contract;
    }

    private static void rule(DynamicObject contract, String frequency, String start, String end, String amount, String tax) {
        DynamicObject row = contract.getDynamicObjectCollection("payruleentryentity").addNew();
        row.set("rule_payitem", BusinessDataServiceHelper.newDynamicObject("fa_payitem"));
        row.set("frequency", frequency);
        row.set("rule_startdate", day(start));
        row.set("rule_enddate", day(end));
        row.set("amount", new BigDecimal(amount));
        row.set("rule_tax", new BigDecimal(tax));
    }
}
