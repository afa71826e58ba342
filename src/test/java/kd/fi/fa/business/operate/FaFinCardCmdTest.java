package kd.fi.fa.business.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class FaFinCardCmdTest {

    // J7: once all fin cards of a real card are audited the real card is ready, and a fin card that carries
    // depreciation gets a dynamic record.
    @Test
    void auditMakesTheRealCardReadyAndRecordsTheDynamic() {
        DBRoute fa = DBRoute.of("fa");
        long real = 9_825_001L;
        long ready = 9_825_002L;
        long pending = 9_825_003L;
        DB.execute(fa, "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{9_825_100L, "J7"});
        DB.execute(fa, "insert into t_fa_card_real (fid, fmasterid, fnumber, fbizstatus, fisinitialcard) values (?, ?, ?, ?, ?)",
                new Object[]{real, real, "J7", "ADD", "0"});
        DB.execute(fa, "insert into t_fa_card_real (fid, fmasterid, fnumber, fbizstatus, fisinitialcard) values (?, ?, ?, ?, ?)",
                new Object[]{pending, pending, "J7-P", "ADD", "0"});
        String fin = "insert into t_fa_card_fin (fid, fnumber, forg, frealcardid, frealcardmasterid, fassetbookid, fdepreuseid,"
                + " fbillstatus, faccumdepre, fdecval, ffinaccountdate) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        Timestamp date = Timestamp.valueOf("2023-03-01 00:00:00");
        DB.execute(fa, fin, new Object[]{ready, "J7-1", 9_825_100L, real, real, 9_825_200L, 9_825_300L, "C", new BigDecimal("10"), BigDecimal.ZERO, date});
        DB.execute(fa, fin, new Object[]{9_825_004L, "J7-2", 9_825_100L, pending, pending, 9_825_200L, 9_825_300L, "C", BigDecimal.ZERO, BigDecimal.ZERO, date});
        DB.execute(fa, fin, new Object[]{9_825_005L, "J7-3", 9_825_100L, pending, pending, 9_825_201L, 9_825_301L, "B", BigDecimal.ZERO, BigDecimal.ZERO, date});

        new FaFinCardCmd(new Object[]{ready, 9_825_004L}).doAudit();

        assertEquals("READY", BusinessDataServiceHelper.loadSingle(real, "fa_card_real").getString("bizstatus"));
        assertEquals("ADD", BusinessDataServiceHelper.loadSingle(pending, "fa_card_real").getString("bizstatus"));
        DynamicObject dynamic = QueryServiceHelper.queryOne("fa_card_dynamic", "realcard, depreuse, date, entityname",
                new QFilter[]{new QFilter("realcard", "in", new Long[]{real, pending})});
        assertEquals(real, dynamic.getLong("realcard"));
        assertEquals(9_825_300L, dynamic.getLong("depreuse"));
        assertEquals(date.getTime(), dynamic.getDate("date").getTime());
        assertEquals("fa_card_fin", dynamic.getString("entityname"));
    }
}
