/*
 * Builds an org whose bill parameter turns current-period split on, a master real card with its
 * original backup, and original fin cards on the master, then audits and unaudits them through
 * FaFinCardCmd directly. splitOrgCard holds the setup both tests share, while exec and rows wrap
 * DB calls on the fa route. rows renders a whole result as the toString of nested lists, so each
 * assertion compares a full result set as one string.
 */
package kd.fi.fa.business.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.fa.business.utils.FaBillParamUtils;

class FaFinCardCmdTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // J7: with current-period split on, auditing an original fin card creates the latest card on the master real
    // card (with its attachment) and closes the original on the original real card; unauditing undoes both.
    @Test
    void auditCreatesTheLatestCardAndUnauditRemovesIt() {
        long org = 9_825_001L;
        long master = 9_825_010L;
        long original = 9_825_011L;
        long fin = 9_825_020L;
        long period = 9_825_030L;
        splitOrgCard(org, master, original, "J7");
        exec("insert into t_fa_assetbook (fid, fnumber, forgid, fdepreuse) values (?, ?, ?, ?)", 9_825_003L, "J7", org, 9_825_004L);
        // An audited original fin card (foriginaldata "1") on the master real card, with an open
        // end period and accumulated depreciation 5.
        exec("insert into t_fa_card_fin (fid, fnumber, forg, frealcardid, frealcardmasterid, fassetbookid, fdepreuseid, fbillstatus,"
                + " foriginaldata, fperiodid, fendperiodid, faccumdepre) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                fin, "J7", org, master, master, 9_825_003L, 9_825_004L, "C", "1", period, 99_999_999_999L, new BigDecimal("5"));
        // The master card's fin entry points both its current and its original fin card at the
        // seeded card, so the audit has an entry to repoint to the latest card.
        exec("insert into t_fa_asset_finentry (fentryid, fid, ffincardid, foriginalfincardid) values (?, ?, ?, ?)", 9_825_040L, master, fin, fin);
        // The attachment is tied to the fin card by bill type and by the card id written as a
        // string in finterid.
        exec("insert into t_bd_attachment (fid, fnumber, fbilltype, finterid, fattachmentname) values (?, ?, ?, ?, ?)",
                9_825_050L, "J7", "fa_card_fin", String.valueOf(fin), "j7.pdf");

        new FaFinCardCmd(new Object[]{fin}).doAudit();

        // The entry now holds the latest card's id; stripping every non-digit from the "[[id]]"
        // string leaves just that id.
        long latest = Long.parseLong(rows("select ffincardid from t_fa_asset_finentry where fentryid = 9825040").replaceAll("\\D", ""));
        // Ordered by end period: the original now sits on the original real card 9825011 with end
        // period 9825030, the period id, and the latest card takes the master with the open end
        // period.
        assertEquals("[[9825011, 9825030], [9825010, 99999999999]]",
                rows("select frealcardid, fendperiodid from t_fa_card_fin where frealcardmasterid = 9825010 order by fendperiodid"));
        // An attachment of the same name whose finterid is not the original card's id must belong
        // to the latest card, so the attachment was copied.
        assertEquals("[[" + latest + "]]", rows("select finterid from t_bd_attachment where fattachmentname = 'j7.pdf' and finterid <> '9825020'"));
        assertEquals("[[READY]]", rows("select fbizstatus from t_fa_card_real where fid = 9825010"));

        new FaFinCardCmd(new Object[]{fin}).doUnaudit();

        // After unaudit only the original remains, back on the master with the open end period;
        // the entry points at it again and the real card status returns to ADD.
        assertEquals("[[9825020, 99999999999]]", rows("select fid, fendperiodid from t_fa_card_fin where frealcardmasterid = 9825010"));
        assertEquals("[[9825020]]", rows("select ffincardid from t_fa_asset_finentry where fentryid = 9825040"));
        assertEquals("[[ADD]]", rows("select fbizstatus from t_fa_card_real where fid = 9825010"));
    }

    // J7: auditing together the two original fin cards (two depreciation uses) of one real card closes both on the
    // original real card and links both to it in tc, not only the last one read.
    @Test
    void auditClosesEveryOriginalCardOfOneRealCard() {
        long org = 9_826_001L;
        long master = 9_826_010L;
        long original = 9_826_011L;
        long period = 9_826_030L;
        splitOrgCard(org, master, original, "J7B");
        // The loop makes use 1 and use 2: books 9826004 and 9826005, depreciation uses 9826006 and
        // 9826007, and fin cards 9826021 and 9826022.
        for (long use = 1; use <= 2; use++) {
            exec("insert into t_fa_assetbook (fid, fnumber, forgid, fdepreuse) values (?, ?, ?, ?)", 9_826_003L + use, "J7B", org, 9_826_005L + use);
            exec("insert into t_fa_card_fin (fid, fnumber, forg, frealcardid, frealcardmasterid, fassetbookid, fdepreuseid, fbillstatus,"
                    + " foriginaldata, fperiodid, fendperiodid, faccumdepre) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    9_826_020L + use, "J7B", org, master, master, 9_826_003L + use, 9_826_005L + use, "C", "1", period, 99_999_999_999L, BigDecimal.ZERO);
        }

        new FaFinCardCmd(new Object[]{9_826_021L, 9_826_022L}).doAudit();

        // Both cards moved to the original real card 9826011 and closed at period 9826030.
        assertEquals("[[9826021, 9826011, 9826030], [9826022, 9826011, 9826030]]",
                rows("select fid, frealcardid, fendperiodid from t_fa_card_fin where fid in (9826021, 9826022) order by fid"));
        // Each card gets its own row in the tc table, with ftid the fin card and fsid the original
        // real card.
        assertEquals("[[9826021, 9826011], [9826022, 9826011]]",
                rows("select ftid, fsid from t_fa_card_fin_tc where ftid in (9826021, 9826022) order by ftid"));
    }

    /**
     * An org (id org) with current-period split on (its parameter org + 1) and a real card: the master card and its
     * original backup.
     */
    private static void splitOrgCard(long org, long master, long original, String number) {
        exec("insert into t_org_org (fid, fnumber) values (?, ?)", org, number);
        // The parameter row is found by the fin cloud and fa app constants with key
        // split.currentperiod.enable; value "true" with fenable "1" switches the split on for this
        // org.
        exec("insert into t_fa_billparam (fid, fbizcloud, fbizapp, fparam, forgid, fvalue, fenable, fentityid) values (?, ?, ?, ?, ?, ?, ?, ?)",
                org + 1, FaBillParamUtils.CLOUD_ID_FIN, FaBillParamUtils.APP_ID_FA, "split.currentperiod.enable", org, "true", "1", " ");
        String real = "insert into t_fa_card_real (fid, fmasterid, fnumber, fisbak, foriginaldata, fbizstatus) values (?, ?, ?, ?, ?, ?)";
        // The master card is not a backup (fisbak 0, foriginaldata 0); the original is a backup
        // (fisbak 1, foriginaldata 1) filed under the master's id.
        exec(real, master, master, number, "0", "0", "ADD");
        exec(real, original, master, number, "1", "1", "ADD");
    }

    private static void exec(String sql, Object... params) {
        DB.execute(FA, sql, params);
    }

    /**
     * Rows and columns keep query order, so the expected strings depend on each query's order by
     * clause.
     */
    private static String rows(String sql) {
        return DB.query(FA, sql, rs -> {
            List<List<Object>> out = new ArrayList<>();
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                out.add(row);
            }
            return out.toString();
        });
    }
}
