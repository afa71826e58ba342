/*
 * Drives LeaseTerminationHandler over a contract seeded by LeaseSeed and checks what it writes
 * back. An early termination is traced through the contract's status and balances, the clear bill,
 * the reversing interest rows, the rent settles and the termination record. An exempt contract
 * terminated at expiry with a renewal is traced through the saved renewal, the absent clear bill
 * and reversal, the settles and the record. Settles are read sorted by bill number and flattened
 * to strings so one assertion covers them all.
 */
package kd.fi.fa.business.lease;

import static kd.fi.fa.business.lease.LeaseSeed.FA;
import static kd.fi.fa.business.lease.LeaseSeed.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.model.LeaseTerminationParam;

class LeaseTerminationHandlerTest {

    // D1: an early termination on 02-15 gives a lease clear bill, reverses the interest from 02-15 on (B rows, B settles
    // -4 for February and -5 for March), takes the balances of the termination day (liability 1009, with interest to
    // come 1009 + 3 + 6 + 2), records the termination in February and sets the settles after February to D.
    @Test
    void terminatesEarly() {
        // feb is the February period id, the lease init's current period.
        long org = 9_510_000L, feb = org + 12;
        LeaseSeed.org(org, 3);
        long contract = LeaseSeed.terminableContract(org);

        // No renewal end date is given, so no renewal is expected.
        new LeaseTerminationHandler(Collections.singletonList(new LeaseTerminationParam(contract, day("2024-02-15"), org + 9, null))).handle();

        DynamicObject terminated = BusinessDataServiceHelper.loadSingle(contract, "fa_lease_contract");
        assertEquals("B", terminated.getString("bizstatus"));
        assertEquals(day("2024-02-15").getTime(), terminated.getDate("leaseterminationdate").getTime());
        // 1009 is the begin balance of the 02-15 interest row, the termination day; the original
        // balance is expected as 1020.
        assertEquals(0, new BigDecimal("1009").compareTo(terminated.getBigDecimal("leaseliabbalance")));
        assertEquals(0, new BigDecimal("1020").compareTo(terminated.getBigDecimal("leaseliaboribalance")));
        // The clear bill is looked up by its source bill, and the contract must point at the same
        // bill.
        DynamicObject clearBill = QueryServiceHelper.queryOne("fa_clearbill", "id, clearsource", new QFilter[]{new QFilter("srcbill", "=", contract)});
        assertEquals(clearBill.getLong("id"), terminated.getLong("clearbill_id"));
        // Three reversing rows, one for each interest row dated on or after 02-15: 02-15, 02-29
        // and 03-31.
        assertEquals(3, QueryServiceHelper.query("fa_interest_detail", "detailentry.id",
                new QFilter[]{new QFilter("leasecontract", "=", contract), new QFilter("detailentry.sourcetype", "=", "B")}).size());
        List<String> settles = new ArrayList<>();
        // Ordering by billno puts the seeded settles 1 to 3 before the new reversal settles 4 and
        // 5.
        for (DynamicObject settle : QueryServiceHelper.query("fa_lease_rent_settle", "billno, sourcetype, rent, interest, billstatus",
                new QFilter[]{new QFilter("leasecontract", "=", contract)}, "billno")) {
            settles.add(settle.getString("billno") + " " + settle.getString("sourcetype") + " " + settle.getBigDecimal("rent").stripTrailingZeros().toPlainString()
                    + " " + settle.getBigDecimal("interest").stripTrailingZeros().toPlainString() + " " + settle.getString("billstatus"));
        }
        String n = "LC" + org + "-";
        // Settle 4 reverses February: rent -100 from the 02-29 payment, and interest -(3 + 6) = -9
        // from the 02-15 and 02-29 rows. Settle 5 reverses March: -50 and -2. Only settles in
        // periods after February (3 and 5) become D.
        assertEquals(java.util.Arrays.asList(n + "1 A 0 0 C", n + "2 A 0 0 C", n + "3 A 0 0 D", n + "4 B -100 -9 C", n + "5 B -50 -2 D"), settles);
        DynamicObject record = QueryServiceHelper.queryOne("fa_lease_term_records", "amortizationperiod, amortizationdate, undotermination",
                new QFilter[]{new QFilter("leasecontract", "=", contract)});
        // The record sits in February and keeps the termination day as its date.
        assertEquals(feb, record.getLong("amortizationperiod"));
        assertEquals(day("2024-02-15").getTime(), record.getDate("amortizationdate").getTime());
    }

    // D1: an exempt contract terminated at expiry (03-31) with a renewal to 2024-12-31 gets no clear bill, no reversal
    // and no new balances, but a saved renewal contract from 2024-04-01 written back onto it; the termination date lies
    // after the lease init's current period (February), so the record takes February from its first day and the March
    // settle becomes D.
    @Test
    void terminatesAnExemptContractAtExpiryWithRenewal() {
        long org = 9_511_000L, feb = org + 12;
        LeaseSeed.org(org, 3);
        long contract = LeaseSeed.terminableContract(org);
        // Exempt contracts take the path with no clear bill and no reversal.
        DB.execute(FA, "update t_fa_lease_contract_new set fisexempt = '1' where fid = ?", new Object[]{contract});

        // The termination falls on the lease end 03-31, with a renewal running to 2024-12-31.
        new LeaseTerminationHandler(Collections.singletonList(new LeaseTerminationParam(contract, day("2024-03-31"), org + 9, day("2024-12-31")))).handle();

        DynamicObject terminated = BusinessDataServiceHelper.loadSingle(contract, "fa_lease_contract");
        assertEquals("B", terminated.getString("bizstatus"));
        assertNull(terminated.getDynamicObject("clearbill"));
        assertFalse(QueryServiceHelper.exists("fa_clearbill", new QFilter[]{new QFilter("srcbill", "=", contract)}));
        // A zero liability balance shows that the termination-day balance (918 on the 02-29 row's
        // end) was not taken.
        assertEquals(0, BigDecimal.ZERO.compareTo(terminated.getBigDecimal("leaseliabbalance")));
        DynamicObject renewal = BusinessDataServiceHelper.loadSingle(terminated.getLong("renewalcontractid"), "fa_lease_contract");
        assertEquals(contract, renewal.getLong("srccontract_id"));
        // The renewal starts on the day after the termination date and ends on the given renewal
        // end.
        assertEquals(day("2024-04-01").getTime(), renewal.getDate("leasestartdate").getTime());
        assertEquals(day("2024-12-31").getTime(), renewal.getDate("leaseenddate").getTime());
        assertFalse(QueryServiceHelper.exists("fa_interest_detail", new QFilter[]{new QFilter("leasecontract", "=", contract),
            new QFilter("detailentry.sourcetype", "=", "B")}));
        List<String> settles = new ArrayList<>();
        for (DynamicObject settle : QueryServiceHelper.query("fa_lease_rent_settle", "billno, sourcetype, billstatus",
                new QFilter[]{new QFilter("leasecontract", "=", contract)}, "billno")) {
            settles.add(settle.getString("billno") + " " + settle.getString("sourcetype") + " " + settle.getString("billstatus"));
        }
        String n = "LC" + org + "-";
        // With no reversal, only the three seeded settles exist; March, after the current period,
        // becomes D.
        assertEquals(java.util.Arrays.asList(n + "1 A C", n + "2 A C", n + "3 A D"), settles);
        DynamicObject record = QueryServiceHelper.queryOne("fa_lease_term_records", "amortizationperiod, amortizationdate, renewalenddate",
                new QFilter[]{new QFilter("leasecontract", "=", contract)});
        assertEquals(feb, record.getLong("amortizationperiod"));
        // 03-31 lies after the current period February, so the record falls back to February's
        // first day instead of the termination date.
        assertEquals(day("2024-02-01").getTime(), record.getDate("amortizationdate").getTime());
    }
}
