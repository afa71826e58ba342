/*
 * Checks the link rows that FaCardBotpUtil writes between a fin card and its real card, reading
 * them back as raw SQL results through rows. One test creates the links twice and expects a single
 * row in each link table and one row in the entity's billhead_lk collection. The other test
 * deletes the initial-card links and expects the ordinary tc and tracker rows to survive.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FaCardBotpUtilTest {

    // J10: a fin card gets one link row to its real card in lk, tc and the bill tracker; a second run adds none.
    @Test
    void createBotpRelationLinksFinCardToRealCardOnce() {
        DBRoute fa = DBRoute.of("fa");
        // The real card is its own master (fid equals fmasterid), and the fin card points to it
        // through frealcardid.
        DB.execute(fa, "insert into t_fa_card_real (fid, fmasterid, fnumber) values (?, ?, ?)", new Object[]{9_810_001L, 9_810_001L, "J10"});
        DB.execute(fa, "insert into t_fa_card_fin (fid, fnumber, frealcardid) values (?, ?, ?)", new Object[]{9_810_002L, "J10", 9_810_001L});
        DynamicObject[] finCards = {BusinessDataServiceHelper.loadSingle(9_810_002L, "fa_card_fin")};

        FaCardBotpUtil.createBotpRelation(finCards);
        FaCardBotpUtil.createBotpRelation(finCards);

        // Both source columns of the lk row hold real card id 9810001, which here is also its
        // master id.
        assertEquals("[[9810001, 9810001]]", rows("select fsbillid, fsid from t_fa_card_fin_lk where fid = 9810002"));
        // The tc row's ftid is the fin card itself (9810002) and its source bill is the real card.
        assertEquals("[[9810002, 9810001]]", rows("select ftid, fsbillid from t_fa_card_fin_tc where ftbillid = 9810002"));
        assertEquals("[[9810001]]", rows("select fsbillid from t_botp_billtracker where ftbillid = 9810002"));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(9_810_002L, "fa_card_fin").getDynamicObjectCollection("billhead_lk").size());
    }

    // J10: deleting the initial fin card links of a card keeps its ordinary fin card links (another entity, one table).
    @Test
    void deleteBotp4InitFinCardKeepsTheOrdinaryLinks() {
        DBRoute fa = DBRoute.of("fa");
        DB.execute(fa, "insert into t_fa_card_real (fid, fmasterid, fnumber) values (?, ?, ?)", new Object[]{6_606_001L, 6_606_001L, "J10I"});
        DB.execute(fa, "insert into t_fa_card_fin (fid, fnumber, frealcardid) values (?, ?, ?)", new Object[]{6_606_002L, "J10I", 6_606_001L});
        FaCardBotpUtil.createBotpRelation(new DynamicObject[]{BusinessDataServiceHelper.loadSingle(6_606_002L, "fa_card_fin")});

        // The fin card id is passed as a plain Object array; afterwards the tc and tracker rows
        // created just above must still be there.
        FaCardBotpUtil.deleteBotp4InitFinCard(new Object[]{6_606_002L});

        assertEquals("[[6606001]]", rows("select fsbillid from t_fa_card_fin_tc where ftbillid = 6606002"));
        assertEquals("[[6606001]]", rows("select fsbillid from t_botp_billtracker where ftbillid = 6606002"));
    }

    /**
     * Renders every row as a list of longs, for example [[9810001, 9810001]] for one row of two
     * columns. An empty result gives [], so a wrong row count shows up as a string mismatch.
     */
    private static String rows(String sql) {
        return DB.query(DBRoute.of("fa"), sql, rs -> {
            List<List<Long>> out = new ArrayList<>();
            while (rs.next()) {
                List<Long> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getLong(i));
                }
                out.add(row);
            }
            return out.toString();
        });
    }
}
