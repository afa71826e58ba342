/*
 * Tests the clear-bill helper's check that refuses a new clear bill for a card already cleared by
 * an audited bill after its depreciation adjustment. A plain JDBC statement writes rows for a
 * depreciation use, two audited adjustment bills, an audited clear bill and a draft clear bill.
 * The draft bill is then loaded and passed to the helper. The map from getCardDepReAdjust feeds
 * checkDepAdjustAfterFinCardClear, and getAdjustClearCard is expected to give the same message
 * from the bill alone.
 */
package kd.fi.fa.business.clear;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

class ClearBillGeneratorHelperTest {

    // F3: card A was adjusted at 09:00 and then cleared by an audited bill at 10:00 of the same day; card B was
    // adjusted only at 11:00. A new clear bill of both cards in that period is refused for A alone.
    @Test
    void cardsClearedAfterTheirAdjustmentAreNamed() throws SQLException {
        // try-with-resources closes the statement before the bill is loaded through the service
        // helper.
        try (Statement st = Store.connection().createStatement()) {
            st.execute("insert into t_fa_depreuse (fid, fnumber, fname) values (9417001, 'F3', 'F3-USE')");
            st.execute("insert into t_fa_depreadjustbill (fid, fbillstatus, forgid, fdepreuseid, fperiodid, fauditdate) values"
                    + " (9417010, 'C', 9417002, 9417001, 9417003, '2026-05-10 09:00:00'), (9417011, 'C', 9417002, 9417001, 9417003, '2026-05-10 11:00:00')");
            st.execute("insert into t_fa_depreadjustentry (fentryid, fid, fseq, frealcardid) values (9417012, 9417010, 1, 9417021), (9417013, 9417011, 1, 9417022)");
            // Bill 9417030 is audited ('C'), with an audit time between the two adjustments;
            // 9417040 is the draft ('A', no audit time) under test, in the same org and period.
            st.execute("insert into t_fa_clrbill (fid, fbillstatus, forgid, fclearperiodid, fauditdate) values"
                    + " (9417030, 'C', 9417002, 9417003, '2026-05-10 10:00:00'), (9417040, 'A', 9417002, 9417003, null)");
            // Both bills hold cards 9417021 (A) and 9417022 (B) under the same use; only the
            // audited bill's row for A has the adjust flag '1'.
            st.execute("insert into t_fa_clrbillentry_d (fentrysid, fid, fseq, frealcardid, fdepreuseid, fnumber, fisadjustdepre) values"
                    + " (9417031, 9417030, 1, 9417021, 9417001, 'F3-A', '1'), (9417032, 9417030, 2, 9417022, 9417001, 'F3-B', '0'),"
                    + " (9417041, 9417040, 1, 9417021, 9417001, 'F3-A', '0'), (9417042, 9417040, 2, 9417022, 9417001, 'F3-B', '0')");
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(9417040L, "fa_clearbill");

        // Keys join the depreciation-use id and the card id with an underscore, e.g.
        // 9417001_9417022 for card B.
        Map<String, Date> adjusted = ClearBillGeneratorHelper.getCardDepReAdjust(bill);
        assertEquals(2, adjusted.size());
        // B maps to its 11:00 adjustment, which is later than the 10:00 clear, so B is not
        // refused.
        assertEquals(Timestamp.valueOf("2026-05-10 11:00:00").getTime(), adjusted.get("9417001_9417022").getTime());
        String refused = "选择的卡片在折旧调整后已做清理单，不允许操作：F3-A: F3-USE。";
        // Only A's 09:00 adjustment comes before the 10:00 audited clear, so the message names
        // F3-A with its use name F3-USE.
        assertEquals(refused, ClearBillGeneratorHelper.checkDepAdjustAfterFinCardClear(bill, adjusted));
        assertEquals(refused, ClearBillGeneratorHelper.getAdjustClearCard(bill));
    }
}
