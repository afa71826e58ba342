/*
 * Seeds a period, a real card and a fin card added in that period. It then runs the report mediate
 * upgrade twice for that period, depreciation use and org, and expects exactly one fa_card_fin
 * report row for the org. Running the upgrade twice checks that a rerun does not add a second row.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class FaRptMediateUpgradeUtilTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // O9: a card added in the period gets one report row with its increase; a second run adds nothing.
    @Test
    void rebuildsTheReportRowOfACardAddedInThePeriod() {
        long org = 9_279_001L;
        long use = 9_279_003L;
        long period = 9_279_011L;
        DB.execute(FA, "insert into t_bd_period (fid, fnumber, fbegindate, fenddate) values (?,?,?,?)", new Object[]{period, "O9-01",
                Timestamp.valueOf("2023-01-01 00:00:00"), Timestamp.valueOf("2023-01-31 00:00:00")});
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, forgid) values (?,?,?,?)",
                new Object[]{9_279_030L, "O9-A", 9_279_030L, org});
        // The fin card's business period and period both equal the upgraded period, and its
        // accumulated depreciation 120 and month depreciation 20 are the figures behind the
        // expected addupdepre.
        DB.execute(FA, "insert into t_fa_card_fin (fid, fnumber, fbillstatus, forg, fdepreuseid, frealcardid, frealcardmasterid, fbizperiodid,"
                + " fperiodid, fendperiodid, foriginaldata, foriginalval, faccumdepre, fmonthdepre) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{9_279_040L, "O9-A", "C", org, use, 9_279_030L, 9_279_030L, period, period, 99_999_999_999L, "0", 1000, 120, 20});

        FaRptMediateUpgradeUtil.upgradeDataByOrg(period, use, org);
        FaRptMediateUpgradeUtil.upgradeDataByOrg(period, use, org);

        DynamicObjectCollection rows = QueryServiceHelper.query("fa_rpt_mediate",
                "sourcetype,changetype,masterid,fincard,originalvalchg,addupdepre", new QFilter[]{new QFilter("org", "=", org)});
        // One row after two runs shows that the second run added nothing.
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals("fa_card_fin", row.getString("sourcetype"));
        // "2" is the same change type the restart and split audits below expect for their
        // increases.
        assertEquals("2", row.getString("changetype"));
        assertEquals(9_279_030L, row.getLong("masterid"));
        assertEquals(9_279_040L, row.getLong("fincard"));
        assertEquals(1000, row.getBigDecimal("originalvalchg").intValue());
        // The expected 100 matches the seeded accumulated depreciation 120 less the month
        // depreciation 20.
        assertEquals(100, row.getBigDecimal("addupdepre").intValue());
    }
}
