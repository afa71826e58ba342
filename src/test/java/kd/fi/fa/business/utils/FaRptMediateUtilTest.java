/*
 * Audits clear, restart and split bills through the operation service against rows inserted with
 * raw SQL. Each case then reads fa_rpt_mediate by the bill id as source id to check the report row
 * the audit writes. The clear-bill case also unaudits and expects its rows gone. The restart cases
 * check the add change mode and the fin card of the restart period, and the split case checks each
 * new card. Each case seeds its own id range, so its rows do not overlap another case's ids.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class FaRptMediateUtilTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // N4: auditing a clear bill records its cleared values, negated, in the report table; unaudit removes them.
    @Test
    void clearBillAuditRecordsTheDecreaseAndUnauditRemovesIt() {
        long org = 9_264_001L;
        long bill = 9_264_050L;
        // Master data the clear bill and its entry point at: org, depreciation use, currency and
        // change mode.
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?,?)", new Object[]{org, "N4"});
        DB.execute(FA, "insert into t_fa_depreuse (fid, fnumber) values (?,?)", new Object[]{9_264_003L, "N4"});
        DB.execute(FA, "insert into t_bd_currency (fid, fnumber) values (?,?)", new Object[]{9_264_004L, "N4"});
        DB.execute(FA, "insert into t_fa_changemode (fid, fnumber) values (?,?)", new Object[]{9_264_005L, "N4"});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber, fbegindate, fenddate) values (?,?,?,?)", new Object[]{9_264_011L, "N4-01",
                Timestamp.valueOf("2023-01-01 00:00:00"), Timestamp.valueOf("2023-01-31 00:00:00")});
        // The org's main book, with the clear period as its current period.
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fdepreuse, fcurrentperiodid, fismainbook) values (?,?,?,?,?)",
                new Object[]{9_264_020L, org, 9_264_003L, 9_264_011L, "1"});
        // The card is already in CLEAR_ALL, the status a clear bill moves its cards to.
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, forgid, fbizstatus) values (?,?,?,?,?)",
                new Object[]{9_264_030L, "N4-A", 9_264_030L, org, "CLEAR_ALL"});
        // The fin card's account date, 2022-12-01, falls before the January 2023 clear period.
        DB.execute(FA, "insert into t_fa_card_fin (fid, fnumber, forg, fassetbookid, fdepreuseid, frealcardid, frealcardmasterid, fbizperiodid,"
                + " fendperiodid, ffinaccountdate) values (?,?,?,?,?,?,?,?,?,?)", new Object[]{9_264_040L, "N4-A", org, 9_264_020L, 9_264_003L,
                9_264_030L, 9_264_030L, 9_264_011L, 99_999_999_999L, Timestamp.valueOf("2022-12-01 00:00:00")});
        // The bill is inserted directly in status B, with clear date 2023-01-15 inside period
        // 9264011.
        DB.execute(FA, "insert into t_fa_clrbill (fid, fbillno, fbillstatus, forgid, fclearperiodid, fcleardate, fclearsource, fchangemodeid)"
                + " values (?,?,?,?,?,?,?,?)", new Object[]{bill, "N4-CLR", "B", org, 9_264_011L, Timestamp.valueOf("2023-01-15 00:00:00"),
                "MANUAL", 9_264_005L});
        // The detail entry clears the whole card, with fisclearall "1", asset value 1000,
        // accumulated depreciation 300 and decrease value 50; these are the figures expected back
        // negated.
        DB.execute(FA, "insert into t_fa_clrbillentry_d (fentrysid, fid, fseq, frealcardid, frealcardmasterid, ffincardid, fdepreuseid,"
                + " fbasecurrencyid, fassetvalue, faddupdepre, fdecval, fisclearall) values (?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{9_264_051L, bill, 1,
                9_264_030L, 9_264_030L, 9_264_040L, 9_264_003L, 9_264_004L, 1000, 300, 50, "1"});

        assertTrue(OperationServiceHelper.executeOperate("audit", "fa_clearbill", new Object[]{bill}, OperateOption.create()).isSuccess());

        // Report rows are matched by source id, the clear bill's id, both when reading the row and
        // when checking it is gone after unaudit.
        QFilter[] mine = {new QFilter("sourceid", "=", bill)};
        DynamicObject row = QueryServiceHelper.queryOne("fa_rpt_mediate",
                "sourcetype,changetype,sourcebillno,org,period,masterid,fincard,originalvalchg,addupdepre,decvalchg", mine);
        assertEquals("fa_clearbill", row.getString("sourcetype"));
        // Change type "0" for this decrease, against "2" in the increase cases below.
        assertEquals("0", row.getString("changetype"));
        assertEquals("N4-CLR", row.getString("sourcebillno"));
        assertEquals(9_264_030L, row.getLong("masterid"));
        assertEquals(9_264_040L, row.getLong("fincard"));
        // Each value comes back negated: asset value 1000 becomes -1000, accumulated depreciation
        // 300 becomes -300 and decrease value 50 becomes -50.
        assertEquals(-1000, row.getBigDecimal("originalvalchg").intValue());
        assertEquals(-300, row.getBigDecimal("addupdepre").intValue());
        assertEquals(-50, row.getBigDecimal("decvalchg").intValue());

        assertTrue(OperationServiceHelper.executeOperate("unaudit", "fa_clearbill", new Object[]{bill}, OperateOption.create()).isSuccess());
        // Unaudit must leave no report row with this source id.
        assertFalse(QueryServiceHelper.exists("fa_rpt_mediate", mine));
    }

    // N4: auditing a restart bill records each restarted card as an increase under the bill's add change mode.
    @Test
    void restartBillAuditRecordsTheIncrease() {
        long bill = 9_264_150L;
        DB.execute(FA, "insert into t_fa_changemode (fid, fnumber) values (?,?)", new Object[]{9_264_105L, "N4-R"});
        DB.execute(FA, "insert into t_bd_currency (fid, fnumber) values (?,?)", new Object[]{9_264_104L, "N4-R"});
        DB.execute(FA, "insert into t_fa_assetcategory (fid, fnumber) values (?,?)", new Object[]{9_264_106L, "N4-R"});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber) values (?,?)", new Object[]{9_264_111L, "N4-R03"});
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, fassetcatid) values (?,?,?,?)",
                new Object[]{9_264_130L, "N4-R", 9_264_130L, 9_264_106L});
        // The restart bill names change mode 9264105 as its add change mode, and the report row is
        // expected to carry it.
        DB.execute(FA, "insert into t_fa_restartrealbill (fid, fbillno, fbillstatus, forgid, frestartperiodid, faddchangemodeid, frestartdate)"
                + " values (?,?,?,?,?,?,?)", new Object[]{bill, "N4-RS", "B", 9_264_101L, 9_264_111L, 9_264_105L,
                Timestamp.valueOf("2023-03-10 00:00:00")});
        // One entry restores card 9264130 with value 600, which is expected back as the
        // original-value increase.
        DB.execute(FA, "insert into t_fa_restartentry (fentryid, fid, fseq, frealcardid, fentitydepreuseid, fbasecurrencyid, frestassetvalue)"
                + " values (?,?,?,?,?,?,?)", new Object[]{9_264_151L, bill, 1, 9_264_130L, 9_264_103L, 9_264_104L, 600});

        assertTrue(OperationServiceHelper.executeOperate("audit", "fa_restartrealbill", new Object[]{bill}, OperateOption.create()).isSuccess());

        DynamicObject row = QueryServiceHelper.queryOne("fa_rpt_mediate", "changemode,changetype,masterid,originalvalchg",
                new QFilter[]{new QFilter("sourceid", "=", bill)});
        // The change mode comes from the bill's faddchangemodeid.
        assertEquals(9_264_105L, row.getLong("changemode"));
        assertEquals("2", row.getString("changetype"));
        assertEquals(9_264_130L, row.getLong("masterid"));
        assertEquals(600, row.getBigDecimal("originalvalchg").intValue());
    }

    // N4: auditing a restart bill records the restored values as an increase, with the card's fin card of the
    // restart period.
    @Test
    void restartBillAuditRecordsTheFinCardOfThePeriod() {
        // All ids in this case are offsets from base 6611000: card b + 30 is 6611030 and its fin
        // card b + 40 is 6611040.
        long b = 6_611_000L;
        DB.execute(FA, "insert into t_bd_currency (fid, fnumber) values (?,?)", new Object[]{b + 4, "N4R"});
        DB.execute(FA, "insert into t_fa_changemode (fid, fnumber) values (?,?)", new Object[]{b + 5, "N4R"});
        DB.execute(FA, "insert into t_fa_assetcategory (fid, fnumber) values (?,?)", new Object[]{b + 6, "N4R"});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber) values (?,?)", new Object[]{b + 11, "N4R-05"});
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, fassetcatid) values (?,?,?,?)",
                new Object[]{b + 30, "N4R-A", b + 30, b + 6});
        // This fin card's business period is the restart period b + 11, and it is the fin card the
        // report row must name.
        DB.execute(FA, "insert into t_fa_card_fin (fid, fnumber, frealcardid, fbizperiodid, foriginaldata) values (?,?,?,?,'0')",
                new Object[]{b + 40, "N4R-A", b + 30, b + 11});
        DB.execute(FA, "insert into t_fa_restartrealbill (fid, fbillno, fbillstatus, frestartdate, frestartperiodid, faddchangemodeid)"
                + " values (?,?,'B',?,?,?)", new Object[]{b + 50, "N4R", Timestamp.valueOf("2024-05-10 00:00:00"), b + 11, b + 5});
        // The restored value 1000 is a literal in the SQL and is expected back as the
        // original-value increase.
        DB.execute(FA, "insert into t_fa_restartentry (fentryid, fid, fseq, frealcardid, fbasecurrencyid, frestassetvalue)"
                + " values (?,?,1,?,?,1000)", new Object[]{b + 51, b + 50, b + 30, b + 4});

        assertTrue(OperationServiceHelper.executeOperate("audit", "fa_restartrealbill", new Object[]{b + 50}, OperateOption.create()).isSuccess());

        DynamicObject row = QueryServiceHelper.queryOne("fa_rpt_mediate", "changetype,fincard,originalvalchg",
                new QFilter[]{new QFilter("sourceid", "=", b + 50)});
        assertEquals("2", row.getString("changetype"));
        // The restart entry names no fin card, so the expected b + 40 can only come from matching
        // the card and the restart period.
        assertEquals(b + 40, row.getLong("fincard"));
        assertEquals(1000, row.getBigDecimal("originalvalchg").intValue());
    }

    // N4: auditing a split bill of two cards records each new card with its fin card, under either split card.
    @Test
    void splitBillAuditRecordsTheFinCardOfEveryNewCard() {
        // Base 5405000. For split entry k, the kept card is b + 30 + 2k, the made card is one
        // above it, and each card's fin card is 10 higher.
        long b = 5_405_000L;
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?,?)", new Object[]{b + 1, "N4S"});
        DB.execute(FA, "insert into t_fa_depreuse (fid, fnumber) values (?,?)", new Object[]{b + 3, "N4S"});
        DB.execute(FA, "insert into t_bd_currency (fid, fnumber) values (?,?)", new Object[]{b + 4, "N4S"});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber) values (?,?)", new Object[]{b + 11, "N4S-03"});
        DB.execute(FA, "insert into t_fa_assetsplitbill (fid, fbillno, fbillstatus, forgid, fsplitperiod, fsplitdate) values (?,?,'B',?,?,?)",
                new Object[]{b + 50, "N4S", b + 1, b + 11, Timestamp.valueOf("2023-03-10 00:00:00")});
        for (int k = 0; k < 2; k++) {
            // k = 0 gives kept 5405030 and made 5405031, and k = 1 gives kept 5405032 and made
            // 5405033, so ids never collide across entries.
            long kept = b + 30 + 2 * k;
            long made = kept + 1;
            DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid) values (?,?,?)", new Object[]{kept, "N4S-K" + k, kept});
            DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid) values (?,?,?)", new Object[]{made, "N4S-M" + k, made});
            DB.execute(FA, "insert into t_fa_card_fin (fid, fnumber, frealcardid) values (?,?,?)", new Object[]{kept + 10, "N4S-K" + k, kept});
            DB.execute(FA, "insert into t_fa_card_fin (fid, fnumber, frealcardid) values (?,?,?)", new Object[]{made + 10, "N4S-M" + k, made});
            // One split entry per kept card, with before-split original value 1000; the detail
            // rows below part it into 600 for the kept card and 400 for the new card.
            DB.execute(FA, "insert into t_fa_assetsplitentry (fentryid, fid, fseq, frealcardid, fbef_originalval, fbef_accumdepre, fbef_decval)"
                    + " values (?,?,?,?,1000,0,0)", new Object[]{b + 51 + k, b + 50, k + 1, kept});
            String sub = "insert into t_fa_assetsplitentry_d (fdetailid, fentryid, fseq, frealcardid, faft_fincardid, fdepreuseid, fcardnumber,"
                    + " faft_currencyid, faft_originalval, faccumdepre, faft_decval) values (?,?,?,?,?,?,?,?,?,0,0)";
            DB.execute(FA, sub, new Object[]{b + 61 + 2 * k, b + 51 + k, 1, kept, kept + 10, b + 3, "N4S-K" + k, b + 4, 600});
            // The new card's detail row has a null after-split fin card id, unlike the kept card's
            // row, which names kept + 10; the assertion below still expects the made card's fin
            // card.
            DB.execute(FA, sub, new Object[]{b + 62 + 2 * k, b + 51 + k, 2, made, null, b + 3, "N4S-M" + k, b + 4, 400});
        }

        assertTrue(OperationServiceHelper.executeOperate("audit", "fa_assetsplitbill", new Object[]{b + 50}, OperateOption.create()).isSuccess());

        for (int k = 0; k < 2; k++) {
            DynamicObject row = QueryServiceHelper.queryOne("fa_rpt_mediate", "changetype,fincard,originalvalchg",
                    new QFilter[]{new QFilter("sourceid", "=", b + 50), new QFilter("assetnumber", "=", "N4S-M" + k)});
            assertEquals("2", row.getString("changetype"));
            // b + 41 + 2k is made + 10, which is 5405041 for k = 0 and 5405043 for k = 1.
            assertEquals(b + 41 + 2 * k, row.getLong("fincard"));
            assertEquals(400, row.getBigDecimal("originalvalchg").intValue());
        }
    }
}
