/*
 * Tests the fin-entry upgrade service from start to finish. The seed is an org with two asset
 * books, one flagged as main, a real card, two open fin cards and one ended fin card, plus a fin
 * entry that points at the ended card. The service is then called by name through the dispatch
 * helper with a text naming the org and the card. The card's fin entries are read back in sequence
 * order to check they were rebuilt.
 */
package kd.fi.fa.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;

class AssetCardFinEntryUpgradeServiceImplTest {
    /**
     * Route to the fa database, used by every insert and query in the test.
     */
    private static final DBRoute FA = DBRoute.of("fa");

    // O4: the financial entries of the named card are rebuilt from its current fin cards, the main book's first.
    @Test
    void rebuildsTheFinancialEntriesOfTheNamedCard() {
        long org = 9_274_001L;
        long card = 9_274_030L;
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?,?)", new Object[]{org, "O4-ORG"});
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fismainbook) values (?,?,?)", new Object[]{9_274_011L, org, "0"});
        // Book 9_274_012 is flagged '1' as the main book, so its fin card 9_274_042 is expected at
        // sequence 1.
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fismainbook) values (?,?,?)", new Object[]{9_274_012L, org, "1"});
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, fassetunitid, fisbak) values (?,?,?,?,?)",
                new Object[]{card, "O4-A", card, org, "0"});
        String fin = "insert into t_fa_card_fin (fid, fnumber, fassetbookid, frealcardid, frealcardmasterid, fendperiodid) values (?,?,?,?,?,?)";
        // An end period of 99_999_999_999 marks a version that is still open; 9_274_043 ends at
        // period 9_274_099 and so is not a current fin card.
        DB.execute(FA, fin, new Object[]{9_274_041L, "O4-A", 9_274_011L, card, card, 99_999_999_999L});
        DB.execute(FA, fin, new Object[]{9_274_042L, "O4-A", 9_274_012L, card, card, 99_999_999_999L});
        DB.execute(FA, fin, new Object[]{9_274_043L, "O4-A", 9_274_012L, card, card, 9_274_099L});
        // The existing entry points at the ended fin card, so the assertion shows the old entry is
        // replaced, not kept.
        DB.execute(FA, "insert into t_fa_asset_finentry (fid, fentryid, fseq, ffincardid) values (?,?,?,?)",
                new Object[]{card, 9_274_050L, 1, 9_274_043L});

        DispatchServiceHelper.invokeBizService("fi", "fa", "AssetCardFinEntryUpgradeService", "executeUpgradeService",
                "组织编码:O4-ORG;资产编码:O4-A");

        List<String> entries = DB.query(FA, "select fseq, ffincardid from t_fa_asset_finentry where fid = ? order by fseq",
                new Object[]{card}, rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        // Each row is rendered as 'seq:fincardid', for example '1:9274042'.
                        rows.add(rs.getInt(1) + ":" + rs.getLong(2));
                    }
                    return rows;
                });
        // The main book's card comes first and the other book's card second, while the ended card
        // 9_274_043 no longer appears.
        assertEquals(Arrays.asList("1:9274042", "2:9274041"), entries);
    }
}
