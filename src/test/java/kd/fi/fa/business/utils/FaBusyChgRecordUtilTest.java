/*
 * Drives three data-upgrade utilities directly against tables seeded through a raw JDBC
 * connection, then reads the results back through QueryServiceHelper. Each test inserts rows with
 * exec, runs one upgrade call and asserts on the entity view of the rows the upgrade wrote or
 * changed. The tests share only the store connection. Their ids sit in separate ranges so rows
 * from one test never match another test's filters.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

class FaBusyChgRecordUtilTest {

    // O8: each book with open cards gets one START_BUSY_RECORD_PERIOD parameter, the latest business period.
    @Test
    void writesTheStartPeriodOfEachBookOnce() throws SQLException {
        Connection c = Store.connection();
        // Book 9308001 belongs to org 9308100, which has cards; book 9308002 belongs to org
        // 9308101, which has none, so it is expected to get no parameter.
        exec(c, "insert into t_fa_assetbook (fid, forgid, fdepreuse) values (?,?,?)", 9_308_001L, 9_308_100L, 9_308_200L);
        exec(c, "insert into t_fa_assetbook (fid, forgid, fdepreuse) values (?,?,?)", 9_308_002L, 9_308_101L, 9_308_200L);
        String card = "insert into t_fa_card_fin (fid, forg, fdepreuseid, fbizperiodid, fendperiodid) values (?,?,?,?,?)";
        // Only the first two cards are expected to count as open. The third, closed at end period
        // 9308503, is left out, which is why its larger business period 9308509 is not the result.
        // Of the remaining two, 9308503 beats 9308501.
        exec(c, card, 9_308_011L, 9_308_100L, 9_308_200L, 9_308_501L, 99_999_999_999L);
        exec(c, card, 9_308_012L, 9_308_100L, 9_308_200L, 9_308_503L, 99_999_999_999L);
        exec(c, card, 9_308_013L, 9_308_100L, 9_308_200L, 9_308_509L, 9_308_503L);
        QFilter[] mine = {new QFilter("id", "in", new Long[] {9_308_001L, 9_308_002L})};

        // Running the upgrade twice checks that it is idempotent: the second call must not add
        // another parameter row for book 9308001.
        FaBusyChgRecordUtil.upgradeStartBusyRecordPeriod(QueryServiceHelper.query("fa_assetbook", "org,id,depreuse", mine));
        FaBusyChgRecordUtil.upgradeStartBusyRecordPeriod(QueryServiceHelper.query("fa_assetbook", "org,id,depreuse", mine));

        DynamicObjectCollection params = QueryServiceHelper.query("fa_billparam", "assetbook,org,depreuse,value,enable",
            new QFilter[] {new QFilter("param", "=", "START_BUSY_RECORD_PERIOD"), new QFilter("assetbook.org", "in",
                new Long[] {9_308_100L, 9_308_101L})});
        // One row across both orgs: one for the book with cards, none for the book without, and
        // none added by the second run.
        assertEquals(1, params.size());
        assertEquals(9_308_001L, params.get(0).getLong("assetbook"));
        assertEquals(9_308_100L, params.get(0).getLong("org"));
        // The period id is stored as its decimal string in value, so it is compared as text.
        assertEquals("9308503", params.get(0).getString("value"));
        assertEquals(true, params.get(0).getBoolean("enable"));
    }

    // O8: a clear detail on an audited disposal becomes DISPOSALED, one on a saved disposal DISPOSALING.
    @Test
    void clearDetailsTakeTheStatusOfTheirDisposal() throws SQLException {
        Connection c = Store.connection();
        // Both detail rows belong to clear bill 9308300 and start as READY; their real cards
        // 9308311 and 9308312 tie them to the disposal entries below.
        String detail = "insert into t_fa_clrbillentry_d (fentrysid, fid, frealcardid, fbizstatus) values (?,?,?,?)";
        exec(c, detail, 9_308_301L, 9_308_300L, 9_308_311L, "READY");
        exec(c, detail, 9_308_302L, 9_308_300L, 9_308_312L, "READY");
        String disposal = "insert into t_fa_disposal (fid, fbillstatus) values (?,?)";
        String entry = "insert into t_fa_disposalentry (fentryid, fid, fclearbillid, frealcardid) values (?,?,?,?)";
        // Disposal 9308321 has status C, and its entry points at detail 9308301 and card 9308311;
        // disposal 9308322 has status A and points at 9308302 and 9308312.
        exec(c, disposal, 9_308_321L, "C");
        exec(c, entry, 9_308_331L, 9_308_321L, 9_308_301L, 9_308_311L);
        exec(c, disposal, 9_308_322L, "A");
        exec(c, entry, 9_308_332L, 9_308_322L, 9_308_302L, 9_308_312L);

        FaClearDetailBaseUtil.upgradeBizstatus();

        // Sorted by realcard, so index 0 is card 9308311 from the C disposal and index 1 is card
        // 9308312 from the A disposal.
        DynamicObjectCollection details = QueryServiceHelper.query("fa_cleardetail_base", "bizstatus",
            new QFilter[] {new QFilter("clearbill", "=", 9_308_300L)}, "realcard");
        assertEquals("DISPOSALED", details.get(0).getString("bizstatus"));
        assertEquals("DISPOSALING", details.get(1).getString("bizstatus"));
    }

    // O8: once the relation form is deployed, each audited change bill not yet generated gets a card version from
    // its before and after real cards.
    @Test
    void changeBillsOfTheRelationGetCardVersions() throws SQLException {
        Connection c = Store.connection();
        // The form design row is inserted first so that the upgrade finds fa_future_chg_fin_rel
        // among the deployed form designs.
        exec(c, "insert into t_meta_formdesign (fid, fnumber, fbizappid) values (?,?,?)", 9_308_401L, "fa_future_chg_fin_rel",
            "83bfebc800001aac");
        exec(c, "insert into t_fa_card_real (fid, fmasterid) values (?,?)", 9_308_411L, 9_308_412L);
        exec(c, "insert into t_fa_changebill (fid, fbillstatus) values (?,?)", 9_308_420L, "C");
        exec(c, "insert into t_fa_changebillrealentry (fentryid, fid, frealcardid, faftrealcardid) values (?,?,?,?)", 9_308_421L,
            9_308_420L, 9_308_411L, 9_308_412L);
        // fisgenfin '0' marks change bill 9308420 as not yet generated; together with its status
        // C, this is what should select it for a version.
        exec(c, "insert into t_fa_future_chg_fin_rel (fid, fchangebillid, fisgenfin) values (?,?,?)", 9_308_430L, 9_308_420L, "0");

        FaCardVersion2Utils.upgradeFaCardVersion2();

        DynamicObjectCollection versions = QueryServiceHelper.query("fa_card_version2", "cardmasterid,befrealcard,aftrealcard",
            new QFilter[] {new QFilter("srcbillid", "=", 9_308_420L)});
        assertEquals(1, versions.size());
        // 9308412 is both the before card's master id and the after card's id, so this assertion
        // cannot tell which of the two the upgrade copies.
        assertEquals(9_308_412L, versions.get(0).getLong("cardmasterid"));
        assertEquals(9_308_411L, versions.get(0).getLong("befrealcard"));
        assertEquals(9_308_412L, versions.get(0).getLong("aftrealcard"));
    }

    /**
     * Binds each argument by position (JDBC counts from 1) and runs the update. The
     * try-with-resources closes only the statement and leaves the shared connection open.
     */
    private static void exec(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
    }
}
