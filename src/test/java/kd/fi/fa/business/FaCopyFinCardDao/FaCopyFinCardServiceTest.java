/*
 * Integration test of fin card cloning. It inserts a real card, a fin card with original value
 * 100, and one depreciation split detail plus one detail entry that both point at that fin card.
 * It then clones the fin card and saves the clone through the service. The assertions check that
 * the clone gets a new id, keeps the original value, and that both split rows now name the clone's
 * id.
 */
package kd.fi.fa.business.FaCopyFinCardDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FaCopyFinCardServiceTest {

    // J6: a cloned fin card saved through the save operation takes over the depreciation split rows of its source.
    @Test
    void savedCloneTakesOverTheSplitRows() {
        DBRoute fa = DBRoute.of("fa");
        long real = 9_823_001L;
        long fin = 9_823_002L;
        DB.execute(fa, "insert into t_fa_card_real (fid, fmasterid, fnumber) values (?, ?, ?)", new Object[]{real, real, "J6"});
        DB.execute(fa, "insert into t_fa_card_fin (fid, fnumber, frealcardid, foriginalval) values (?, ?, ?, ?)", new Object[]{fin, "J6", real, 100});
        DB.execute(fa, "insert into t_fa_depresplitdetail (fdetailsid, ffincardid) values (?, ?)", new Object[]{9_823_010L, fin});
        DB.execute(fa, "insert into t_fa_depredetailentry (fentryid, fdetailsid, ffincardid) values (?, ?, ?)", new Object[]{9_823_011L, 9_823_010L, fin});

        // Both constructor flags are true here.
        FaCopyFinCardService service = new FaCopyFinCardService(true, true);
        DynamicObject copy = service.clone(BusinessDataServiceHelper.loadSingle(fin, "fa_card_fin"));
        service.saveOperate(new DynamicObject[]{copy}, OperateOption.create());

        long copyId = copy.getLong("id");
        assertNotEquals(fin, copyId);
        // compareTo ignores scale, so a stored 100.00 still matches 100.
        assertEquals(0, BusinessDataServiceHelper.loadSingle(copyId, "fa_card_fin").getBigDecimal("originalval").compareTo(new java.math.BigDecimal(100)));
        // These literal ids are the detail id 9_823_010 and entry id 9_823_011 inserted above.
        assertEquals(copyId, finCardOf("select ffincardid from t_fa_depresplitdetail where fdetailsid = 9823010"));
        assertEquals(copyId, finCardOf("select ffincardid from t_fa_depredetailentry where fentryid = 9823011"));
    }

    private static long finCardOf(String sql) {
        // Returns the first column of the first row, or 0 when no row comes back, so a missing row
        // fails the equality checks.
        return DB.query(DBRoute.of("fa"), sql, rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
