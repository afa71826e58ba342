/*
 * Checks two voucher lookups against rows in t_ai_daptracker. hasVoucher returns the set of given
 * bills that have a row of the named bill type, and hashVouncherV2 gives a yes or no for the list.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class FaDepreUtilTest {

    // A8: a bill has a voucher when the tracker holds a row of its bill type for it.
    @Test
    void voucherTrackerRowsOfTheBillType() {
        DB.executeBatch(DBRoute.of("fa"), "insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid) values (?, ?, ?, ?)",
                Arrays.asList(new Object[]{9_208_001L, "fa_depre_sum", 9_208_011L, 1L},
                        new Object[]{9_208_002L, "fa_clearbill", 9_208_012L, 2L}));
        List<Object> bills = Arrays.asList(9_208_011L, 9_208_012L, 9_208_013L);

        // Only 9208011 has a fa_depre_sum row; 9208012's row is of another type and 9208013 has
        // none.
        assertEquals(Collections.singleton(9_208_011L), FaDepreUtil.hasVoucher(bills, "fa_depre_sum"));
        assertTrue(FaDepreUtil.hashVouncherV2(bills, "fa_clearbill"));
        // Neither bill in this list has a fa_depre_sum row, so the answer is false.
        assertFalse(FaDepreUtil.hashVouncherV2(Arrays.asList(9_208_012L, 9_208_013L), "fa_depre_sum"));
    }
}
