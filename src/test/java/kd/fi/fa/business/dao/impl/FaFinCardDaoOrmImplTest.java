/*
 * Tests two FaFinCardDaoOrmImpl methods on rows written straight through DB.execute on the "fa"
 * route. The first case copies a January fin card into February. The live row should keep its id
 * and move on, while a second row keeps the January values and is closed at February. The second
 * case builds two initial real cards with fin cards in two books and checks which card number
 * checkExistInitCardUnAudited returns.
 */
package kd.fi.fa.business.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class FaFinCardDaoOrmImplTest {

    // J4: copying a fin card of an earlier period into the new period keeps the old version closed at that
    // period, and moves the live card on with its monthly figures cleared and the change applied.
    @Test
    void copyFinCardsKeepsTheOldVersion() {
        DBRoute fa = DBRoute.of("fa");
        long jan = 9_827_001L;
        long feb = 9_827_002L;
        long real = 9_827_010L;
        long use = 9_827_020L;
        long fin = 9_827_030L;
        String period = "insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (?, ?, ?, ?, ?, ?)";
        DB.execute(fa, period, new Object[]{jan, "J4-01", 2023, 1, Timestamp.valueOf("2023-01-01 00:00:00"), Timestamp.valueOf("2023-01-31 00:00:00")});
        DB.execute(fa, period, new Object[]{feb, "J4-02", 2023, 2, Timestamp.valueOf("2023-02-01 00:00:00"), Timestamp.valueOf("2023-02-28 00:00:00")});
        DB.execute(fa, "insert into t_fa_card_real (fid, fmasterid, fnumber) values (?, ?, ?)", new Object[]{real, real, "J4"});
        DB.execute(fa, "insert into t_fa_depreuse (fid, fnumber) values (?, ?)", new Object[]{use, "J4"});
        // The fin card starts with January as both business and booking period, end period id
        // 99_999_999_999, original value 100 and monthly depreciation 10.
        DB.execute(fa, "insert into t_fa_card_fin (fid, fnumber, frealcardid, frealcardmasterid, fdepreuseid, fbizperiodid, fperiodid,"
                + " fendperiodid, ffinaccountdate, foriginalval, fmonthdepre) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{fin, "J4", real, real, use, jan, jan, 99_999_999_999L, Timestamp.valueOf("2023-01-10 00:00:00"),
                        new BigDecimal("100"), new BigDecimal("10")});

        // Arguments are the target period, the depreciation use, the real card ids and a callback
        // run on the live card; the last two are null here. The result maps a real card id to a
        // map from use id to fin card id.
        Map<Long, Map<Long, Long>> copied = new FaFinCardDaoOrmImpl().copyFinCards(feb, use, new Object[]{real},
                c -> c.set("originalval", new BigDecimal("120")), null, null);

        // The returned fin id is the original one, so the live card keeps its identity and the
        // other row is the old version.
        assertEquals(Collections.singletonMap(real, Collections.singletonMap(use, fin)), copied);
        DynamicObject live = BusinessDataServiceHelper.loadSingle(fin, "fa_card_fin");
        // The live card now has feb as business period, the same end period, zero monthly
        // depreciation and the callback's 120.
        assertEquals(feb, live.getLong("bizperiod_id"));
        assertEquals(99_999_999_999L, live.getLong("endperiod_id"));
        assertEquals(0, live.getBigDecimal("monthdepre").signum());
        // compareTo is used because BigDecimal.equals also compares scale, so 120 would not equal
        // 120.00.
        assertEquals(0, new BigDecimal("120").compareTo(live.getBigDecimal("originalval")));
        // The old version is found by master id and end period feb. It keeps January as business
        // period and the pre-change values 100 and 10.
        DynamicObject old = QueryServiceHelper.queryOne("fa_card_fin", "id, bizperiod, originalval, monthdepre",
                new QFilter[]{new QFilter("realcardmasterid", "=", real), new QFilter("endperiod", "=", feb)});
        assertEquals(jan, old.getLong("bizperiod"));
        assertEquals(0, new BigDecimal("100").compareTo(old.getBigDecimal("originalval")));
        assertEquals(0, new BigDecimal("10").compareTo(old.getBigDecimal("monthdepre")));
    }

    // J4: of an org's initial cards still in ADD, only one whose fin card in the given book is unaudited is named;
    // a card audited in that book (and unaudited in another) is not.
    @Test
    void checkExistInitCardUnAuditedNamesOnlyTheBooksUnauditedCards() {
        DBRoute fa = DBRoute.of("fa");
        long org = 9_827_101L;
        long book = 9_827_111L;
        // Both real cards are initial ('1'), original data, not just-real and in status ADD under
        // the same org.
        String real = "insert into t_fa_card_real (fid, fmasterid, fnumber, fassetname, forgid, fisinitialcard, foriginaldata,"
                + " fjustrealcard, fbizstatus) values (?, ?, ?, ?, ?, '1', '1', '0', 'ADD')";
        DB.execute(fa, real, new Object[]{9_827_121L, 9_827_121L, "J4A", "J4A", org});
        DB.execute(fa, real, new Object[]{9_827_122L, 9_827_122L, "J4B", "J4B", org});
        String fin = "insert into t_fa_card_fin (fid, fnumber, frealcardid, fassetbookid, fbillstatus, fbizperiodid)"
                + " values (?, ?, ?, ?, ?, 0)";
        // J4A is audited ('C') in book and unaudited ('A') only in book + 1, while J4B is
        // unaudited in book, so only J4B qualifies.
        DB.execute(fa, fin, new Object[]{9_827_131L, "J4A", 9_827_121L, book, "C"});
        DB.execute(fa, fin, new Object[]{9_827_132L, "J4A", 9_827_121L, book + 1, "A"});
        DB.execute(fa, fin, new Object[]{9_827_133L, "J4B", 9_827_122L, book, "A"});

        // The card number comes back in an Optional; no unaudited card would presumably give an
        // empty one, which is not exercised here.
        assertEquals(Optional.of("J4B"), new FaFinCardDaoOrmImpl().checkExistInitCardUnAudited(org, book));
    }
}
