/*
 * Runs the original-data upgrade on seeded orgs and checks what it writes; seedOrg builds one org
 * with ids at fixed offsets from the org id. The first test checks the backup real card, the
 * original fin copy with its figures and attachment, the org's status row, the split parameter and
 * the released lock. The second test plants a lock row first and checks that the run upgrades
 * nothing. The lock is the t_fa_billparam row 'original.upgrade.lock', read through upgradeLocked.
 */
package kd.fi.fa.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class FaOriginalDataUpgradeServiceTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // O2: the org's real card gets an original backup, its fin card of the period an original copy without this month's
    // depreciation and with the fin card's attachment.
    @Test
    void splitsTheOrgsCardsIntoOriginalRows() {
        // These ids match seedOrg's offsets, period org+10 and real card org+29; the fin card is
        // org+39 = 9_272_040.
        long org = 9_272_001L;
        long period = 9_272_011L;
        long real = 9_272_030L;
        seedOrg(org);
        // finterid holds fin card id 9_272_040 as text, which ties the attachment to that card.
        DB.execute(FA, "insert into t_bd_attachment (fid, fbilltype, finterid, fattachmentname) values (?,?,?,?)",
                new Object[]{9_272_050L, "fa_card_fin", "9272040", "O2.pdf"});

        FaOriginalDataUpgradeService.getInstance().run();

        // A successful run leaves no lock behind.
        assertFalse(FaOriginalDataUpgradeService.getInstance().upgradeLocked());
        assertEquals("SUCCESS", QueryServiceHelper.queryOne("fa_upgraded_assetbook", "status",
                new QFilter[]{new QFilter("org", "=", org)}).getString("status"));
        // Row org+4 is the split.currentperiod.enable parameter seeded as 'false'; the run sets it
        // to 'true'.
        assertEquals("true", QueryServiceHelper.queryOne("fa_billparam", "value", new QFilter[]{new QFilter("id", "=", 9_272_005L)})
                .getString("value"));
        // The backup is the other real card that shares the master id.
        DynamicObject backup = QueryServiceHelper.queryOne("fa_card_real", "id,isbak,originaldata",
                new QFilter[]{new QFilter("masterid", "=", real), new QFilter("id", "!=", real)});
        assertEquals(true, backup.getBoolean("isbak"));
        assertEquals(true, backup.getBoolean("originaldata"));
        // The original fin card is found by master id together with the originaldata flag.
        DynamicObject original = QueryServiceHelper.queryOne("fa_card_fin", "id,realcard,bizperiod,endperiod,accumdepre,monthdepre,networth",
                new QFilter[]{new QFilter("realcardmasterid", "=", real), new QFilter("originaldata", "=", true)});
        // The original fin card hangs under the backup real card, not the live one.
        assertEquals(backup.getLong("id"), original.getLong("realcard"));
        assertEquals(period, original.getLong("endperiod"));
        // Worked numbers: accumulated 100 less the month's 10 gives 90, monthly depreciation
        // becomes 0, and net value is 1000 - 90 = 910.
        assertEquals(90, original.getBigDecimal("accumdepre").intValue());
        assertEquals(0, original.getBigDecimal("monthdepre").intValue());
        assertEquals(910, original.getBigDecimal("networth").intValue());
        // The attachment is copied under the original fin card's id.
        assertEquals("O2.pdf", QueryServiceHelper.queryOne("bos_attachment", "fattachmentname", new QFilter[]{
                new QFilter("fbilltype", "=", "fa_card_fin"), new QFilter("finterid", "=", original.getString("id"))}).getString("fattachmentname"));
    }

    // O2: a run that finds another run's lock row upgrades nothing and leaves that lock in place.
    @Test
    void aRunRefusedByTheLockLeavesIt() {
        long org = 9_272_101L;
        seedOrg(org);
        // A lock row set as another run would leave it.
        DB.execute(FA, "insert into t_fa_billparam (fid, fparam, fvalue) values (100000, 'original.upgrade.lock', 'true')");
        try {
            FaOriginalDataUpgradeService.getInstance().run();

            // The lock this run did not take is still set.
            assertTrue(FaOriginalDataUpgradeService.getInstance().upgradeLocked());
            // The org gets no upgrade status row, so it was skipped.
            assertFalse(QueryServiceHelper.exists("fa_upgraded_assetbook", new QFilter[]{new QFilter("org", "=", org)}));
        } finally {
            // Deleting the row lets later runs on the same database go ahead.
            DB.execute(FA, "delete from t_fa_billparam where fid = 100000");
        }
    }

    /** An org with a period, its book, the split parameter off, an original real card and its fin card of the period. */
    private static void seedOrg(long org) {
        // All ids are offsets from org so that each test's rows stay apart: org+4 is the parameter
        // row and org+39 the fin card.
        long type = org + 1, use = org + 2, period = org + 10, book = org + 19, real = org + 29;
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?,?)", new Object[]{org, "O2-" + org});
        DB.execute(FA, "insert into t_bd_periodtype (fid, fnumber) values (?,?)", new Object[]{type, "O2-" + org});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber, ftypeid, fbegindate, fenddate) values (?,?,?,?,?)", new Object[]{period, "O2-" + org,
                type, Timestamp.valueOf("2023-01-01 00:00:00"), Timestamp.valueOf("2023-01-31 00:00:00")});
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fdepreuse, fperiodtypeid, fcurrentperiodid) values (?,?,?,?,?)",
                new Object[]{book, org, use, type, period});
        DB.execute(FA, "insert into t_fa_billparam (fid, forgid, fparam, fvalue) values (?,?,?,?)",
                new Object[]{org + 4, org, "split.currentperiod.enable", "false"});
        // The real card is not a backup, is already flagged as original data and is audited.
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, forgid, fisbak, foriginaldata, fbillstatus) values (?,?,?,?,?,?,?)",
                new Object[]{real, "O2-" + org, real, org, "0", "1", "C"});
        // The fin card is the live copy (originaldata '0'), with cost 1000, accumulated
        // depreciation 100 and 10 for the month.
        DB.execute(FA, "insert into t_fa_card_fin (fid, fnumber, fbillstatus, forg, fassetbookid, fdepreuseid, frealcardid, frealcardmasterid,"
                + " fperiodid, fbizperiodid, fendperiodid, foriginalval, faccumdepre, fmonthdepre, foriginaldata) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{org + 39, "O2-" + org, "C", org, book, use, real, real, period, period, 99_999_999_999L, 1000, 100, 10, "0"});
    }
}
