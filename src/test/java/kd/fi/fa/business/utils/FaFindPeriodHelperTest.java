/*
 * Seeds one period type on the fi route with three monthly periods and a December adjustment
 * period. It then asks a FaFindPeriodHelper built for that type which period holds each date,
 * where 0 means that no period was found.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class FaFindPeriodHelperTest {

    // S3: the period of a date, found among one period type's non-adjustment periods.
    @Test
    void findsThePeriodContainingADate() {
        long type = 9_106_001L;
        insertPeriod(9_106_011L, type, "2023-01-01", "2023-01-31", "0");
        insertPeriod(9_106_012L, type, "2023-02-01", "2023-02-28", "0");
        insertPeriod(9_106_013L, type, "2023-03-01", "2023-03-31", "0");
        insertPeriod(9_106_014L, type, "2023-12-01", "2023-12-31", "1");

        FaFindPeriodHelper helper = new FaFindPeriodHelper(type);
        assertEquals(9_106_012L, helper.findPeriodIdByDate(Timestamp.valueOf("2023-02-15 00:00:00")));
        // 03-31 and 01-01 equal a period's end and begin dates and still fall inside it, so both
        // bounds are inclusive.
        assertEquals(9_106_013L, helper.findPeriodIdByDate(Timestamp.valueOf("2023-03-31 00:00:00")));
        assertEquals(9_106_011L, helper.findPeriodIdByDate(Timestamp.valueOf("2023-01-01 00:00:00")));
        // before the first period, and in the adjustment period only
        assertEquals(0L, helper.findPeriodIdByDate(Timestamp.valueOf("2022-12-31 00:00:00")));
        // The fisadjustperiod flag '1' is what keeps the December row out of the search.
        assertEquals(0L, helper.findPeriodIdByDate(Timestamp.valueOf("2023-12-15 00:00:00")));
    }

    /**
     * Dates are stored at midnight, and adjust is the string flag '0' or '1' used by the callers.
     */
    private static void insertPeriod(long id, long type, String begin, String end, String adjust) {
        DB.execute(DBRoute.of("fi"), "insert into t_bd_period (fid, ftypeid, fbegindate, fenddate, fisadjustperiod) values (?,?,?,?,?)",
                new Object[]{id, type, Timestamp.valueOf(begin + " 00:00:00"), Timestamp.valueOf(end + " 00:00:00"), adjust});
    }
}
