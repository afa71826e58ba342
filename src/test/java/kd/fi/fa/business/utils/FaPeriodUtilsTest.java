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
        DB.executeBatch(DBRoute.of("fa"), "insert into t_fa_assetbook (fid, forgid, fdepreuse, fenableperiodid) values (?, ?, ?, ?)",
                Arrays.asList(new Object[]{9_204_001L, 9_204_100L, 1L, 9_204_011L},
                        new Object[]{9_204_002L, 9_204_100L, 2L, 9_204_012L},
                        new Object[]{9_204_003L, 9_204_200L, 1L, 9_204_012L}));

        Map<String, Object> expected = new HashMap<>();
        expected.put("9204100_1", Timestamp.valueOf("2024-01-01 00:00:00"));
        expected.put("9204100_2", Timestamp.valueOf("2024-03-01 00:00:00"));
        assertEquals(expected, new HashMap<>(FaPeriodUtils.getStartPeriodBeginDateByOrgIds(new HashSet<>(Arrays.asList(9_204_100L, 9_204_300L)))));
    }
}
