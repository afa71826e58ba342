/*
 * Seeds the lease tests' rows straight into the database through DB.execute on the "fa" route.
 * Every id is an offset from one base, so tests with different bases can share a database. org
 * must run before terminableContract, because the contract, its book, cards, interest rows and
 * settles refer to the currency base+1 and the periods base+11 to base+13 that org creates. day
 * turns a yyyy-MM-dd string into a midnight Timestamp for date columns.
 */
package kd.fi.fa.business.lease;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Rows shared by the lease job tests: an org with its lease init, a currency, a pay item and monthly periods. */
public final class LeaseSeed {

    /**
     * The route every seed statement and every test query here runs on.
     */
    public static final DBRoute FA = DBRoute.of("fa");

    private LeaseSeed() {
    }

    /** Seeds org {@code base}, currency base+1, pay item base+2 ("P", class A), period type base+3, lease init base+4 (current period February),
     *  and the periods of 2024-01 … 2024-months as base+10+month. */
    public static void org(long base, int months) {
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{base, "ORG" + base});
        DB.execute(FA, "insert into t_bd_currency (fid, famtprecision) values (?, 2)", new Object[]{base + 1});
        DB.execute(FA, "insert into t_fa_payitem (fid, fnumber, faccountingclass) values (?, 'P', 'A')", new Object[]{base + 2});
        // Periods are numbered base+10+month, so base+12 makes February the lease init's current
        // period; it is only present once months is at least 2.
        DB.execute(FA, "insert into t_fa_lease_init (fid, forgid, fperiodtypeid, fcurperiodid) values (?, ?, ?, ?)",
                new Object[]{base + 4, base, base + 3, base + 12});
        // months = 0 inserts no periods; LocalDate.of accepts only months 1 to 12, so larger
        // counts throw.
        for (int m = 1; m <= months; m++) {
            LocalDate begin = LocalDate.of(2024, m, 1);
            // The end is the day before next month's start, e.g. 2024-02-29 in this leap year. The
            // period number is "2024" + m without padding, e.g. "20242".
            DB.execute(FA, "insert into t_bd_period (fid, ftypeid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)"
                    + " values (?, ?, ?, 2024, ?, ?, ?, '0')", new Object[]{base + 10 + m, base + 3, "2024" + m, m,
                        Timestamp.valueOf(begin.atStartOfDay()), Timestamp.valueOf(begin.plusMonths(1).minusDays(1).atStartOfDay())});
        }
    }

    /** Seeds (after {@link #org}) a non-exempt contract base+100 "LC"+base ending 2024-03-31, with its real card, fin card, a change mode base+9
     *  and the org's main book (current period February), an interest detail (rows 02-14, 02-15, 02-29, 03-31:
     *  begin 1005, 1009, 1012, 918; interest 4, 3, 6, 2; pay 100 on 02-29, 50 on 03-31) and the settles -1 .. -3 of January .. March. */
    public static long terminableContract(long base) {
        // feb and mar are the period ids org created for February and March.
        long contract = base + 100, feb = base + 12, mar = base + 13;
        // A version-1 contract that is its own master, with status A, not a backup, a lease
        // liability of 1000 and an original liability of 1020.
        DB.execute(FA, "insert into t_fa_lease_contract_new (fid, fnumber, fbillno, forgid, fcurrencyid, fmasterid, fversion, fsourcetype, fisbak,"
                + " fbizstatus, fleasestartdate, fleaseenddate, fleaseliab, fleaseliabori) values (?, ?, ?, ?, ?, ?, 1, 'A', '0', 'A', ?, ?, 1000, 1020)",
                new Object[]{contract, "LC" + base, "LC" + base, base, base + 1, contract, day("2024-01-01"), day("2024-03-31")});
        DB.execute(FA, "insert into t_fa_changemode (fid, fnumber) values (?, ?)", new Object[]{base + 9, "M" + base});
        DB.execute(FA, "insert into t_fa_depreuse (fid, fnumber, fismainuse) values (?, ?, '1')", new Object[]{base + 5, "U" + base});
        // The org's main book uses the main depreciation use, with February (base+12) as its
        // current period.
        DB.execute(FA, "insert into t_fa_assetbook (fid, fnumber, fmasterid, forgid, fdepreuse, fbasecurrencyid, fcurrentperiodid, fismainbook)"
                + " values (?, ?, ?, ?, ?, ?, ?, '1')", new Object[]{base + 6, "B" + base, base + 6, base, base + 5, base + 1, feb});
        // The real card's source bill is the contract, which ties the card to it.
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, forgid, fassetamount, fbillstatus, fsrcbillid, fisbak)"
                + " values (?, ?, ?, ?, 1, 'C', ?, '0')", new Object[]{base + 7, "R" + base, base + 7, base, contract});
        // The fin card is on the main book and started in January (base+11), with an original
        // value of 1000, accumulated depreciation of 100 and a net value of 900.
        DB.execute(FA, "insert into t_fa_card_fin (fid, fnumber, forg, fassetbookid, fdepreuseid, frealcardid, frealcardmasterid, fbizperiodid,"
                + " fendperiodid, ffinaccountdate, foriginalval, faccumdepre, fnetamount, fbillstatus) values (?, ?, ?, ?, ?, ?, ?, ?, 99999999999, ?, 1000, 100, 900, 'C')",
                new Object[]{base + 8, "R" + base, base, base + 6, base + 5, base + 7, base + 7, base + 11, day("2024-01-01")});
        long detail = base + 200;
        DB.execute(FA, "insert into t_fa_interest_detail (fid, forgid, fleasecontractid, fsourcetype) values (?, ?, ?, 'A')",
                new Object[]{detail, base, contract});
        // Each row holds date, period, begin balance, interest and payment.
        Object[][] rows = {{"2024-02-14", feb, 1005, 4, 0}, {"2024-02-15", feb, 1009, 3, 0}, {"2024-02-29", feb, 1012, 6, 100},
            {"2024-03-31", mar, 918, 2, 50}};
        // The end balance is begin + interest - pay, and each row's end equals the next row's
        // begin: 1005 + 4 = 1009, 1009 + 3 = 1012, 1012 + 6 - 100 = 918, and the last is 918 + 2 -
        // 50 = 870.
        for (int i = 0; i < rows.length; i++) {
            Object[] r = rows[i];
            DB.execute(FA, "insert into t_fa_interest_detail_e (fentryid, fid, fseq, fdate, famortizationperiodid, fsourcetype, fbeginbalance,"
                    + " fleaseliabint, fleaseliabpay, fendbalance, flatestdata) values (?, ?, ?, ?, ?, 'A', ?, ?, ?, ?, '1')",
                    new Object[]{detail + 1 + i, detail, i + 1, day((String) r[0]), r[1], r[2], r[3], r[4],
                        ((Integer) r[2]) + ((Integer) r[3]) - ((Integer) r[4])});
        }
        // Settle i has id contract+i, bill number "LC"+base+"-"+i and period base+10+i, so 1 to 3
        // are January to March, all status C and source A.
        for (int i = 1; i <= 3; i++) {
            DB.execute(FA, "insert into t_fa_lease_rent_settle (fid, fbillno, fleasecontractid, famortizationperiodid, fbillstatus, fsourcetype)"
                    + " values (?, ?, ?, ?, 'C', 'A')", new Object[]{contract + i, "LC" + base + "-" + i, contract, base + 10 + i});
        }
        return contract;
    }

    /**
     * The same midnight conversion as the other lease tests use, shared through static import.
     */
    public static Date day(String date) {
        return Timestamp.valueOf(date + " 00:00:00");
    }
}
