/*
 * Drives ClearBillGenerateFacade.resetBeforeSave on clear bills loaded from seeded rows and checks
 * what it writes into the bill's detail entries. Each test has a bill that clears half of one fin
 * card on a mid-April date. resetBeforeSave recomputes that entry's depreciation, net amount and
 * residual on the loaded bill in place, so the assertions read the same object and no save is
 * checked. The first test writes every row itself as literal SQL. The others take whole books from
 * DepreSeed and change only what they need.
 */
package kd.fi.fa.business.clear;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;
import kd.fi.fa.business.depreciation.DepreSeed;

class ClearBillGenerateFacadeResetTest {

    // F2: a half clear in April of a straight-line card (12000 cost, 600 residual, 60 periods, 380 done to March)
    // takes April's pre-clear depreciation: accumulated 570, so the entry gets 285 of it and a net amount of
    // 6000 - 285 = 5715.
    @Test
    void partialClearTakesThePreClearDepreciation() throws SQLException {
        // The rows go straight into the stub store's connection as literal SQL; try-with-resources
        // closes the statement once seeding ends.
        try (Statement st = Store.connection().createStatement()) {
            st.execute("insert into t_bd_currency (fid, famtprecision) values (9416001, 2)");
            st.execute("insert into t_bd_periodtype (fid) values (9416002)");
            st.execute("insert into t_bd_periodoutline (fid, foutlinebegindate, foutlineenddate) values (9416003, '2026-01-01', '2026-12-31')");
            // Twelve monthly periods of the year get ids 9416101 to 9416112. Each end date is one
            // day before the next month's start, so every month ends on its real last day.
            for (int m = 1; m <= 12; m++) {
                st.execute(String.format("insert into t_bd_period (fid, fnumber, ftypeid, fperiodoutlineid, fperiodyear,"
                        + " fperiodnumber, fbegindate, fenddate, fisadjustperiod) values (%d, '2026%02d', 9416002, 9416003,"
                        + " 2026, %d, '2026-%02d-01', dateadd(day, -1, dateadd(month, 1, date '2026-%02d-01')), '0')",
                        9416100 + m, m, m, m, m));
            }
            st.execute("insert into t_org_org (fid, fnumber, fname) values (9416004, 'F2', 'F2')");
            st.execute("insert into t_fa_depreuse (fid, fname) values (9416005, 'F2')");
            st.execute("insert into t_fa_assetcategory (fid, flongnumber) values (9416006, 'F2CAT')");
            st.execute("insert into t_fa_usestatus (fid, fisdepre) values (9416007, '1')");
            st.execute("insert into t_fa_depremethod (fid, ftype) values (9416008, '7')");
            st.execute("insert into t_fa_depresystem (fid) values (9416009)");
            st.execute("insert into t_fa_assetpolicy (fentryid, fid, fassetcatid, fdepremethodid, fnodepre, fdepretime)"
                    + " values (9416010, 9416009, 9416006, 9416008, '0', 'CLEAR')");
            // The book's current period is 9416104, April, and its enable period is 9416101,
            // January.
            st.execute("insert into t_fa_assetbook (fid, fname, forgid, fdepreuse, fdepresystemid, fbasecurrencyid,"
                    + " fperiodtypeid, fcurrentperiodid, fenableperiodid) values (9416011, 'F2', 9416004, 9416005, 9416009,"
                    + " 9416001, 9416002, 9416104, 9416101)");
            st.execute("insert into t_fa_card_real (fid, fmasterid, fnumber, fbizstatus, fassetcatid, fusestatusid,"
                    + " frealaccountdate) values (9416012, 9416012, 'F2-1', 'READY', 9416006, 9416007, '2026-01-10')");
            // The fin card has 12000 cost, 600 residual and 60 periods, 2 of them done for 380, so
            // 190 a month. Its business period is March, and 12000 - 380 = 11620 is both its net
            // worth and its net amount.
            st.execute("insert into t_fa_card_fin (fid, fnumber, forg, fassetbookid, fdepreuseid, frealcardid,"
                    + " frealcardmasterid, fdepremethodid, fperiodid, fbizperiodid, fendperiodid, ffinaccountdate,"
                    + " foriginalval, fpreresidualval, fpreusingamount, fdepredamount, faccumdepre, faddupyeardepre,"
                    + " fmonthdepre, fnetworth, fnetamount) values (9416013, 'F2-1', 9416004, 9416011, 9416005, 9416012,"
                    + " 9416012, 9416008, 9416101, 9416103, 99999999999, '2026-01-10', 12000, 600, 60, 2, 380, 380, 190,"
                    + " 11620, 11620)");
            st.execute("insert into t_fa_clrbill (fid, fbillno, fbillstatus, forgid, fclearperiodid, fcleardate, fclearsource)"
                    + " values (9416020, 'F2-CLR', 'A', 9416004, 9416104, '2026-04-15', 'APPLY')");
            // The detail entry clears half, rate 0.5, with asset value and residual already halved
            // to 6000 and 300. The bill's clear period is April, 9416104.
            st.execute("insert into t_fa_clrbillentry_d (fentrysid, fid, fseq, frealcardid, frealcardmasterid, ffincardid, fdepreuseid,"
                    + " fassetbookid, fbizdate, fclearrate, fassetvalue, fdecval, fpreresidualval, fisclearall, fbasecurrencyid)"
                    + " values (9416021, 9416020, 1, 9416012, 9416012, 9416013, 9416005, 9416011, '2026-04-15', 0.5, 6000, 0, 300, '2', 9416001)");
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(9416020L, "fa_clearbill");
        new ClearBillGenerateFacade().resetBeforeSave(bill, true);

        DynamicObject entry = bill.getDynamicObjectCollection("detail_entry").get(0);
        // The entry's method is PRE, and April's depreciation is added before the split. (12000 -
        // 600) / 60 = 190 takes the card to 570 accumulated, half of which, 285, goes to the
        // entry, and the period count moves from 2 to 3.
        assertEquals("PRE", entry.getString("clearmethod"));
        assertEquals(0, new BigDecimal("285").compareTo(entry.getBigDecimal("addupdepre")));
        assertEquals(0, new BigDecimal("3").compareTo(entry.getBigDecimal("depredamount")));
        assertEquals(0, new BigDecimal("5715").compareTo(entry.getBigDecimal("netamount")));
    }

    // F2: half of a card near its end (11300 done, so April takes only the last 100 to 11400, net 600) is cleared
    // with a residual of 200 entered: 300 of net would stay against 400 of residual, so the cleared residual is
    // raised to the cleared net, 6000 - 5700 = 300.
    @Test
    void partialClearRaisesTheResidualWhenTheRestWouldFallBelowIt() throws SQLException {
        // DepreSeed.book seeds one book's records at ids offset from b. The offsets used below are
        // currency b+1, org b+4, depreciation use b+5, book b+11, real card b+12, fin card b+13
        // and period b+104.
        long b = 7719000L;
        DepreSeed.book(b);
        try (Statement st = Store.connection().createStatement()) {
            // Setting the card to 11300 accumulated over 58 periods leaves 12000 - 600 - 11300 =
            // 100 still to depreciate, less than a month's 190. It also leaves 700 of net.
            st.execute("update t_fa_card_fin set fdepredamount = 58, faccumdepre = 11300, fnetworth = 700, fnetamount = 700"
                    + " where fid = " + (b + 13));
            // The bill and its entry get ids b+20 and b+21, and its number is built from b, so
            // bills of different seeded books do not collide.
            st.execute("insert into t_fa_clrbill (fid, fbillno, fbillstatus, forgid, fclearperiodid, fcleardate, fclearsource)"
                    + " values (" + (b + 20) + ", 'R" + b + "', 'A', " + (b + 4) + ", " + (b + 104) + ", '2026-04-15', 'APPLY')");
            st.execute("insert into t_fa_clrbillentry_d (fentrysid, fid, fseq, frealcardid, frealcardmasterid, ffincardid,"
                    + " fdepreuseid, fassetbookid, fbizdate, fclearrate, fassetvalue, fdecval, fpreresidualval, fisclearall,"
                    + " fbasecurrencyid) values (" + (b + 21) + ", " + (b + 20) + ", 1, " + (b + 12) + ", " + (b + 12) + ", "
                    + (b + 13) + ", " + (b + 5) + ", " + (b + 11) + ", '2026-04-15', 0.5, 6000, 0, 200, '2', " + (b + 1) + ")");
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(b + 20, "fa_clearbill");
        new ClearBillGenerateFacade().resetBeforeSave(bill, true);

        DynamicObject entry = bill.getDynamicObjectCollection("detail_entry").get(0);
        // The entered residual of 200 is replaced, not added to: the entry's residual ends equal
        // to its net amount, 300, and its accumulated share is half of 11400.
        assertEquals(0, new BigDecimal("5700").compareTo(entry.getBigDecimal("addupdepre")));
        assertEquals(0, new BigDecimal("300").compareTo(entry.getBigDecimal("netamount")));
        assertEquals(0, new BigDecimal("300").compareTo(entry.getBigDecimal("preresidualval")));
    }

    // F2: one org's clear bill holds cards of two depreciation uses whose books have their own period types; each
    // entry takes April of its own book's type and so the same pre-clear depreciation, 285 of 570.
    @Test
    void eachDepreciationUseTakesThePeriodOfItsOwnType() throws SQLException {
        long b = 7721000L;
        long c = 7722000L;
        // Two identical books are seeded at bases b and c so each has its own ids and its own
        // period type.
        DepreSeed.book(b);
        DepreSeed.book(c);
        try (Statement st = Store.connection().createStatement()) {
            // Book c and its fin card are moved to b's org, so one bill on b's org and clear
            // period can hold entries for both books.
            st.execute("update t_fa_assetbook set forgid = " + (b + 4) + " where fid = " + (c + 11));
            st.execute("update t_fa_card_fin set forg = " + (b + 4) + " where fid = " + (c + 13));
            st.execute("insert into t_fa_clrbill (fid, fbillno, fbillstatus, forgid, fclearperiodid, fcleardate, fclearsource)"
                    + " values (" + (b + 20) + ", 'R" + b + "', 'A', " + (b + 4) + ", " + (b + 104) + ", '2026-04-15', 'APPLY')");
            // One entry per seeded book, each pointing at its own real card, fin card, book,
            // depreciation use and currency by that book's offsets. The entry for b gets seq 1 and
            // the one for c gets seq 2.
            for (long k : new long[]{b, c}) {
                st.execute("insert into t_fa_clrbillentry_d (fentrysid, fid, fseq, frealcardid, frealcardmasterid, ffincardid,"
                        + " fdepreuseid, fassetbookid, fbizdate, fclearrate, fassetvalue, fdecval, fpreresidualval, fisclearall,"
                        + " fbasecurrencyid) values (" + (k + 21) + ", " + (b + 20) + ", " + (k == b ? 1 : 2) + ", " + (k + 12) + ", "
                        + (k + 12) + ", " + (k + 13) + ", " + (k + 5) + ", " + (k + 11) + ", '2026-04-15', 0.5, 6000, 0, 300, '2', "
                        + (k + 1) + ")");
            }
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(b + 20, "fa_clearbill");
        new ClearBillGenerateFacade().resetBeforeSave(bill, true);

        // The two cards are seeded alike, so each entry expects PRE and 285 once it is priced in
        // April of its own book's period type.
        for (DynamicObject entry : bill.getDynamicObjectCollection("detail_entry")) {
            assertEquals("PRE", entry.getString("clearmethod"));
            assertEquals(0, new BigDecimal("285").compareTo(entry.getBigDecimal("addupdepre")));
        }
    }
}
