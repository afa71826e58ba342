/*
 * Covers three FaChangeBillUtil lookups over change types, change bills and fin cards. Rows are
 * seeded with DB.execute on the fa route and loaded back with BusinessDataServiceHelper. The first
 * test reloads the change type after each entry insert, because the detail kind is read from the
 * loaded object's entries. The second test builds a book, two periods and two versions of one fin
 * card to check which version is taken as current.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;

class FaChangeBillUtilTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // G4: a change type's items decide its detail kind; a real-card change bill dated after the period
    // end is found for its card.
    @Test
    void changeTypeDetailAndFutureRealChangeBill() {
        long org = 9_302_001L;
        DB.execute(FA, "insert into t_fa_change_item (fid, fnumber, ftopic) values (?,?,?)", new Object[]{9_302_011L, "G4-1", "fa_card_real"});
        DB.execute(FA, "insert into t_fa_change_item (fid, fnumber, ftopic) values (?,?,?)", new Object[]{9_302_012L, "G4-2", "fa_card_fin"});
        DB.execute(FA, "insert into t_fa_change_type (fid, fnumber) values (?,?)", new Object[]{9_302_021L, "G4-T"});
        DB.execute(FA, "insert into t_fa_change_typeentry (fentryid, fid, fseq, fchangeitemid) values (?,?,?,?)", new Object[]{9_302_031L, 9_302_021L, 1, 9_302_011L});
        // The map mirrors the ftopic values of both change items and is passed along with the
        // loaded type.
        Map<Long, String> topics = new HashMap<>();
        topics.put(9_302_011L, "fa_card_real");
        topics.put(9_302_012L, "fa_card_fin");
        // With only the real-card item attached, the kind is REAL_CHG.
        assertEquals(BusyTypeDetailEnum.REAL_CHG,
                FaChangeBillUtil.getChangeTypeDetail4F7(BusinessDataServiceHelper.loadSingle(9_302_021L, "fa_change_type"), topics));
        // Adding the fin-card item as the second entry turns the kind into REAL_FIN_CHG; the type
        // is reloaded so the new entry is seen.
        DB.execute(FA, "insert into t_fa_change_typeentry (fentryid, fid, fseq, fchangeitemid) values (?,?,?,?)", new Object[]{9_302_032L, 9_302_021L, 2, 9_302_012L});
        assertEquals(BusyTypeDetailEnum.REAL_FIN_CHG,
                FaChangeBillUtil.getChangeTypeDetail4F7(BusinessDataServiceHelper.loadSingle(9_302_021L, "fa_change_type"), topics));

        // The bill is dated 2023-02-10 with type detail REAL_CHG, and its field entry names real
        // card 9302301, which the cards map labels G4-CARD.
        DB.execute(FA, "insert into t_fa_changebill (fid, fbillno, forgid, fchangedate, fchtypedetail) values (?,?,?,?,?)",
                new Object[]{9_302_101L, "G4-B", org, Timestamp.valueOf("2023-02-10 00:00:00"), BusyTypeDetailEnum.REAL_CHG.getValue()});
        DB.execute(FA, "insert into t_fa_changefieldentry (fentryid, fid, fseq, frealcardid) values (?,?,?,?)", new Object[]{9_302_201L, 9_302_101L, 1, 9_302_301L});
        Map<Long, String> cards = new HashMap<>();
        cards.put(9_302_301L, "G4-CARD");
        // Period end 01-31 is before the bill date 02-10, so the card's label is returned. With
        // end 02-28 the bill is no longer in the future, and the result is null rather than an
        // empty set.
        assertEquals(Collections.singleton("G4-CARD"),
                FaChangeBillUtil.checkhaveFutureRealChangeBill(org, Timestamp.valueOf("2023-01-31 00:00:00"), cards));
        assertNull(FaChangeBillUtil.checkhaveFutureRealChangeBill(org, Timestamp.valueOf("2023-02-28 00:00:00"), cards));
    }

    // G4: a real card whose fin card for the book's depreciation use is found in the current period keeps
    // that card; its later version (valid from the next period) does not replace it.
    @Test
    void finCardOfTheCurrentPeriodIsNotReplacedByALaterVersion() {
        long b = 9_303_000L;
        // P1 is the book's current period and P2 follows it; every id is an offset from b, so the
        // rows of this test stay in one range.
        DB.execute(FA, "insert into t_bd_period (fid, fnumber) values (?,?)", new Object[]{b + 1, "P1"});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber) values (?,?)", new Object[]{b + 2, "P2"});
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fdepreuse, fcurrentperiodid) values (?,?,?,?)", new Object[]{b + 3, b + 4, b + 5, b + 1});
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid) values (?,?,?)", new Object[]{b + 6, "G4-R", b + 6});
        String fin = "insert into t_fa_card_fin (fid, fnumber, forg, fassetbookid, fdepreuseid, frealcardmasterid, fbizperiodid, fendperiodid)"
                + " values (?,?,?,?,?,?,?,?)";
        // Version b+7 starts in P1 and ends at P2, while version b+8 starts at P2 with the open
        // end value; both share org, book, use and real card master.
        DB.execute(FA, fin, new Object[]{b + 7, "G4-R", b + 4, b + 3, b + 5, b + 6, b + 1, b + 2});
        DB.execute(FA, fin, new Object[]{b + 8, "G4-R", b + 4, b + 3, b + 5, b + 6, b + 2, 99999999999L});
        Map<Object, DynamicObject> realCards = new HashMap<>();
        realCards.put(b + 6, BusinessDataServiceHelper.loadSingle(b + 6, "fa_card_real"));

        // Result keys join the real card id and the depreciation use id with an underscore, for
        // example 9303006_9303005.
        Map<String, DynamicObject> finCards = FaChangeBillUtil.getFinCardByRealAndBook(Collections.singleton(b + 6), realCards,
                Collections.singleton(BusinessDataServiceHelper.loadSingle(b + 3, "fa_assetbook")), null);

        assertEquals(b + 7, finCards.get((b + 6) + "_" + (b + 5)).getLong("id"));
    }
}
