/*
 * Seeds two real cards and two change field entries whose master id is 0. It then runs the
 * master-id upgrade for CHANGE_ENTRY through the dispatch helper and reads each entry's
 * frealcardmasterid back.
 */
package kd.fi.fa.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fa.business.FaUpgradeMasterIdBillTypeEnum;

class FaBillUpdateCardMasterIdUpgradeServiceImplTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // O1: change-bill rows without a card master id get the master id of their real card (or its own id when it has none).
    @Test
    void fillsTheCardMasterIdOfChangeBillRows() {
        // Card 9_271_031 has master 9_271_030, which its entry should receive.
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid) values (?,?,?)", new Object[]{9_271_031L, "O1-B", 9_271_030L});
        // Card 9_271_032 has master 0, so its entry is expected to get the card's own id.
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid) values (?,?,?)", new Object[]{9_271_032L, "O1-C", 0L});
        String entry = "insert into t_fa_changefieldentry (fentryid, fid, frealcardid, frealcardmasterid) values (?,?,?,?)";
        // Both entries start with master 0 under bill 9_271_040.
        DB.execute(FA, entry, new Object[]{9_271_041L, 9_271_040L, 9_271_031L, 0L});
        DB.execute(FA, entry, new Object[]{9_271_042L, 9_271_040L, 9_271_032L, 0L});

        DispatchServiceHelper.invokeBizService("fi", "fa", "FaBillUpdateCardMasterIdUpgradeService", "executeUpgradeService",
                FaUpgradeMasterIdBillTypeEnum.CHANGE_ENTRY);

        assertEquals(9_271_030L, masterId(9_271_041L));
        assertEquals(9_271_032L, masterId(9_271_042L));
    }

    /**
     * Returns -1 when the entry row is missing, which no assertion accepts.
     */
    private static long masterId(long entryId) {
        return DB.query(FA, "select frealcardmasterid from t_fa_changefieldentry where fentryid = ?", new Object[]{entryId},
                rs -> rs.next() ? rs.getLong(1) : -1L);
    }
}
