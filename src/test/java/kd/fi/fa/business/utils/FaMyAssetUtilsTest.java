/*
 * Seeds transfer, drawback, requisition and repair rows for one user and expects the pending-bill
 * count for that user to be 6. Every table except requisition also gets a row in another status,
 * so the expected total checks the status filters as well as the sum.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class FaMyAssetUtilsTest {

    // S2: a user's pending bills are the submitted transfers sent and received, the submitted drawbacks,
    // and the drawback, requisition and repair applications in status B.
    @Test
    void pendingBillsOfTheUserAreCounted() {
        DBRoute fa = DBRoute.of("fa");
        long user = 9_834_001L;
        // The first two transfer rows list the user as sender and as receiver, the two sides of a
        // transfer the count covers.
        exec(fa, "insert into t_fa_assettransfer (fid, fsenderid, freceiverid, fbizstatus) values (?, ?, ?, ?)", 9_834_010L, user, 1L, "B");
        exec(fa, "insert into t_fa_assettransfer (fid, fsenderid, freceiverid, fbizstatus) values (?, ?, ?, ?)", 9_834_011L, 1L, user, "B");
        // Same sender as the first row but status C.
        exec(fa, "insert into t_fa_assettransfer (fid, fsenderid, freceiverid, fbizstatus) values (?, ?, ?, ?)", 9_834_012L, user, 1L, "C");
        exec(fa, "insert into t_fa_assetdrawback (fid, fapplierid, fbillstatus, fbizstatus) values (?, ?, ?, ?)", 9_834_020L, user, "B", "B");
        // Drawback in status A for both bill and business status.
        exec(fa, "insert into t_fa_assetdrawback (fid, fapplierid, fbillstatus, fbizstatus) values (?, ?, ?, ?)", 9_834_021L, user, "A", "A");
        exec(fa, "insert into t_fa_asset_requisition (fid, frequisitionuser, fbillstatus) values (?, ?, ?)", 9_834_030L, user, "B");
        exec(fa, "insert into t_fa_apply_repair (fid, fapplierid, fbillstatus) values (?, ?, ?)", 9_834_040L, user, "B");
        exec(fa, "insert into t_fa_apply_repair (fid, fapplierid, fbillstatus) values (?, ?, ?)", 9_834_041L, user, "C");

        assertEquals(6, FaMyAssetUtils.findInDoingMyAssetBillsCountByUserId(user));
    }

    /**
     * Takes the parameters as varargs, so each insert can list them inline without building an
     * Object array.
     */
    private static void exec(DBRoute route, String sql, Object... params) {
        DB.execute(route, sql, params);
    }
}
