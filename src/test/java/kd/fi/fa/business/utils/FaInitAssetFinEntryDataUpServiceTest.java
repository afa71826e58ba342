/*
 * Runs the fin-entry upgrade service on seeded upgrade-log, fin card, real card and entry rows,
 * then checks t_fa_asset_finentry with raw SQL. Each test seeds a SUCCESS row for fa_card_fin in
 * the master-id upgrade log first, and the service returns null in both tests. The first test
 * checks the original-card link and the copy to the backup card. The second checks that a backup
 * that already has entries is left alone.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class FaInitAssetFinEntryDataUpServiceTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // O5: entries point to the initial fin card as their original, and the original backup card gets a copy of them.
    @Test
    void linksTheInitialFinCardAndCopiesEntriesToTheBackupCard() {
        long master = 9_275_030L;
        long backup = 9_275_031L;
        long use = 9_275_003L;
        DB.execute(FA, "insert into t_fa_masterid_upgrade_log (fid, fbilltype, fbizstatus) values (?,?,?)",
                new Object[]{9_275_001L, "fa_card_fin", "SUCCESS"});
        String fin = "insert into t_fa_card_fin (fid, frealcardmasterid, fdepreuseid, fperiodid, fbizperiodid, fendperiodid) values (?,?,?,?,?,?)";
        // Version 9275040 has period and business period 0 and ends at 9275011, while version
        // 9275041 starts at 9275011 with the open end; the expected original is 9275040.
        DB.execute(FA, fin, new Object[]{9_275_040L, master, use, 0L, 0L, 9_275_011L});
        DB.execute(FA, fin, new Object[]{9_275_041L, master, use, 0L, 9_275_011L, 99_999_999_999L});
        // The backup real card shares master 9275030 and is flagged as backup, original data and
        // initial card.
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, fisbak, foriginaldata, fisinitialcard) values (?,?,?,?,?,?)",
                new Object[]{backup, "O5-A", master, "1", "1", "1"});
        // The entry row's fid is the master id, and it references the later fin card 9275041.
        DB.execute(FA, "insert into t_fa_asset_finentry (fid, fentryid, fseq, ffincardid) values (?,?,?,?)",
                new Object[]{master, 9_275_050L, 1, 9_275_041L});

        assertNull(new FaInitAssetFinEntryDataUpService().executeUpgradeService());

        List<String> entries = DB.query(FA, "select fid, fseq, ffincardid, foriginalfincardid from t_fa_asset_finentry where fid in (?,?)"
                + " order by fid", new Object[]{master, backup}, rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        // Each row is rendered as fid:seq:fincard:originalfincard, for example
                        // 9275030:1:9275041:9275040.
                        rows.add(rs.getLong(1) + ":" + rs.getInt(2) + ":" + rs.getLong(3) + ":" + rs.getLong(4));
                    }
                    return rows;
                });
        // Rows are ordered by fid, master before backup; the backup's copy keeps seq 1, the fin
        // card and the original link.
        assertEquals(Arrays.asList(master + ":1:9275041:9275040", backup + ":1:9275041:9275040"), entries);
    }

    // O5: a backup card that already has its entries (an earlier run) gets no second copy.
    @Test
    void backupCardWithEntriesGetsNoSecondCopy() {
        // No fin card rows are seeded here, because only the count of the backup's entries is
        // checked.
        long master = 5_404_030L;
        long backup = 5_404_031L;
        DB.execute(FA, "insert into t_fa_masterid_upgrade_log (fid, fbilltype, fbizstatus) values (?,?,?)",
                new Object[]{5_404_001L, "fa_card_fin", "SUCCESS"});
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, fisbak, foriginaldata, fisinitialcard) values (?,?,?,?,?,?)",
                new Object[]{backup, "O5-B", master, "1", "1", "1"});
        String entry = "insert into t_fa_asset_finentry (fid, fentryid, fseq, ffincardid) values (?,?,?,?)";
        DB.execute(FA, entry, new Object[]{master, 5_404_050L, 1, 5_404_041L});
        DB.execute(FA, entry, new Object[]{backup, 5_404_051L, 1, 5_404_041L});

        assertNull(new FaInitAssetFinEntryDataUpService().executeUpgradeService());

        // The count stays 1, because the backup's existing entry means the master's entry is not
        // copied again.
        assertEquals(Integer.valueOf(1), DB.query(FA, "select count(1) from t_fa_asset_finentry where fid = ?", new Object[]{backup},
                rs -> rs.next() ? rs.getInt(1) : 0));
    }
}
