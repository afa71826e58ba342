package kd.fi.fa.business.lease;

import static kd.fi.fa.business.lease.LeaseSeed.FA;
import static kd.fi.fa.business.lease.LeaseSeed.day;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
        long org = 9_510_000L, feb = org + 12;
        LeaseSeed.org(org, 3);
        long contract = LeaseSeed.terminableContract(org);

        new LeaseTerminationHandler(Collections.singletonList(new LeaseTerminationParam(contract, day("2024-02-15"), org + 9, null))).handle();

        DynamicObject terminated = BusinessDataServiceHelper.loadSingle(contract, "fa_lease_contract");
        assertEquals("B", terminated.getString("bizstatus"));
        assertEquals(day("2024-02-15").getTime(), terminated.getDate("leaseterminationdate").getTime());
        assertEquals(0, new BigDecimal("1009").compareTo(terminated.getBigDecimal("leaseliabbalance")));
        assertEquals(0, new BigDecimal("1020").compareTo(terminated.getBigDecimal("leaseliaboribalance")));
        DynamicObject clearBill = QueryServiceHelper.queryOne("fa_clearbill", "id, clearsource", new QFilter[]{new QFilter("srcbill", "=", contract)});
        assertEquals(clearBill.getLong("id"), terminated.getLong("clearbill_id"));
        assertEquals(3, QueryServiceHelper.query("fa_interest_detail", "detailentry.id",
                new QFilter[]{new QFilter("leasecontract", "=", contract), new QFilter("detailentry.sourcetype", "=", "B")}).size());
        List<String> settles = new ArrayList<>();
        for (DynamicObject settle : QueryServiceHelper.query("fa_lease_rent_settle", "billno, sourcetype, rent, interest, billstatus",
                new QFilter[]{new QFilter("leasecontract", "=", contract)}, "billno")) {
            settles.add(settle.getString("billno") + " " + settle.getString("sourcetype") + " " + settle.getBigDecimal("rent").stripTrailingZeros().toPlainString()
                    + " " + settle.getBigDecimal("interest").stripTrailingZeros().toPlainString() + " " + settle.getString("billstatus"));
        }
        String n = "LC" + org + "-";
        assertEquals(java.util.Arrays.asList(n + "1 A 0 0 C", n + "2 A 0 0 C", n + "3 A 0 0 D", n + "4 B -100 -9 C", n + "5 B -50 -2 D"), settles);
        DynamicObject record = QueryServiceHelper.queryOne("fa_lease_term_records", "amortizationperiod, amortizationdate, undotermination",
                new QFilter[]{new QFilter("leasecontract", "=", contract)});
        assertEquals(feb, record.getLong("amortizationperiod"));
        assertEquals(day("2024-02-15").getTime(), record.getDate("amortizationdate").getTime());
    }
}
