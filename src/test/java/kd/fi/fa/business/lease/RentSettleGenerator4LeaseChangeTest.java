/*
 * Seeds a contract with three settles through raw SQL, builds a new interest detail in memory, and
 * runs RentSettleGenerator4LeaseChange with February as the current period. It then reads the
 * settles back by bill number: January's settle is untouched, and February's and March's are
 * rebuilt from the detail rows of their periods.
 */
package kd.fi.fa.business.lease;

import static kd.fi.fa.business.lease.LeaseSeed.FA;
import static kd.fi.fa.business.lease.LeaseSeed.day;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class RentSettleGenerator4LeaseChangeTest {

    // E2: a change effective in February keeps January's settle, deletes February's and March's and rebuilds them
    // from the new interest detail under the same numbers -2 and -3.
    @Test
    void rebuildsTheSettlesFromTheCurrentPeriodOn() {
        // jan, feb and mar are org + 11 to org + 13, the same ids the seeded settles use as
        // amortization periods (org + 10 + i).
        long org = 9_450_000L, contract = 9_450_100L, jan = org + 11, feb = org + 12, mar = org + 13;
        LeaseSeed.org(org, 3);
        // The contract row is written directly with its own id as master id, so loadSingle can
        // read it back.
        DB.execute(FA, "insert into t_fa_lease_contract_new (fid, fnumber, forgid, fcurrencyid, fmasterid, fversion, fsourcetype)"
                + " values (?, 'LC-E2', ?, ?, ?, 1, 'A')", new Object[]{contract, org, org + 1, contract});
        // One settle per period, numbered LC-E2-1 to -3, each with rent 1 and status C; the rent
        // of 1 tells an untouched settle from a rebuilt one.
        for (int i = 1; i <= 3; i++) {
            DB.execute(FA, "insert into t_fa_lease_rent_settle (fid, fbillno, fleasecontractid, famortizationperiodid, frent, fbillstatus)"
                    + " values (?, ?, ?, ?, 1, 'C')", new Object[]{contract + i, "LC-E2-" + i, contract, org + 10 + i});
        }
        DynamicObject leaseContract = BusinessDataServiceHelper.loadSingle(contract, "fa_lease_contract");
        // The detail is never saved; the generator takes it as an argument, and February has two
        // rows (15th and 29th).
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("fa_interest_detail");
        DynamicObjectCollection rows = detail.getDynamicObjectCollection("detailentry");
        row(rows, day("2024-01-31"), jan, "5", "0", "1005");
        row(rows, day("2024-02-15"), feb, "4", "0", "1009");
        row(rows, day("2024-02-29"), feb, "6", "100", "915");
        row(rows, day("2024-03-31"), mar, "3", "50", "868");

        new RentSettleGenerator4LeaseChange(leaseContract, detail, feb).regenerate();

        // Ordered by bill number so that indexes 0, 1 and 2 are the settles -1, -2 and -3.
        DynamicObjectCollection settles = QueryServiceHelper.query("fa_lease_rent_settle",
                "id, billno, amortizationperiod, rent, interest, principal, endleaseliab, interestdays",
                new QFilter[]{new QFilter("leasecontract", "=", contract)}, "billno");
        assertEquals(3, settles.size());
        // January keeps its id and its seeded rent of 1, so it was neither deleted nor rebuilt.
        assertEquals(contract + 1, settles.get(0).getLong("id"));
        assertEquals(0, BigDecimal.ONE.compareTo(settles.get(0).getBigDecimal("rent")));
        DynamicObject february = settles.get(1), march = settles.get(2);
        assertEquals("LC-E2-2", february.getString("billno"));
        assertEquals(feb, february.getLong("amortizationperiod"));
        // February sums its two rows: rent 0 + 100 = 100, interest 4 + 6 = 10, principal 100 - 10
        // = 90, and the closing liability is the last row's end balance, 915.
        assertEquals(0, new BigDecimal("100").compareTo(february.getBigDecimal("rent")));
        assertEquals(0, new BigDecimal("10").compareTo(february.getBigDecimal("interest")));
        assertEquals(0, new BigDecimal("90").compareTo(february.getBigDecimal("principal")));
        assertEquals(0, new BigDecimal("915").compareTo(february.getBigDecimal("endleaseliab")));
        assertEquals(2, february.getInt("interestdays"));
        assertEquals("LC-E2-3", march.getString("billno"));
        assertEquals(mar, march.getLong("amortizationperiod"));
        // March: principal = payment 50 - interest 3 = 47.
        assertEquals(0, new BigDecimal("47").compareTo(march.getBigDecimal("principal")));
    }

    /**
     * Each row is flagged sourcetype A and latestdata true; amounts come as strings so the
     * BigDecimals are exact.
     */
    private static void row(DynamicObjectCollection rows, Date date, long period, String interest, String pay, String end) {
        DynamicObject row = rows.addNew();
        row.set("date", date);
        row.set("amortizationperiod_id", period);
        row.set("sourcetype", "A");
        row.set("latestdata", true);
        row.set("leaseliabint", new BigDecimal(interest));
        row.set("leaseliabpay", new BigDecimal(pay));
        row.set("endbalance", new BigDecimal(end));
    }
}
