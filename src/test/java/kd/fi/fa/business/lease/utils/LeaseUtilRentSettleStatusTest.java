/*
 * Seeds two termination records and three settles through raw SQL. It then calls
 * LeaseUtil.calTerminationAmortizationPeriodId, whose map of contract to termination period feeds
 * LeaseUtil.updateRentSettleBillStatus, and checks each settle's status.
 */
package kd.fi.fa.business.lease.utils;

import static kd.fi.fa.business.lease.LeaseSeed.FA;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.fi.fa.business.lease.LeaseSeed;

class LeaseUtilRentSettleStatusTest {

    // E4: the termination record (not undone) of February sets status D on the settles of later periods only.
    @Test
    void marksTheSettlesAfterTheTerminationPeriod() {
        long org = 9_460_000L, contract = 9_460_100L;
        LeaseSeed.org(org, 3);
        // An undone record ('1') on period org + 11; it has to be skipped for org + 12 to be
        // chosen.
        DB.execute(FA, "insert into t_fa_lease_term_records (fid, fleasecontractid, famortizationperiodid, fundotermination)"
                + " values (?, ?, ?, '1')", new Object[]{contract + 8, contract, org + 11});
        DB.execute(FA, "insert into t_fa_lease_term_records (fid, fleasecontractid, famortizationperiodid, fundotermination)"
                + " values (?, ?, ?, '0')", new Object[]{contract + 9, contract, org + 12});
        // Settle i sits in period org + 10 + i, so settle 2 lies in the termination period itself.
        for (int i = 1; i <= 3; i++) {
            DB.execute(FA, "insert into t_fa_lease_rent_settle (fid, fbillno, fleasecontractid, famortizationperiodid, fbillstatus)"
                    + " values (?, ?, ?, ?, 'C')", new Object[]{contract + i, "LC-E4-" + i, contract, org + 10 + i});
        }

        Map<Long, Long> periods = LeaseUtil.calTerminationAmortizationPeriodId(Collections.singleton(contract));
        LeaseUtil.updateRentSettleBillStatus(periods, "D");

        assertEquals(Collections.singletonMap(contract, org + 12), periods);
        for (int i = 1; i <= 3; i++) {
            String status = DB.query(FA, "select fbillstatus from t_fa_lease_rent_settle where fid = ?", new Object[]{contract + i},
                    rs -> rs.next() ? rs.getString(1) : null);
            // Only settle 3, after the termination period, turns D; settle 2 in that period stays
            // C.
            assertEquals(i == 3 ? "D" : "C", status, "settle " + i);
        }
    }
}
