/*
 * Seeds two periods, two merge bills and three merge-in entries through raw SQL, then asks
 * FaMergeBillServiceImpl which real cards the given card masters merged in each period and in
 * which period each was last merged. Master 9301300 is merged in both January and February, master
 * 9301310 only in January.
 */
package kd.fi.fa.business.merge.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class FaMergeBillServiceImplTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // I1: cards merged in a period, and each card's latest merge period per depreciation use.
    @Test
    void mergedCardsAndLatestMergePeriod() {
        long jan = 9_301_001L;
        long feb = 9_301_002L;
        for (long p : new long[]{jan, feb}) {
            // m is 1 or 2, used as period number, month and number suffix.
            int m = (int) (p - 9_301_000L);
            DB.execute(FA, "insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (?,?,?,?,?,?)",
                    new Object[]{p, "I1-0" + m, 2023, m, Timestamp.valueOf("2023-0" + m + "-01 00:00:00"), Timestamp.valueOf("2023-0" + m + "-28 00:00:00")});
        }
        DB.execute(FA, "insert into t_fa_mergebill (fid, fbillno, fmergeperiodid) values (?,?,?)", new Object[]{9_301_101L, "I1-A", jan});
        DB.execute(FA, "insert into t_fa_mergebill (fid, fbillno, fmergeperiodid) values (?,?,?)", new Object[]{9_301_102L, "I1-B", feb});
        // Each entry ties a real card and its master to a bill (fid) and depreciation use 7.
        String in = "insert into t_fa_merge_in (fentryid, fid, fseq, finrealcardid, finrealcardmasterid, findepreuseid) values (?,?,?,?,?,?)";
        DB.execute(FA, in, new Object[]{9_301_201L, 9_301_101L, 1, 9_301_301L, 9_301_300L, 7L});
        DB.execute(FA, in, new Object[]{9_301_202L, 9_301_102L, 1, 9_301_302L, 9_301_300L, 7L});
        DB.execute(FA, in, new Object[]{9_301_203L, 9_301_101L, 2, 9_301_311L, 9_301_310L, 7L});

        FaMergeBillServiceImpl service = new FaMergeBillServiceImpl();
        Set<Long> masters = new HashSet<>();
        masters.add(9_301_300L);
        masters.add(9_301_310L);
        // Cards are picked by their bill's merge period: January holds both masters' cards,
        // February only card 9301302.
        assertEquals(new HashSet<>(java.util.Arrays.asList(9_301_301L, 9_301_311L)), service.findMergedInCards(masters, jan));
        assertEquals(Collections.singleton(9_301_302L), service.findMergedInCards(masters, feb));

        // Keys join depreciation use and master id as "7_9301300"; each value's primary key is the
        // period id.
        Map<String, DynamicObject> latest = service.findCardLatestMergedPeriod(masters);
        assertEquals(2, latest.size());
        // Master 9301300 was merged in January and February, so February is its latest.
        assertEquals(feb, latest.get("7_9301300").getPkValue());
        assertEquals(jan, latest.get("7_9301310").getPkValue());
    }
}
