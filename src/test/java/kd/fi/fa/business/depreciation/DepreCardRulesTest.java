package kd.fi.fa.business.depreciation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// Rules of the A1 engine (DepreCard, DayDepreCard, SystemDepreMethod) on the DepreSeed card: 12000 cost,
// 600 residual, 60 periods, 190 a month. Period 4 (April, 30 days) is depreciated without writing.
class DepreCardRulesTest {
    private static final DBRoute FA = DBRoute.of("fa");

    private static DepreAlgoInter depre(long b, String... updates) throws Exception {
        DepreSeed.book(b);
        for (String sql : updates) {
            DB.execute(FA, sql);
        }
        DepreBook book = new DepreBook(BusinessDataServiceHelper.loadSingle(b + 11, "fa_assetbook"));
        return book.depreFinCards(Collections.singleton(b + 13), false, false, false).get(0);
    }

    private static void assertAmounts(DynamicObject card, String monthDepre, String accumDepre, String depredAmount) {
        assertEquals(monthDepre + "|" + accumDepre + "|" + depredAmount, card.getBigDecimal("monthdepre").stripTrailingZeros()
                .toPlainString() + "|" + card.getBigDecimal("accumdepre").stripTrailingZeros().toPlainString() + "|"
                + card.getBigDecimal("depredamount").stripTrailingZeros().toPlainString());
    }

    // A1: in the last of its 60 periods the card takes all that is left above the residual, 12000 - 11000 - 600 = 400,
    // not the usual 190.
    @Test
    void lastPeriodTakesTheRemainingAmount() throws Exception {
        long b = 7711000L;
        DepreAlgoInter algo = depre(b, "update t_fa_card_fin set fdepredamount = 59, faccumdepre = 11000 where fid = " + (b + 13));
        assertAmounts(algo.getFinCard(), "400", "11400", "60");
    }

    // A1: a card whose accumulated depreciation reached cost less residual (11400) stops with periods still left:
    // nothing more is charged and it needs no depreciation.
    @Test
    void cardAtItsResidualStops() throws Exception {
        long b = 7712000L;
        DepreAlgoInter algo = depre(b, "update t_fa_card_fin set fdepredamount = 50, faccumdepre = 11400, fmonthdepre = 0"
                + " where fid = " + (b + 13));
        assertAmounts(algo.getFinCard(), "0", "11400", "50");
        assertFalse(algo.isNeedDepre());
    }

    // A1: an asset policy marked "no depreciation" stops the card before any calculation: nothing is charged
    // in period 4 and it stays at 380 after 2 periods.
    @Test
    void noDepreciationPolicyStopsTheCard() throws Exception {
        long b = 7713000L;
        DepreAlgoInter algo = depre(b, "update t_fa_assetpolicy set fnodepre = '1' where fentryid = " + (b + 10));
        assertAmounts(algo.getFinCard(), "0", "380", "2");
        assertFalse(algo.isNeedDepre());
    }

    // A1: workload method (type 5), 1000 units in all, 100 used: 30 units entered for period 4 give
    // (12000 - 600) * 30 / 1000 = 342, and the used workload becomes 130.
    @Test
    void workloadMethodChargesTheEnteredWorkload() throws Exception {
        long b = 7714000L;
        DepreAlgoInter algo = depre(b, "update t_fa_depremethod set ftype = '5' where fid = " + (b + 8),
                "insert into t_fa_workload (fid, fbillno, fbillstatus, forgid, fdepreuseid, fperiodid, frealcardid, fworkload)"
                        + " values (" + (b + 30) + ", 'W" + b + "', 'C', " + (b + 4) + ", " + (b + 5) + ", " + (b + 104) + ", "
                        + (b + 12) + ", 30)",
                "update t_fa_card_fin set fpreusingamount = 1000, fdepredamount = 100, faccumdepre = 1140, fmonthdepre = 0"
                        + " where fid = " + (b + 13));
        assertAmounts(algo.getFinCard(), "342", "1482", "130");
    }

    // A1: daily method (type 51, DayDepreCard), 1000 days in all, 100 done: the 30 days of April at
    // (12000 - 600) / 1000 = 11.4 a day give 342, and the days done become 130.
    @Test
    void dailyMethodChargesTheDaysOfThePeriod() throws Exception {
        long b = 7715000L;
        DepreAlgoInter algo = depre(b, "update t_fa_depremethod set ftype = '51' where fid = " + (b + 8),
                "update t_fa_card_fin set fpreusingamount = 1000, fdepredamount = 100, faccumdepre = 1140, fmonthdepre = 0"
                        + " where fid = " + (b + 13));
        assertEquals(DayDepreCard.class, algo.getClass());
        assertAmounts(algo.getFinCard(), "342", "1482", "130");
    }
}
