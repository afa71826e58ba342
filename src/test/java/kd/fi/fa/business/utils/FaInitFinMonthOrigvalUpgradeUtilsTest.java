/*
 * Seeds one asset book and two fin cards that share an org and depreciation use, runs the fin
 * month original-value upgrade once, then reads both cards back. Only the card whose business
 * period is 0 is expected to come out with its month and year original-value changes zeroed.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class FaInitFinMonthOrigvalUpgradeUtilsTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // O7: the original-value changes of a book's initial fin cards are reset to 0; a card of a later period keeps them.
    @Test
    void resetsTheOriginalValueChangesOfInitialCards() {
        long org = 9_277_001L;
        long use = 9_277_003L;
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fdepreuse) values (?,?,?)", new Object[]{9_277_002L, org, use});
        String fin = "insert into t_fa_card_fin (fid, forg, fdepreuseid, fbizperiodid, fperiodid, fendperiodid, fmonthorigvalchg, fyearorigvalchg)"
                + " values (?,?,?,?,?,?,?,?)";
        // The two cards differ only in business period, 0 here and a real period id on the next
        // card, so the outcome turns on that column alone.
        DB.execute(FA, fin, new Object[]{9_277_041L, org, use, 0L, 0L, 99_999_999_999L, 100, 200});
        DB.execute(FA, fin, new Object[]{9_277_042L, org, use, 9_277_011L, 0L, 99_999_999_999L, 100, 200});

        FaInitFinMonthOrigvalUpgradeUtils.upgradeInitFinMonthOrigvalChg();

        assertEquals("0:0", changes(9_277_041L));
        assertEquals("100:200", changes(9_277_042L));
    }

    /**
     * Formats a card's month and year changes as "month:year" from their integer parts, so 100 and
     * 200 give "100:200". A missing row gives "-", which makes an absent card fail the assertion
     * instead of throwing.
     */
    private static String changes(long fin) {
        return DB.query(FA, "select fmonthorigvalchg, fyearorigvalchg from t_fa_card_fin where fid = ?", new Object[]{fin},
                rs -> rs.next() ? rs.getBigDecimal(1).intValue() + ":" + rs.getBigDecimal(2).intValue() : "-");
    }
}
