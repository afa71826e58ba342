/*
 * Seeds asset books and dated bills on the fa route through DB.execute, builds a FutureBizChecker
 * from an org, a set of cards, a date and a BusyTypeDetailEnum, and checks what it reports.
 * mainBook seeds a depreciation use, a period type, a January 2023 non-adjustment period, and a
 * main book of the org whose current period is that January. check and checkWhenun return an
 * Optional text of the form "bill kind：numbers". checkAndReturnRealCard returns card ids. Each
 * test has its own org and id range.
 */
package kd.fi.fa.business.periodclose;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;

class FutureBizCheckerTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // K3: a change bill dated in or after the period of the given date is reported; an earlier one is not.
    @Test
    void reportsChangeBillsFromThePeriodOfTheDateOn() {
        long org = 9_243_001L;
        long type = 9_243_002L;
        long card = 9_243_030L;
        mainBook(org, 9_243_003L, type, 9_243_011L, 9_243_020L, "K3");
        // A change bill header with its change date. The entry row links it to the card through
        // frealcardid.
        String bill = "insert into t_fa_changebill (fid, fbillno, forgid, fchangedate) values (?,?,?,?)";
        String entry = "insert into t_fa_changefieldentry (fentryid, fid, frealcardid) values (?,?,?)";
        // Dated 10 February 2023, after the January period that contains the check date.
        DB.execute(FA, bill, new Object[]{9_243_040L, "K3-LATER", org, Timestamp.valueOf("2023-02-10 00:00:00")});
        DB.execute(FA, entry, new Object[]{9_243_041L, 9_243_040L, card});
        // Dated 20 December 2022, before the January period begins on 1 January, so it must not be
        // reported.
        DB.execute(FA, bill, new Object[]{9_243_050L, "K3-EARLIER", org, Timestamp.valueOf("2022-12-20 00:00:00")});
        DB.execute(FA, entry, new Object[]{9_243_051L, 9_243_050L, card});

        // The date 15 January falls in the seeded period 1 to 31 January, so reporting starts at 1
        // January. The February bill counts and the December bill does not.
        Optional<String> found = new FutureBizChecker(null, org, Collections.singleton(card), Timestamp.valueOf("2023-01-15 00:00:00"),
                BusyTypeDetailEnum.REAL_CHG).check();

        // The result is the bill-kind label followed by the bill number, with no entry for
        // K3-EARLIER.
        assertEquals("变更单：K3-LATER", found.get());
    }

    // K3: on the new route (the org's changes gathered up to the book's period), the real-card check without a date
    // returns a card made by a split that a split bill of any date lists as a resulting card.
    @Test
    void realCardCheckWithoutDateReturnsTheCardOfALaterSplit() {
        long org = 9_243_201L;
        long type = 9_243_202L;
        long card = 9_243_230L;
        mainBook(org, 9_243_203L, type, 9_243_211L, 9_243_220L, "K3S");
        // A change-gather row for the org in the book's current period puts the checker on the
        // route described in the test comment.
        DB.execute(FA, "insert into t_fa_busy_chg_gather (fid, forgid, fperiodid, fgatheritem) values (?,?,?,?)",
                new Object[]{9_243_221L, org, 9_243_211L, "3"});
        // A card of the org with source flag SPLIT.
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, forgid, fsourceflag) values (?,?,?,?,?)",
                new Object[]{card, "K3S-C", card, org, "SPLIT"});
        // The split bill is dated March 2023, after the book's January period. Header, entry and
        // detail are chained by fid and fentryid, and the detail names the card as a resulting
        // card.
        DB.execute(FA, "insert into t_fa_assetsplitbill (fid, fbillno, forgid, fsplitdate) values (?,?,?,?)",
                new Object[]{9_243_240L, "K3S-SPLIT", org, Timestamp.valueOf("2023-03-10 00:00:00")});
        DB.execute(FA, "insert into t_fa_assetsplitentry (fentryid, fid) values (?,?)", new Object[]{9_243_241L, 9_243_240L});
        DB.execute(FA, "insert into t_fa_assetsplitentry_d (fdetailid, fentryid, frealcardid) values (?,?,?)", new Object[]{9_243_242L, 9_243_241L, card});

        // With a null date, the split's date does not keep the card out of the result.
        assertEquals(Collections.singleton(card),
                new FutureBizChecker(null, org, Collections.singleton(card), null, BusyTypeDetailEnum.REAL_CHG).checkAndReturnRealCard());
    }

    // K3: the unaudit check names the workload records and restart bills of the card audited from the date on.
    @Test
    void unauditCheckNamesLaterAuditedWorkloadAndRestartBills() {
        long org = 9_243_101L;
        long use = 9_243_103L;
        long card = 9_243_130L;
        // The use's number and name are both K3U. The expected text combines K3U with the period
        // number K3U-03.
        DB.execute(FA, "insert into t_fa_depreuse (fid, fnumber, fname) values (?,?,?)", new Object[]{use, "K3U", "K3U"});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber, fenddate) values (?,?,?)",
                new Object[]{9_243_111L, "K3U-03", Timestamp.valueOf("2023-03-31 00:00:00")});
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fdepreuse, fcurrentperiodid, fismainbook) values (?,?,?,?,?)",
                new Object[]{9_243_120L, org, use, 9_243_111L, "1"});
        // The workload record is audited on 20 March, after the check date of 10 March.
        String workload = "insert into t_fa_workload (fid, fbillno, forgid, fdepreuseid, fperiodid, frealcardid, fauditdate) values (?,?,?,?,?,?,?)";
        DB.execute(FA, workload, new Object[]{9_243_140L, "W1", org, use, 9_243_111L, card, Timestamp.valueOf("2023-03-20 00:00:00")});
        // The restart bill audited on 25 March is reported.
        DB.execute(FA, "insert into t_fa_restartrealbill (fid, fbillno, forgid, fauditdate) values (?,?,?,?)",
                new Object[]{9_243_150L, "K3-RS", org, Timestamp.valueOf("2023-03-25 00:00:00")});
        DB.execute(FA, "insert into t_fa_restartentry (fentryid, fid, frealcardid) values (?,?,?)", new Object[]{9_243_151L, 9_243_150L, card});
        // This restart bill is audited on 1 March, before the check date, so it is left out.
        DB.execute(FA, "insert into t_fa_restartrealbill (fid, fbillno, forgid, fauditdate) values (?,?,?,?)",
                new Object[]{9_243_160L, "K3-RS-EARLIER", org, Timestamp.valueOf("2023-03-01 00:00:00")});
        DB.execute(FA, "insert into t_fa_restartentry (fentryid, fid, frealcardid) values (?,?,?)", new Object[]{9_243_161L, 9_243_160L, card});

        // The unaudit variant takes the depreciation use as an extra argument and matches the
        // workload by it.
        Optional<String> found = new FutureBizChecker(null, org, Collections.singleton(card), Timestamp.valueOf("2023-03-10 00:00:00"),
                BusyTypeDetailEnum.FIN_CHG, use).checkWhenun();

        // The workload item comes first, then the restart bill, joined with ';'.
        assertEquals("工作量维护：K3U-K3U-03;资产重启单：K3-RS", found.get());
    }

    /** The org's main book of depreciation use {@code use}, whose current period is January 2023 of type {@code type}. */
    private static void mainBook(long org, long use, long type, long period, long book, String number) {
        // The depreciation use and the period type both take the given number.
        DB.execute(FA, "insert into t_fa_depreuse (fid, fnumber) values (?,?)", new Object[]{use, number});
        DB.execute(FA, "insert into t_bd_periodtype (fid, fnumber) values (?,?)", new Object[]{type, number});
        // A non-adjustment period numbered number-01 and spanning January 2023 is what the
        // checkers compare dates against.
        DB.execute(FA, "insert into t_bd_period (fid, fnumber, ftypeid, fisadjustperiod, fbegindate, fenddate) values (?,?,?,?,?,?)",
                new Object[]{period, number + "-01", type, "0", Timestamp.valueOf("2023-01-01 00:00:00"), Timestamp.valueOf("2023-01-31 00:00:00")});
        // fismainbook '1' marks it as the org's main book. Current period and period type are the
        // ones just seeded.
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fdepreuse, fcurrentperiodid, fperiodtypeid, fismainbook) values (?,?,?,?,?,?)",
                new Object[]{book, org, use, period, type, "1"});
    }
}
