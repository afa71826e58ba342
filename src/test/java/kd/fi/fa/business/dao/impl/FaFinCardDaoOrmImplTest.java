package kd.fi.fa.business.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Map;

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
        DB.execute(fa, "insert into t_fa_card_fin (fid, fnumber, frealcardid, frealcardmasterid, fdepreuseid, fbizperiodid, fperiodid,"
                + " fendperiodid, ffinaccountdate, foriginalval, fmonthdepre) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{fin, "J4", real, real, use, jan, jan, 99_999_999_999L, Timestamp.valueOf("2023-01-10 00:00:00"),
                        new BigDecimal("100"), new BigDecimal("10")});

        Map<Long, Map<Long, Long>> copied = new FaFinCardDaoOrmImpl().copyFinCards(feb, use, new Object[]{real},
                c -> c.set("originalval", new BigDecimal("120")), null, null);

        assertEquals(Collections.singletonMap(real, Collections.singletonMap(use, fin)), copied);
        DynamicObject live = BusinessDataServiceHelper.loadSingle(fin, "fa_card_fin");
        assertEquals(feb, live.getLong("bizperiod_id"));
        assertEquals(99_999_999_999L, live.getLong("endperiod_id"));
        assertEquals(0, live.getBigDecimal("monthdepre").signum());
        assertEquals(0, new BigDecimal("120").compareTo(live.getBigDecimal("originalval")));
        DynamicObject old = QueryServiceHelper.queryOne("fa_card_fin", "id, bizperiod, originalval, monthdepre",
                new QFilter[]{new QFilter("realcardmasterid", "=", real), new QFilter("endperiod", "=", feb)});
        assertEquals(jan, old.getLong("bizperiod"));
        assertEquals(0, new BigDecimal("100").compareTo(old.getBigDecimal("originalval")));
        assertEquals(0, new BigDecimal("10").compareTo(old.getBigDecimal("monthdepre")));
    }
}
