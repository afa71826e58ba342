/*
 * Builds a book whose current period is January, one fin card in January, and a pending
 * future-change relation for February. It then runs genCurPeriodFins4futurebus for the book. The
 * assertions read both fin card versions back ordered by business period, newest first, and then
 * check the relation's flag.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class FaFutureChgFinRelUtilsTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // K4: a future-dated change of the next period moves the card into that period, keeps the old version, marks the relation.
    @Test
    void futureChangeCopiesTheCardIntoTheNextPeriod() {
        // Both periods belong to type 9241001, the book's period type, and neither is an
        // adjustment period.
        long jan = 9_241_011L;
        long feb = 9_241_012L;
        long org = 9_241_002L;
        long use = 9_241_003L;
        String period = "insert into t_bd_period (fid, fnumber, ftypeid, fisadjustperiod, fbegindate, fenddate) values (?,?,?,?,?,?)";
        DB.execute(FA, period, new Object[]{jan, "K4-01", 9_241_001L, "0", Timestamp.valueOf("2023-01-01 00:00:00"),
                Timestamp.valueOf("2023-01-31 00:00:00")});
        DB.execute(FA, period, new Object[]{feb, "K4-02", 9_241_001L, "0", Timestamp.valueOf("2023-02-01 00:00:00"),
                Timestamp.valueOf("2023-02-28 00:00:00")});
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fdepreuse, fcurrentperiodid, fperiodtypeid) values (?,?,?,?,?)",
                new Object[]{9_241_020L, org, use, jan, 9_241_001L});
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid) values (?,?,?)", new Object[]{9_241_030L, "K4-A", 9_241_030L});
        // The card starts as January's version with the open end period, isneeddepre '0' and
        // original value 1000.
        DB.execute(FA, "insert into t_fa_card_fin (fid, fnumber, forg, fdepreuseid, frealcardid, frealcardmasterid, fbizperiodid,"
                + " fperiodid, fendperiodid, ffinaccountdate, fisneeddepre, foriginalval) values (?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{9_241_040L, "K4-A", org, use, 9_241_030L, 9_241_030L, jan, jan, 99_999_999_999L,
                        Timestamp.valueOf("2023-01-10 00:00:00"), "0", 1000});
        // The relation ties the same org and depreciation use to February, with fisgenfin and
        // fisdeleted both '0'.
        DB.execute(FA, "insert into t_fa_future_chg_fin_rel (fid, fnumber, forgid, fdepreuseid, fchgdateperiodid, fisgenfin, fisdeleted)"
                + " values (?,?,?,?,?,?,?)", new Object[]{9_241_050L, "K4-A", org, use, feb, "0", "0"});

        FaFutureChgFinRelUtils.genCurPeriodFins4futurebus(9_241_020L);

        DynamicObjectCollection cards = QueryServiceHelper.query("fa_card_fin", "id,bizperiod,endperiod,isneeddepre,originalval",
                new QFilter[]{new QFilter("realcardmasterid", "=", 9_241_030L)}, "bizperiod desc");
        // Two versions exist afterwards: the original id now carries February, and a second row
        // keeps January.
        assertEquals(2, cards.size());
        DynamicObject current = cards.get(0);
        // Id 9241040 stays with the current version, so the kept January state is the newly
        // written row.
        assertEquals(9_241_040L, current.getLong("id"));
        assertEquals(feb, current.getLong("bizperiod"));
        assertTrue(current.getBoolean("isneeddepre"));
        assertEquals(jan, cards.get(1).getLong("bizperiod"));
        // The kept January row is closed with February as its end period.
        assertEquals(feb, cards.get(1).getLong("endperiod"));
        // The original value is carried into the kept version unchanged.
        assertEquals(0, cards.get(1).getBigDecimal("originalval").compareTo(current.getBigDecimal("originalval")));
        assertTrue(QueryServiceHelper.queryOne("fa_future_chg_fin_rel", "isgenfin",
                new QFilter[]{new QFilter("id", "=", 9_241_050L)}).getBoolean("isgenfin"));
    }
}
