/*
 * Regenerates a lease contract's daily interest detail from a change's effective date and checks
 * every daily row. The seed is an org whose lease init has one January period, a currency of 2
 * decimals, and a contract at 1% a day with one payment of 1000 on 01-10. The contract is loaded
 * as a business object and passed, with the effective date, to
 * InterestDetailGenerator4LeaseChange. The returned detail's entries are compared day by day for
 * interest, period, balances and payment.
 */
package kd.fi.fa.business.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class InterestDetailGenerator4LeaseChangeTest {

    // E1: daily interest detail regenerated from a lease change's effective date (scheme A: the contract's daily rate).
    @Test
    void generatesDailyInterestFromTheEffectiveDate() {
        // All the seed rows and the generator share the "fa" route.
        DBRoute fa = DBRoute.of("fa");
        long org = 9_420_001L, currency = 9_420_002L, payItem = 9_420_003L, contract = 9_420_004L, periodType = 9_420_005L;
        DB.execute(fa, "insert into t_org_org (fid) values (?)", new Object[]{org});
        DB.execute(fa, "insert into t_bd_currency (fid, famtprecision) values (?, 2)", new Object[]{currency});
        DB.execute(fa, "insert into t_fa_payitem (fid, fnumber, faccountingclass) values (?, 'P1', 'A')", new Object[]{payItem});
        // The lease init ties the org to period type 9_420_005, and that type's only period covers
        // all of January, so every generated day is expected to fall in period 9_420_007.
        DB.execute(fa, "insert into t_fa_lease_init (fid, forgid, fperiodtypeid) values (?, ?, ?)", new Object[]{9_420_006L, org, periodType});
        DB.execute(fa, "insert into t_bd_period (fid, ftypeid, fbegindate, fenddate, fisadjustperiod) values (?, ?, ?, ?, '0')",
                new Object[]{9_420_007L, periodType, day("2024-01-01"), day("2024-01-31")});
        // 1% a day; one payment of 1000 on 01-10, present value 1000 / 1.01^9 = 914.34
        DB.execute(fa, "insert into t_fa_lease_contract_new (fid, fnumber, forgid, fcurrencyid, fmasterid, fversion, fsourcetype,"
                + " fleaseenddate, fdailydiscountrate) values (?, 'LC-E1', ?, ?, ?, 1, 'A', ?, 1)",
                new Object[]{contract, org, currency, contract, day("2024-01-10")});
        // The payment plan holds a single unpaid rent of 1000 due on the lease end date, with a
        // present value of 914.34 as the starting liability.
        DB.execute(fa, "insert into t_fa_lease_payplan (fentryid, fid, fseq, fplan_payitemid, fplanpaydate, funpaidrent, fpresentvalue)"
                + " values (?, ?, 1, ?, ?, 1000, 914.34)", new Object[]{9_420_008L, contract, payItem, day("2024-01-10")});

        DynamicObject leaseContract = BusinessDataServiceHelper.loadSingle(contract, "fa_lease_contract");
        // Generation runs from the effective date 01-01 to the lease end 01-10, both days
        // included.
        DynamicObject detail = new InterestDetailGenerator4LeaseChange(leaseContract, day("2024-01-01")).generate4LeaseChange();

        DynamicObjectCollection rows = detail.getDynamicObjectCollection("detailentry");
        // Ten rows, one for each day from 01-01 to 01-10.
        assertEquals(10, rows.size());
        // interest = round(balance * 1%), the 0.01 left to the unconfirmed cost of 85.66 goes to the last interest day
        String[] interests = {"9.14", "9.23", "9.33", "9.42", "9.51", "9.61", "9.71", "9.80", "9.91", "0"};
        // Worked example: day 1 is 914.34 * 1% = 9.1434, giving 9.14; day 2 is (914.34 + 9.14) *
        // 1% = 9.2348, giving 9.23. The tenth day carries no interest.
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < rows.size(); i++) {
            // compareTo is used because BigDecimal.equals also compares scale, so 9.14 and 9.1400
            // would differ.
            assertEquals(0, new BigDecimal(interests[i]).compareTo(rows.get(i).getBigDecimal("leaseliabint")), "day " + (i + 1));
            assertEquals(9_420_007L, rows.get(i).getLong("amortizationperiod_id"));
            total = total.add(rows.get(i).getBigDecimal("leaseliabint"));
        }
        // The interest must add up to exactly 1000 - 914.34 = 85.66, so that rounding leaves no
        // remainder on the liability.
        assertEquals(0, new BigDecimal("85.66").compareTo(total));
        // The first day opens at the present value, and the last day pays the full 1000, which
        // brings the balance to zero.
        assertEquals(0, new BigDecimal("914.34").compareTo(rows.get(0).getBigDecimal("beginbalance")));
        assertEquals(0, new BigDecimal("1000").compareTo(rows.get(9).getBigDecimal("leaseliabpay")));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(9).getBigDecimal("endbalance")));
    }

    /**
     * Midnight of the given yyyy-MM-dd day; Timestamp extends Date, so it can be stored and
     * compared as either.
     */
    private static Date day(String date) {
        return Timestamp.valueOf(date + " 00:00:00");
    }
}
