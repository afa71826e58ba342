/*
 * Seeds contracts and pay rules through raw SQL, then calls LeaseUtil.generatePayPlan and, after
 * it, LeaseUtil.calLeaseContractAmount4Submit on the loaded contract. The plan rows are checked
 * for number, period, pay date, discount days and present value, and the contract for its
 * undiscounted total, liability and assets. The first test discounts at a nonzero daily rate; the
 * second mixes a one-time rule with a quarterly one on an exempt contract with a zero rate.
 */
package kd.fi.fa.business.lease.utils;

import static kd.fi.fa.business.lease.LeaseSeed.FA;
import static kd.fi.fa.business.lease.LeaseSeed.day;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.lease.LeaseSeed;

class LeaseUtilPayPlanTest {

    // D4: a monthly rule (paid at each period's end) gives one plan row a month, discounted at 0.1% a day from the
    // initial confirmation date; the liability is the sum of the present values.
    @Test
    void generatesMonthlyPlanAndPresentValues() {
        long org = 9_440_000L, contract = 9_440_100L;
        LeaseSeed.org(org, 0);
        // Confirmation, term start and lease start are all 1 January, so the discount days count
        // from there; 0.1 is the 0.1% daily rate.
        DB.execute(FA, "insert into t_fa_lease_contract_new (fid, fnumber, forgid, fcurrencyid, fmasterid, fversion, fsourcetype,"
                + " finitconfirmdate, fleasetermstartdate, fleasestartdate, fleaseenddate, fdailydiscountrate) values (?, 'LC-D4', ?, ?, ?, 0, 'A', ?, ?, ?, ?, 0.1)",
                new Object[]{contract, org, org + 1, contract, day("2024-01-01"), day("2024-01-01"), day("2024-01-01"), day("2024-03-31")});
        // One rule over the whole term: frequency A, pay point B, no day offset, no tax, 1000 a
        // payment.
        DB.execute(FA, "insert into t_fa_lease_payrule (fentryid, fid, fseq, frule_payitemid, frule_startdate, frule_enddate, ffrequency,"
                + " fpaypoint, frelativepaydate, frule_tax, famount) values (?, ?, 1, ?, ?, ?, 'A', 'B', 0, 0, 1000)",
                new Object[]{contract + 1, contract, org + 2, day("2024-01-01"), day("2024-03-31")});

        DynamicObject leaseContract = BusinessDataServiceHelper.loadSingle(contract, "fa_lease_contract");
        // The plan is generated first; the liability computed next equals the sum of its rows'
        // present values.
        LeaseUtil.generatePayPlan(leaseContract);
        LeaseUtil.calLeaseContractAmount4Submit(leaseContract);

        DynamicObjectCollection plan = leaseContract.getDynamicObjectCollection("payplanentryentity");
        assertEquals(3, plan.size());
        String[] payDates = {"2024-01-31", "2024-02-29", "2024-03-31"};
        // Days from 1 January: 30 to 31 Jan, 30 + 29 = 59 to 29 Feb, 59 + 31 = 90 to 31 Mar.
        int[] days = {30, 59, 90};
        // 1000 / round(1.001^days, 6): 1.030439, 1.060744, 1.094125
        String[] presentValues = {"970.46", "942.73", "913.97"};
        for (int i = 0; i < 3; i++) {
            DynamicObject row = plan.get(i);
            // Rows are numbered P-001 onward in pay-date order.
            assertEquals("P-00" + (i + 1), row.getString("plannumber"));
            assertEquals(day(payDates[i]).getTime(), row.getDate("planpaydate").getTime());
            assertEquals(days[i], row.getInt("discountdays"));
            assertEquals(0, new BigDecimal(presentValues[i]).compareTo(row.getBigDecimal("presentvalue")), payDates[i]);
        }
        // leaseliabori is the undiscounted 3 * 1000, and the assets here equal the liability.
        assertEquals(0, new BigDecimal("3000").compareTo(leaseContract.getBigDecimal("leaseliabori")));
        assertEquals(0, new BigDecimal("2827.16").compareTo(leaseContract.getBigDecimal("leaseliab")));
        assertEquals(0, new BigDecimal("2827.16").compareTo(leaseContract.getBigDecimal("leaseassets")));
    }

    // D4: a one-time rule (F) gives one row over the whole rule, paid on day 5 counted from the period's start; a
    // quarterly rule paid 3 days before each period's end cuts its last period at the rule's end and carries on the
    // item's numbering. A payment before the initial confirmation date leaves no unpaid rent, a deductible one leaves
    // the rent without tax (300 - 30); an exempt contract keeps its plan but states no liability.
    @Test
    void oneTimeAndQuarterlyRulesOfAnExemptContract() {
        long org = 9_441_000L, contract = 9_441_100L;
        LeaseSeed.org(org, 0);
        // Exempt ('1') with a zero daily rate, and confirmed on 10 January, after the lease starts
        // on the 1st.
        DB.execute(FA, "insert into t_fa_lease_contract_new (fid, fnumber, forgid, fcurrencyid, fmasterid, fversion, fsourcetype, fisexempt,"
                + " finitconfirmdate, fleasetermstartdate, fleasestartdate, fleaseenddate, fdailydiscountrate) values (?, 'LC-D4X', ?, ?, ?, 0, 'A', '1', ?, ?, ?, ?, 0)",
                new Object[]{contract, org, org + 1, contract, day("2024-01-10"), day("2024-01-01"), day("2024-01-01"), day("2024-06-30")});
        String rule = "insert into t_fa_lease_payrule (fentryid, fid, fseq, frule_payitemid, frule_startdate, frule_enddate, ffrequency,"
                + " fpaypoint, frelativepaydate, frule_deductible, frule_tax, famount) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // One-time rule F at pay point A with offset 5: one row over 01-01..06-30, paid 01-05.
        DB.execute(FA, rule, new Object[]{contract + 1, contract, 1, org + 2, day("2024-01-01"), day("2024-06-30"), "F", "A", 5, "0", 0, 600});
        // Quarterly rule C at pay point B with offset -3, deductible, tax 30 on 300, ending 31
        // May, so its second quarter is cut to 04-01..05-31.
        DB.execute(FA, rule, new Object[]{contract + 2, contract, 2, org + 2, day("2024-01-01"), day("2024-05-31"), "C", "B", -3, "1", 30, 300});

        DynamicObject leaseContract = BusinessDataServiceHelper.loadSingle(contract, "fa_lease_contract");
        LeaseUtil.generatePayPlan(leaseContract);
        LeaseUtil.calLeaseContractAmount4Submit(leaseContract);

        List<String> rows = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("MM-dd");
        // Each row becomes one string (number, period, pay date, unpaid rent, discount days,
        // present value), with trailing zeros stripped so the amounts compare as text.
        for (DynamicObject row : leaseContract.getDynamicObjectCollection("payplanentryentity")) {
            rows.add(row.getString("plannumber") + " " + format.format(row.getDate("plan_startdate")) + ".." + format.format(row.getDate("plan_enddate"))
                    + " " + format.format(row.getDate("planpaydate")) + " " + row.getBigDecimal("unpaidrent").stripTrailingZeros().toPlainString()
                    + " " + row.getInt("discountdays") + " " + row.getBigDecimal("presentvalue").stripTrailingZeros().toPlainString());
        }
        // P-001 pays 01-05, before the 01-10 confirmation, so unpaid rent, days and present value
        // are 0; P-002 pays 03-28, 21 + 29 + 28 = 78 days after 01-10; P-003 pays 05-28, 78 + 3 +
        // 30 + 28 = 139 days after; both leave 300 - 30 = 270 unpaid, undiscounted at the zero
        // rate.
        assertEquals(Arrays.asList("P-001 01-01..06-30 01-05 0 0 0", "P-002 01-01..03-31 03-28 270 78 270", "P-003 04-01..05-31 05-28 270 139 270"), rows);
        // The plan rows keep their amounts, but the exempt contract states zero for the total, the
        // liability and the assets.
        assertEquals(0, BigDecimal.ZERO.compareTo(leaseContract.getBigDecimal("leaseliabori")));
        assertEquals(0, BigDecimal.ZERO.compareTo(leaseContract.getBigDecimal("leaseliab")));
        assertEquals(0, BigDecimal.ZERO.compareTo(leaseContract.getBigDecimal("leaseassets")));
    }
}
