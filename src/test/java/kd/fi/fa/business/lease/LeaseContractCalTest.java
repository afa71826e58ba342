package kd.fi.fa.business.lease;

import static kd.fi.fa.business.lease.LeaseSeed.FA;
import static kd.fi.fa.business.lease.LeaseSeed.day;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.depreciation.DepreSeed;

class LeaseContractCalTest {

    // D3: a contract of an org without discount rates, free from 2023-12-01, leased 2024-01-01 .. 2026-11-30: 35 lease
    // months, 1 free month, 36 depreciation months, not exempt, no transition plan; the rate is the nearest superior's
    // (parent 4.75 for terms up to 60, not the grandparent's 5), made daily by compounding: 1.0475^(1/365) - 1.
    @Test
    void calculatesTheContractFieldsInOrder() {
        long org = 9_490_001L, parent = 9_490_002L, top = 9_490_003L, currency = 9_490_004L, view = 9_490_005L;
        DB.execute(FA, "insert into t_org_org (fid) values (?), (?), (?)", new Object[]{org, parent, top});
        DB.execute(FA, "insert into t_bd_currency (fid, famtprecision) values (?, 2)", new Object[]{currency});
        DB.execute(FA, "insert into t_org_view (fid, fnumber) values (?, '10')", new Object[]{view});
        DB.execute(FA, "insert into t_org_structure (fid, fviewid, forgid, fparentid) values (?, ?, ?, ?), (?, ?, ?, ?)",
                new Object[]{view + 1, view, org, parent, view + 2, view, parent, top});
        rate(view + 10, parent, currency, "4.75");
        rate(view + 20, top, currency, "5");

        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("fa_lease_contract");
        contract.set("org", BusinessDataServiceHelper.loadSingle(org, "bos_org"));
        contract.set("currency", BusinessDataServiceHelper.loadSingle(currency, "bd_currency"));
        contract.set("sourcetype", "A");
        contract.set("freeleasestartdate", day("2023-12-01"));
        contract.set("leasestartdate", day("2024-01-01"));
        contract.set("leaseenddate", day("2026-11-30"));
        IObjWrapper wrapper = new DynamicObjectWrapper(contract);
        LeaseContractCal.setLeaseMonths(wrapper);
        LeaseContractCal.setFreeLeaseMonths(wrapper);
        LeaseContractCal.setInitConfirmDate(wrapper);
        LeaseContractCal.setLeaseTermStartDate(wrapper);
        LeaseContractCal.setIsExempt(wrapper);
        LeaseContractCal.setTransitionPlan(wrapper);
        LeaseContractCal.setDepreMonths(wrapper);
        LeaseContractCal.setDiscountRate(wrapper);
        LeaseContractCal.setDailyDiscountRate(wrapper);

        assertEquals(35, contract.getInt("leasemonths"));
        assertEquals(1, contract.getInt("freeleasemonths"));
        assertEquals(day("2023-12-01").getTime(), contract.getDate("initconfirmdate").getTime());
        assertEquals(day("2023-12-01").getTime(), contract.getDate("leasetermstartdate").getTime());
        assertEquals(false, contract.getBoolean("isexempt"));
        assertEquals("", contract.getString("transitionplan"));
        assertEquals(36, contract.getInt("depremonths"));
        assertEquals(0, new BigDecimal("4.75").compareTo(contract.getBigDecimal("discountrate")));
        assertEquals(0, new BigDecimal("0.012715").compareTo(contract.getBigDecimal("dailydiscountrate")));
    }

    // D3: with month round-up, the simple daily-rate formula and transition plan A set for the org: a contract leased
    // 2020-07-01 .. 2023-06-15 (35 months 15 days, 36 rounded up) is confirmed on the first execution day 2021-01-01,
    // is a stock contract (term begun before 2021, 30 months from confirmation, not exempt) taking plan A, and so counts
    // its depreciation months from the term start (36). A contract of exactly 12 months is exempt: its rate of 3.65 is
    // kept, not looked up, and made daily by simple interest: 0.0365 / 365 = 0.0001, i.e. 0.010000 percent.
    @Test
    void roundsUpMonthsTakesTheStockPlanAndTheSimpleDailyRate() {
        long org = 9_491_001L, currency = 9_491_002L;
        org(org, currency, "{\"leasemonthroundup\":true,\"dailydiscountrateformula\":\"2\",\"transitionplan\":\"A\"}");

        DynamicObject stock = calculate(org, currency, "2020-07-01", "2023-06-15", null);
        assertEquals(36, stock.getInt("leasemonths"));
        assertEquals(day("2021-01-01").getTime(), stock.getDate("initconfirmdate").getTime());
        assertEquals(false, stock.getBoolean("isexempt"));
        assertEquals("A", stock.getString("transitionplan"));
        assertEquals(36, stock.getInt("depremonths"));

        DynamicObject exempt = calculate(org, currency, "2024-01-10", "2025-01-09", new BigDecimal("3.65"));
        assertEquals(12, exempt.getInt("leasemonths"));
        assertEquals(true, exempt.getBoolean("isexempt"));
        assertEquals("", exempt.getString("transitionplan"));
        assertEquals(0, new BigDecimal("3.65").compareTo(exempt.getBigDecimal("discountrate")));
        assertEquals(0, new BigDecimal("0.010000").compareTo(exempt.getBigDecimal("dailydiscountrate")));
    }

    // D3: the same stock contract under plan A with day-based depreciation counts its periods by day from the term start
    // too: 2020-07-01 .. 2023-06-15 is 1080 days (not 896 from the confirmation date 2021-01-01).
    @Test
    void countsDayBasedDepreciationFromTheStockTermStart() {
        long org = 9_492_001L, currency = 9_492_002L;
        org(org, currency, "{\"transitionplan\":\"A\"}");

        DynamicObject stock = calculate(org, currency, "2020-07-01", "2023-06-15", null);
        stock.set("depretype", "1");
        LeaseContractCal.setDepreMonths(new DynamicObjectWrapper(stock));
        assertEquals("A", stock.getString("transitionplan"));
        assertEquals(1080, stock.getInt("depremonths"));
    }

    /** The org, its currency of 2 decimals and its system parameters. */
    private static void org(long org, long currency, String params) {
        DB.execute(FA, "insert into t_org_org (fid) values (?)", new Object[]{org});
        DB.execute(FA, "insert into t_bd_currency (fid, famtprecision) values (?, 2)", new Object[]{currency});
        DepreSeed.params(org + 10, org, params);
    }

    private static DynamicObject calculate(long org, long currency, String start, String end, BigDecimal discountRate) {
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("fa_lease_contract");
        contract.set("org", BusinessDataServiceHelper.loadSingle(org, "bos_org"));
        contract.set("currency", BusinessDataServiceHelper.loadSingle(currency, "bd_currency"));
        contract.set("sourcetype", "A");
        contract.set("leasestartdate", day(start));
        contract.set("leaseenddate", day(end));
        contract.set("discountrate", discountRate);
        IObjWrapper wrapper = new DynamicObjectWrapper(contract);
        LeaseContractCal.setLeaseMonths(wrapper);
        LeaseContractCal.setInitConfirmDate(wrapper);
        LeaseContractCal.setLeaseTermStartDate(wrapper);
        LeaseContractCal.setIsExempt(wrapper);
        LeaseContractCal.setTransitionPlan(wrapper);
        LeaseContractCal.setDepreMonths(wrapper);
        LeaseContractCal.setDiscountRate(wrapper);
        LeaseContractCal.setDailyDiscountRate(wrapper);
        return contract;
    }

    private static void rate(long id, long org, long currency, String annualRate) {
        DB.execute(FA, "insert into t_fa_discount_rate (fid, fnumber, forgid, fcurrencyid, feffectivedate, fenable) values (?, ?, ?, ?, ?, '1')",
                new Object[]{id, "DR" + id, org, currency, day("2023-01-01")});
        DB.execute(FA, "insert into t_fa_discount_rate_e (fentryid, fid, fseq, fterm, fannualizedrate) values (?, ?, 1, 12, 3), (?, ?, 2, 60, ?)",
                new Object[]{id + 1, id, id + 2, id, new BigDecimal(annualRate)});
    }
}
