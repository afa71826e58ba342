/*
 * Calls ClearBillGenerateFacade.generateClearBillByApply on a seeded, audited clear application
 * and reads the outcome straight from the tables, so what is checked is what was saved. Each test
 * seeds a real card with one fin card per asset book of the org, and an application entry naming
 * that real card and the quantity to clear. A generated bill is found by fsourcebillid. Its book
 * entries are in t_fa_clrbillentry and its per-card details in t_fa_clrbillentry_d, linked to the
 * book entries by fentryid.
 */
package kd.fi.fa.business.clear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

class ClearBillGenerateFacadeTest {
    /**
     * All seeding and every read go through this one fa route, so the rows the facade saves are
     * visible to the checks.
     */
    private static final DBRoute FA = DBRoute.of("fa");

    // F1: a clear application for 3 of 8 units gives a saved clear bill with the card amounts at rate 3/8,
    // and the book entry of the org's asset book linked to it.
    @Test
    void clearBillFromApplicationTakesThePartOfTheCard() {
        long org = 9_306_001L;
        long currency = 9_306_002L;
        long period = 9_306_003L;
        long depreuse = 9_306_004L;
        long useStatus = 9_306_005L;
        long book = 9_306_010L;
        long realCard = 9_306_020L;
        long finCard = 9_306_030L;
        long apply = 9_306_040L;
        // DB.execute is given its parameters as an explicit Object array, one element per
        // placeholder in order.
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{org, "F1"});
        DB.execute(FA, "insert into t_bd_currency (fid, fnumber, famtprecision) values (?, ?, ?)", new Object[]{currency, "F1-CNY", 2});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (?,?,?,?,?,?)",
                new Object[]{period, "F1-2024-03", 2024, 3, Timestamp.valueOf("2024-03-01 00:00:00"), Timestamp.valueOf("2024-03-31 00:00:00")});
        DB.execute(FA, "insert into t_fa_depreuse (fid, fnumber, fismainuse) values (?, ?, ?)", new Object[]{depreuse, "F1-USE", "1"});
        DB.execute(FA, "insert into t_fa_usestatus (fid, fnumber, fisdepre) values (?, ?, ?)", new Object[]{useStatus, "F1-INUSE", "1"});
        // This is the org's only book, marked main, with the March period as current; the bill's
        // clear period and book entry period are expected to come from it.
        DB.execute(FA, "insert into t_fa_assetbook (fid, fnumber, fmasterid, forgid, fdepreuse, fbasecurrencyid, fcurrentperiodid, fismainbook) values (?,?,?,?,?,?,?,?)",
                new Object[]{book, "F1-BOOK", book, org, depreuse, currency, period, "1"});
        // The real card holds 8 units, of which the application clears 3.
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, forgid, fassetamount, fusestatusid, fbillstatus) values (?,?,?,?,?,?,?)",
                new Object[]{realCard, "F1-0001", realCard, org, new BigDecimal("8"), useStatus, "C"});
        // The fin card has 1000 cost, 200 accumulated, fdecval 0, 800 net amount and 50 residual;
        // each amount is expected to be scaled by 3/8 in the bill.
        DB.execute(FA, "insert into t_fa_card_fin (fid, fnumber, forg, fassetbookid, fdepreuseid, frealcardid, frealcardmasterid, fbizperiodid, fendperiodid,"
                + " foriginalval, faccumdepre, fdecval, fnetamount, fpreresidualval, fbillstatus) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{finCard, "F1-0001", org, book, depreuse, realCard, realCard, period, 99_999_999_999L,
                        new BigDecimal("1000"), new BigDecimal("200"), BigDecimal.ZERO, new BigDecimal("800"), new BigDecimal("50"), "C"});
        // The application has status C and an audit time of 09:30 on the 12th, while its own clear
        // date is the 10th.
        DB.execute(FA, "insert into t_fa_clearapplybill (fid, fbillno, fbillstatus, forgid, fcleardate, fauditdate) values (?,?,?,?,?,?)",
                new Object[]{apply, "F1-APPLY", "C", org, Timestamp.valueOf("2024-03-10 00:00:00"), Timestamp.valueOf("2024-03-12 09:30:00")});
        // The application entry clears 3 of 8 units, with 100 of clear income and 10 of clear
        // fare.
        DB.execute(FA, "insert into t_fa_clearapplyentry (fentryid, fid, fseq, frealcardid, fassetqty, fclearqty, fclearincome, fclearfare) values (?,?,?,?,?,?,?,?)",
                new Object[]{apply + 1, apply, 1, realCard, new BigDecimal("8"), new BigDecimal("3"), new BigDecimal("100"), new BigDecimal("10")});

        new ClearBillGenerateFacade().generateClearBillByApply(apply);

        // Exactly one bill may come from the application; its id then keys the detail and book
        // entry queries.
        List<Object[]> bills = rows("select fid, fbillstatus, fclearsource, fclearperiodid, fcleardate from t_fa_clrbill where fsourcebillid = ?", apply);
        assertEquals(1, bills.size());
        Object billId = bills.get(0)[0];
        assertEquals("A", bills.get(0)[1]);
        assertEquals("APPLY", bills.get(0)[2]);
        assertEquals(period, ((Number) bills.get(0)[3]).longValue());
        // The bill's clear date is expected to be the audit day with its time dropped, not the
        // application's own clear date of the 10th.
        assertEquals(Timestamp.valueOf("2024-03-12 00:00:00").getTime(), ((java.util.Date) bills.get(0)[4]).getTime());

        List<Object[]> details = rows("select fclearqty, fclearrate, fassetvalue, faddupdepre, fnetamount, fpreresidualval, fisclearall, fclearincome, ffincardid"
                + " from t_fa_clrbillentry_d where fid = ?", billId);
        assertEquals(1, details.size());
        Object[] d = details.get(0);
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) d[0]));
        // 3 / 8 = 0.375. Then 1000 × 0.375 = 375.00, 200 × 0.375 = 75.00, 800 × 0.375 = 300.00 and
        // 50 × 0.375 = 18.75, all at the currency's two places.
        assertEquals(0, new BigDecimal("0.375").compareTo((BigDecimal) d[1]));
        assertEquals(0, new BigDecimal("375.00").compareTo((BigDecimal) d[2]));
        assertEquals(0, new BigDecimal("75.00").compareTo((BigDecimal) d[3]));
        assertEquals(0, new BigDecimal("300.00").compareTo((BigDecimal) d[4]));
        assertEquals(0, new BigDecimal("18.75").compareTo((BigDecimal) d[5]));
        assertEquals("2", d[6]);
        // The clear income is expected whole, 100, not scaled by the rate.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) d[7]));
        assertEquals(finCard, ((Number) d[8]).longValue());

        List<Object[]> bookEntries = rows("select fassetbookid, fperiodid from t_fa_clrbillentry where fid = ?", billId);
        assertEquals(1, bookEntries.size());
        assertEquals(book, ((Number) bookEntries.get(0)[0]).longValue());
        // The book entry carries the book's current period, the same March period the bill header
        // takes.
        assertEquals(period, ((Number) bookEntries.get(0)[1]).longValue());
    }

    // F1: for an org with two asset books the card's two fin cards (one a book) are the same real card: the bill
    // gets one book entry each, holding that book's fin card.
    @Test
    void clearBillFromApplicationForAnOrgWithTwoBooks() {
        // All ids share one base per test. The two depreciation use ids, org + 4 + i, appear only
        // as values on the books and fin cards.
        long org = 6_604_001L, currency = 6_604_002L, period = 6_604_003L, book = 6_604_010L, realCard = 6_604_020L, apply = 6_604_040L;
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{org, "F1B"});
        DB.execute(FA, "insert into t_bd_currency (fid, famtprecision) values (?, ?)", new Object[]{currency, 2});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (?,?,?,?,?,?)",
                new Object[]{period, "F1B-2024-03", 2024, 3, Timestamp.valueOf("2024-03-01 00:00:00"), Timestamp.valueOf("2024-03-31 00:00:00")});
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, forgid, fassetamount, fbillstatus) values (?,?,?,?,?,?)",
                new Object[]{realCard, "F1B-0001", realCard, org, BigDecimal.ONE, "C"});
        // Two books for the org, the first marked main, each with its own depreciation use. Each
        // holds a fin card, realCard + 10 + i, of the same real card and number.
        for (int i = 0; i < 2; i++) {
            DB.execute(FA, "insert into t_fa_assetbook (fid, fmasterid, forgid, fdepreuse, fbasecurrencyid, fcurrentperiodid,"
                    + " fismainbook) values (?,?,?,?,?,?,?)", new Object[]{book + i, book + i, org, org + 4 + i, currency, period,
                    i == 0 ? "1" : "0"});
            DB.execute(FA, "insert into t_fa_card_fin (fid, fnumber, forg, fassetbookid, fdepreuseid, frealcardid, frealcardmasterid,"
                    + " fbizperiodid, fendperiodid, foriginalval, fbillstatus) values (?,?,?,?,?,?,?,?,?,?,?)", new Object[]{realCard + 10 + i,
                    "F1B-0001", org, book + i, org + 4 + i, realCard, realCard, period, 99_999_999_999L, new BigDecimal("1000"), "C"});
        }
        DB.execute(FA, "insert into t_fa_clearapplybill (fid, fbillno, fbillstatus, forgid, fcleardate, fauditdate) values (?,?,?,?,?,?)",
                new Object[]{apply, "F1B-APPLY", "C", org, Timestamp.valueOf("2024-03-10 00:00:00"), Timestamp.valueOf("2024-03-12 09:30:00")});
        DB.execute(FA, "insert into t_fa_clearapplyentry (fentryid, fid, fseq, frealcardid, fassetqty, fclearqty) values (?,?,?,?,?,?)",
                new Object[]{apply + 1, apply, 1, realCard, BigDecimal.ONE, BigDecimal.ONE});

        new ClearBillGenerateFacade().generateClearBillByApply(apply);

        // Joins each book entry to its detail rows. Ordering by book id makes row i belong to book
        // book + i, so the loop can check both columns by index.
        List<Object[]> entries = rows("select e.fassetbookid, d.ffincardid from t_fa_clrbill b join t_fa_clrbillentry e on e.fid = b.fid"
                + " join t_fa_clrbillentry_d d on d.fentryid = e.fentryid where b.fsourcebillid = ? order by e.fassetbookid", apply);
        assertEquals(2, entries.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(book + i, ((Number) entries.get(i)[0]).longValue());
            assertEquals(realCard + 10 + i, ((Number) entries.get(i)[1]).longValue());
        }
    }

    // F1: a card whose fin card is booked in a period after the book's current one cannot be cleared yet: the
    // application is refused, naming that card and not the booked one beside it, and no clear bill is saved.
    @Test
    void cardBookedAfterTheCurrentPeriodIsRefused() {
        // The first card's fin card takes later as its business period; the second card's fin card
        // sits in the book's current period.
        long org = 7_718_001L, currency = 7_718_002L, period = 7_718_003L, depreuse = 7_718_004L, later = 7_718_005L;
        long book = 7_718_010L, realCard = 7_718_020L, apply = 7_718_040L;
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{org, "F1R"});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (?,?,?,?,?,?)",
                new Object[]{period, "F1R-2024-03", 2024, 3, Timestamp.valueOf("2024-03-01 00:00:00"), Timestamp.valueOf("2024-03-31 00:00:00")});
        DB.execute(FA, "insert into t_fa_assetbook (fid, fnumber, fmasterid, forgid, fdepreuse, fbasecurrencyid, fcurrentperiodid,"
                + " fismainbook) values (?,?,?,?,?,?,?,?)", new Object[]{book, "F1R-BOOK", book, org, depreuse, currency, period, "1"});
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, forgid, fassetamount, fbillstatus) values (?,?,?,?,?,?),(?,?,?,?,?,?)",
                new Object[]{realCard, "F1R-0001", realCard, org, BigDecimal.ONE, "C", realCard + 1, "F1R-0002", realCard + 1, org, BigDecimal.ONE, "C"});
        DB.execute(FA, "insert into t_fa_card_fin (fid, fnumber, forg, fassetbookid, fdepreuseid, frealcardid, frealcardmasterid,"
                + " fbizperiodid, fendperiodid, foriginalval, fbillstatus) values (?,?,?,?,?,?,?,?,?,?,?),(?,?,?,?,?,?,?,?,?,?,?)", new Object[]{realCard + 10,
                "F1R-0001", org, book, depreuse, realCard, realCard, later, 99_999_999_999L, new BigDecimal("1000"), "C", realCard + 11,
                "F1R-0002", org, book, depreuse, realCard + 1, realCard + 1, period, 99_999_999_999L, new BigDecimal("1000"), "C"});
        DB.execute(FA, "insert into t_fa_clearapplybill (fid, fbillno, fbillstatus, forgid, fcleardate, fauditdate) values (?,?,?,?,?,?)",
                new Object[]{apply, "F1R-APPLY", "C", org, Timestamp.valueOf("2024-03-10 00:00:00"), Timestamp.valueOf("2024-03-12 09:30:00")});
        // Two entries, one unit of each real card, so the in-range card could be cleared on its
        // own.
        DB.execute(FA, "insert into t_fa_clearapplyentry (fentryid, fid, fseq, frealcardid, fassetqty, fclearqty) values (?,?,?,?,?,?),(?,?,?,?,?,?)",
                new Object[]{apply + 1, apply, 1, realCard, BigDecimal.ONE, BigDecimal.ONE, apply + 2, apply, 2, realCard + 1, BigDecimal.ONE, BigDecimal.ONE});

        // The whole call fails with KDBizException. Its exact message names F1R-0001 alone, and
        // the query after it must find no bill for this application at all.
        KDBizException e = assertThrows(KDBizException.class, () -> new ClearBillGenerateFacade().generateClearBillByApply(apply));
        assertEquals("资产编码：F1R-0001对应的财务入账日期晚于账簿当前期间", e.getMessage());
        assertEquals(0, rows("select fid from t_fa_clrbill where fsourcebillid = ?", apply).size());
    }

    /**
     * Runs a query with one bound parameter and copies every row into an Object array sized by the
     * result's column count; JDBC columns are 1-based, hence i + 1. An empty result gives an empty
     * list, which the refusal test counts as zero bills.
     */
    private static List<Object[]> rows(String sql, Object param) {
        return DB.query(FA, sql, new Object[]{param}, rs -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                list.add(row);
            }
            return list;
        });
    }
}
