/*
 * Terminates a seeded contract early through LeaseTerminationHandler, then undoes that termination
 * through LeaseUndoTerminationHandler and checks the contract, clear bill, interest detail,
 * settles and termination record that result. The termination has to run first, both because the
 * undo has something to reverse only then and because the clear bill id it created is read from
 * the terminated contract before the undo clears the reference.
 */
package kd.fi.fa.business.lease;

import static kd.fi.fa.business.lease.LeaseSeed.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.model.LeaseTerminationParam;

class LeaseUndoTerminationHandlerTest {

    // D2: undoing an early termination deletes its clear bill, the reversal rows and settles, resets the contract and
    // marks the record undone; the settles after the termination period are C again and the interest rows unchanged.
    @Test
    void undoesAnEarlyTermination() {
        long org = 9_520_000L;
        LeaseSeed.org(org, 3);
        long contract = LeaseSeed.terminableContract(org);
        // Terminates as of 15 February; the handler takes a list, so one contract is wrapped in a
        // singleton.
        new LeaseTerminationHandler(Collections.singletonList(new LeaseTerminationParam(contract, day("2024-02-15"), org + 9, null))).handle();
        // Kept now because after the undo the contract's clearbill reference is null and the id
        // could no longer be read from it.
        long clearBill = BusinessDataServiceHelper.loadSingle(contract, "fa_lease_contract").getLong("clearbill_id");

        new LeaseUndoTerminationHandler(Collections.singletonList(contract)).handle();

        DynamicObject undone = BusinessDataServiceHelper.loadSingle(contract, "fa_lease_contract");
        assertEquals("A", undone.getString("bizstatus"));
        assertNull(undone.getDate("leaseterminationdate"));
        assertNull(undone.getDynamicObject("clearbill"));
        // compareTo rather than equals, so a zero stored with any scale (0, 0.00) passes.
        assertEquals(0, BigDecimal.ZERO.compareTo(undone.getBigDecimal("leaseliabbalance")));
        assertFalse(QueryServiceHelper.exists("fa_clearbill", clearBill));
        // Ordered by detailentry.date so that index 1 is the second dated row; four rows are
        // expected after the reversal rows are deleted.
        DynamicObjectCollection rows = QueryServiceHelper.query("fa_interest_detail", "detailentry.sourcetype, detailentry.beginbalance",
                new QFilter[]{new QFilter("leasecontract", "=", contract)}, "detailentry.date");
        assertEquals(4, rows.size());
        assertEquals("A", rows.get(1).getString("detailentry.sourcetype"));
        assertEquals(0, new BigDecimal("1009").compareTo(rows.get(1).getBigDecimal("detailentry.beginbalance")));
        DynamicObjectCollection settles = QueryServiceHelper.query("fa_lease_rent_settle", "sourcetype, billstatus",
                new QFilter[]{new QFilter("leasecontract", "=", contract)});
        assertEquals(3, settles.size());
        // Joining the two fields checks source type A and bill status C of every settle in one
        // assertion each.
        settles.forEach(s -> assertEquals("A C", s.getString("sourcetype") + " " + s.getString("billstatus")));
        // The contract's single termination record is kept, but with its undotermination flag set.
        assertTrue(QueryServiceHelper.queryOne("fa_lease_term_records", "undotermination",
                new QFilter[]{new QFilter("leasecontract", "=", contract)}).getBoolean("undotermination"));
    }
}
