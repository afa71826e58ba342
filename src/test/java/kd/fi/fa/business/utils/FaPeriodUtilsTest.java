/*
 * Checks two period lookups against rows written with raw SQL. The first case seeds periods and
 * books and asks for the begin dates of each book's enable period, keyed by org and depreciation
 * use, for a set that mixes a seeded org and an org with no books. The second case seeds a default
 * depreciation use, two same-dated periods of different types and two books. Only the period type
 * of the default-use book can then pick the period that holds the org's migration control date.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class FaPeriodUtilsTest {

    // S3: each book's enable period, read by raw SQL, gives the begin date under "org_depreuse".
    @Test
    void startPeriodBeginDatesOfTheOrgsBooks() {
        DB.executeBatch(DBRoute.of("fa"), "insert into t_bd_period (fid, fbegindate) values (?, ?)", Arrays.asList(
                new Object[]{9_204_011L, Timestamp.valueOf("2024-01-01 00:00:00")},
                new Object[]{9_204_012L, Timestamp.valueOf("2024-03-01 00:00:00")}));
        // Book 9204003 belongs to org 9204200, which is not queried, so its period must not appear
        // in the result.
        DB.executeBatch(DBRoute.of("fa"), "insert into t_fa_assetbook (fid, forgid, fdepreuse, fenableperiodid) values (?, ?, ?, ?)",
                Arrays.asList(new Object[]{9_204_001L, 9_204_100L, 1L, 9_204_011L},
                        new Object[]{9_204_002L, 9_204_100L, 2L, 9_204_012L},
                        new Object[]{9_204_003L, 9_204_200L, 1L, 9_204_012L}));

        Map<String, Object> expected = new HashMap<>();
        // Each key joins the org id and the depreciation use id with an underscore: org 9204100
        // with use 1 gives "9204100_1".
        expected.put("9204100_1", Timestamp.valueOf("2024-01-01 00:00:00"));
        expected.put("9204100_2", Timestamp.valueOf("2024-03-01 00:00:00"));
        // Org 9204300 has no book and is expected to add no key, so the result holds exactly the
        // two entries of org 9204100.
        assertEquals(expected, new HashMap<>(FaPeriodUtils.getStartPeriodBeginDateByOrgIds(new HashSet<>(Arrays.asList(9_204_100L, 9_204_300L)))));
    }
    // S3: each org's migration control date gives the period that holds it, of the period type of the org's book
    // under the default depreciation use.
    @Test
    void migrationControlDateGivesThePeriodOfTheDefaultUseBook() {
        DBRoute fa = DBRoute.of("fa");
        DB.execute(fa, "insert into t_fa_depreuse (fid, fnumber, fdefault) values (?, ?, ?)", new Object[]{9_204_301L, "S3", "1"});
        String period = "insert into t_bd_period (fid, ftypeid, fisadjustperiod, fbegindate, fenddate) values (?, ?, ?, ?, ?)";
        DB.execute(fa, period, new Object[]{9_204_311L, 9_204_302L, "0", Timestamp.valueOf("2023-03-01 00:00:00"), Timestamp.valueOf("2023-03-31 00:00:00")});
        // This period has the same dates as the one above but a different period type, so the
        // dates alone cannot tell the two apart.
        DB.execute(fa, period, new Object[]{9_204_312L, 9_204_303L, "0", Timestamp.valueOf("2023-03-01 00:00:00"), Timestamp.valueOf("2023-03-31 00:00:00")});
        String book = "insert into t_fa_assetbook (fid, forgid, fdepreuse, fperiodtypeid) values (?, ?, ?, ?)";
        DB.execute(fa, book, new Object[]{9_204_321L, 9_204_331L, 9_204_301L, 9_204_302L});
        // The second book uses depreciation use 9204304, which is not the default, and points at
        // the other period type.
        DB.execute(fa, book, new Object[]{9_204_322L, 9_204_331L, 9_204_304L, 9_204_303L});
        // The control date 2023-03-20 falls inside both March periods, so the default-use book's
        // period type 9204302 is what leads to period 9204311.
        DB.execute(fa, "insert into t_dmw_controldate (fappid, forgid, fcontroldate) values (?, ?, ?)", new Object[]{"fa", 9_204_331L, "2023-03-20"});

        Map<Long, Map<String, Object>> periods = MigrateServiceUtils.getMigratePeriodDate(Arrays.asList(9_204_331L));

        assertEquals(9_204_311L, periods.get(9_204_331L).get("periodId"));
    }
}
