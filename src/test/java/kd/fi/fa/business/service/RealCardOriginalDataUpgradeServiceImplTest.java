/*
 * Seeds three master ids whose cards are in different states, runs the original-data marking
 * upgrade once through the dispatch helper, and reads each card's foriginaldata flag back.
 */
package kd.fi.fa.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;

class RealCardOriginalDataUpgradeServiceImplTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // O3: per master id the second real card (else the only one) becomes the original data; a master that has one keeps it.
    @Test
    void marksTheSecondCardOfEachMasterAsOriginal() {
        long org = 9_273_001L;
        // An asset book for the org the cards belong to.
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid) values (?,?)", new Object[]{9_273_002L, org});
        String card = "insert into t_fa_card_real (fid, fnumber, fmasterid, forgid, foriginaldata) values (?,?,?,?,?)";
        // Master 9_273_011 has three cards inserted out of id order; the expected flags single out
        // 9_273_012, which is second in id order.
        DB.execute(FA, card, new Object[]{9_273_013L, "O3-A", 9_273_011L, org, "0"});
        DB.execute(FA, card, new Object[]{9_273_011L, "O3-A", 9_273_011L, org, "0"});
        DB.execute(FA, card, new Object[]{9_273_012L, "O3-A", 9_273_011L, org, "0"});
        // Master 9_273_021 already has an original card, 9_273_022, so its flags should stay
        // unchanged.
        DB.execute(FA, card, new Object[]{9_273_021L, "O3-B", 9_273_021L, org, "0"});
        DB.execute(FA, card, new Object[]{9_273_022L, "O3-B", 9_273_021L, org, "1"});
        // A master with only one card gets that card marked.
        DB.execute(FA, card, new Object[]{9_273_031L, "O3-C", 9_273_031L, org, "0"});

        DispatchServiceHelper.invokeBizService("fi", "fa", "RealCardOriginalDataUpgradeService", "executeUpgradeService");

        assertEquals("010", original(9_273_011L) + original(9_273_012L) + original(9_273_013L));
        assertEquals("01", original(9_273_021L) + original(9_273_022L));
        assertEquals("1", original(9_273_031L));
    }

    /**
     * Returns '-' for a missing card, so the missing card shows up in the joined flags.
     */
    private static String original(long id) {
        return DB.query(FA, "select foriginaldata from t_fa_card_real where fid = ?", new Object[]{id}, rs -> rs.next() ? rs.getString(1) : "-");
    }
}
