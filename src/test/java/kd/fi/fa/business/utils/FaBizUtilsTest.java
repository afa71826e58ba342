/*
 * Seeds two consecutive monthly periods and four asset books on the fa route. It then checks three
 * FaBizUtils queries against the same rows: the shared current period, the mismatch message, and
 * whether a date is current. The aligned org's two books both point at January, while the split
 * org has one book in January and one in February. Org ids are plain numbers that appear only in
 * t_fa_assetbook.forgid, since no org row is inserted.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class FaBizUtilsTest {

    // S4: an org's books must share one current period; a date is current only inside the period of every book.
    @Test
    void booksOfAnOrgMustShareTheCurrentPeriod() {
        DBRoute fa = DBRoute.of("fa");
        long aligned = 9_835_001L;
        long split = 9_835_002L;
        long jan = 9_835_010L;
        long feb = 9_835_011L;
        String period = "insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (?, ?, ?, ?, ?, ?)";
        DB.execute(fa, period, new Object[]{jan, "S4-01", 2023, 1, Timestamp.valueOf("2023-01-01 00:00:00"), Timestamp.valueOf("2023-01-31 00:00:00")});
        DB.execute(fa, period, new Object[]{feb, "S4-02", 2023, 2, Timestamp.valueOf("2023-02-01 00:00:00"), Timestamp.valueOf("2023-02-28 00:00:00")});
        String book = "insert into t_fa_assetbook (fid, fnumber, forgid, fcurrentperiodid) values (?, ?, ?, ?)";
        DB.execute(fa, book, new Object[]{9_835_020L, "S4-A1", aligned, jan});
        DB.execute(fa, book, new Object[]{9_835_021L, "S4-A2", aligned, jan});
        DB.execute(fa, book, new Object[]{9_835_022L, "S4-S1", split, jan});
        DB.execute(fa, book, new Object[]{9_835_023L, "S4-S2", split, feb});
        Timestamp midJan = Timestamp.valueOf("2023-01-15 00:00:00");

        // For the aligned org the common period comes back in the curperiod field; for the split
        // org the same call yields null, so callers must check for null before reading curperiod.
        assertEquals(jan, FaBizUtils.checkAllBooksCurPeriod(aligned).getLong("curperiod"));
        assertNull(FaBizUtils.checkOrgBookCurPeriodEqual(aligned));
        // 2023-01-15 lies inside January (01-01 to 01-31), the period of both aligned books, so it
        // is current; for the split org the February book rules it out.
        assertEquals(true, FaBizUtils.isCurrentDate(midJan, aligned));
        assertNull(FaBizUtils.checkAllBooksCurPeriod(split));
        // The split org gets the fixed mismatch message instead of null, which is what the aligned
        // org returns.
        assertEquals("当前核算组织多账簿当前期间不一致。", FaBizUtils.checkOrgBookCurPeriodEqual(split));
        assertEquals(false, FaBizUtils.isCurrentDate(midJan, split));
    }
}
