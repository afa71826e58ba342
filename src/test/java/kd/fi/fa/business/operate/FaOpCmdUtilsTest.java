/*
 * Tests the guards in FaOpCmdUtils: isUndoOperable by bill pk and entity, isDoOperable on a loaded
 * bill, and isUndoOperable4RealCard by card id. The first two return a boolean and append messages
 * to a list the caller owns. Each test seeds only the columns the checks read. One list is shared
 * across the calls of a test and cleared between stages, so assertions on it count only messages
 * added since the last clear.
 */
package kd.fi.fa.business.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class FaOpCmdUtilsTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // H2: an audited bill may be unaudited, an unaudited one not; once the main book's current depreciation
    // has a voucher, neither audit nor unaudit is allowed.
    @Test
    void undoNeedsAuditedBillAndNoDepreciationVoucher() {
        long org = 9_307_001L;
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?,?)", new Object[]{org, "H2"});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber) values (?,?)", new Object[]{9_307_002L, "H2-P"});
        // The org's main book, with depreciation use 9307003 and current period 9307002, is what
        // the depreciation check keys on.
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fdepreuse, fcurrentperiodid, fismainbook) values (?,?,?,?,?)",
                new Object[]{9_307_004L, org, 9_307_003L, 9_307_002L, "1"});
        String bill = "insert into t_fa_changebill (fid, fbillno, fbillstatus, forgid) values (?,?,?,?)";
        DB.execute(FA, bill, new Object[]{9_307_101L, "H2-C", "C", org});
        DB.execute(FA, bill, new Object[]{9_307_102L, "H2-A", "A", org});

        List<String> errors = new ArrayList<>();
        // The audited bill passes without adding a message; the unaudited one fails and adds one,
        // hence the single-element list.
        assertTrue(FaOpCmdUtils.isUndoOperable(9_307_101L, "fa_change_dept", errors));
        assertFalse(FaOpCmdUtils.isUndoOperable(9_307_102L, "fa_change_dept", errors));
        assertEquals(Collections.singletonList("审核且未生成凭证的单据才能进行反操作"), errors);

        // A depreciation row for the book's org, use and current period, plus a tracker row of
        // bill type fa_depre_sum whose source is that depreciation, is the setup that blocks both
        // directions.
        DB.execute(FA, "insert into t_fa_depre (fid, forgid, fdepreuseid, fperiodid) values (?,?,?,?)",
                new Object[]{9_307_201L, org, 9_307_003L, 9_307_002L});
        DB.execute(FA, "insert into t_ai_daptracker (fid, fbilltype, fsourcebillid) values (?,?,?)",
                new Object[]{9_307_301L, "fa_depre_sum", 9_307_201L});
        errors.clear();
        assertFalse(FaOpCmdUtils.isUndoOperable(9_307_101L, "fa_change_dept", errors));
        assertFalse(FaOpCmdUtils.isDoOperable(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(9_307_102L, "fa_change_dept"), new Object[0], errors));
        // Both calls fail and each adds one message; the first comes from the undo check on the
        // audited bill.
        assertEquals(2, errors.size());
        assertEquals("折旧已审核或已生成凭证，不能进行当前操作", errors.get(0));
    }

    // H2: a dispatch-in may be reversed only while the cards it made are staged, and a clear bill only while
    // its clear date lies in the main book's current period or later.
    @Test
    void undoRefusedForAuditedDispatchCardsAndClosedClearPeriods() {
        long out = 9_307_501L;
        long in = 9_307_502L;
        long type = 9_307_503L;
        long jan = 9_307_511L;
        long feb = 9_307_512L;
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?,?),(?,?)", new Object[]{out, "H2-OUT", in, "H2-IN"});
        // Both periods share one type and are not adjustment periods; the book's period type is
        // set to the same type.
        String period = "insert into t_bd_period (fid, fnumber, ftypeid, fisadjustperiod, fbegindate, fenddate) values (?,?,?,?,?,?)";
        DB.execute(FA, period, new Object[]{jan, "H2-01", type, "0", Timestamp.valueOf("2023-01-01 00:00:00"), Timestamp.valueOf("2023-01-31 00:00:00")});
        DB.execute(FA, period, new Object[]{feb, "H2-02", type, "0", Timestamp.valueOf("2023-02-01 00:00:00"), Timestamp.valueOf("2023-02-28 00:00:00")});
        // The outgoing org's main book has the second period as its current one.
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fdepreuse, fperiodtypeid, fcurrentperiodid, fismainbook) values (?,?,?,?,?,?)",
                new Object[]{9_307_520L, out, 9_307_521L, type, feb, "1"});

        // The old card is audited in the outgoing org, and the generated one is staged (A) in the
        // incoming org; its source bill number H2-DI matches the dispatch bill number, which links
        // the two.
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, forgid, fisbak, fbillstatus) values (?,?,?,?,?,?),(?,?,?,?,?,?)",
                new Object[]{9_307_531L, "H2-R", 9_307_531L, out, "0", "C", 9_307_532L, "H2-R", 9_307_532L, in, "0", "A"});
        DB.execute(FA, "update t_fa_card_real set fsrcbillnumber = ? where fid = ?", new Object[]{"H2-DI", 9_307_532L});
        // The dispatch is already confirmed (D), received by the incoming unit, and its entry
        // points at the old card.
        DB.execute(FA, "insert into t_fa_dispatch (fid, fbillno, fbillstatus, forgid, finassetunitid) values (?,?,?,?,?)",
                new Object[]{9_307_540L, "H2-DI", "D", out, in});
        DB.execute(FA, "insert into t_fa_dispatchentry (fentryid, fid, fseq, frealcardid) values (?,?,?,?)",
                new Object[]{9_307_541L, 9_307_540L, 1, 9_307_531L});
        List<String> errors = new ArrayList<>();
        // The staged card passes with no message, so after the card is audited the list holds
        // exactly the one refusal.
        assertTrue(FaOpCmdUtils.isUndoOperable(9_307_540L, "fa_dispatch_in", errors));
        DB.execute(FA, "update t_fa_card_real set fbillstatus = 'C' where fid = ?", new Object[]{9_307_532L});
        assertFalse(FaOpCmdUtils.isUndoOperable(9_307_540L, "fa_dispatch_in", errors));
        assertEquals(Collections.singletonList("生成的实物卡片非暂存状态，不允许反确认。"), errors);

        String clear = "insert into t_fa_clrbill (fid, fbillno, fbillstatus, forgid, fcleardate) values (?,?,?,?,?)";
        // Both clear bills are audited in the outgoing org: the first has its clear date in the
        // current period and may be unaudited, and the second has a date in the earlier period and
        // is refused.
        DB.execute(FA, clear, new Object[]{9_307_550L, "H2-CLR1", "C", out, Timestamp.valueOf("2023-02-10 00:00:00")});
        DB.execute(FA, clear, new Object[]{9_307_551L, "H2-CLR2", "C", out, Timestamp.valueOf("2023-01-10 00:00:00")});
        errors.clear();
        assertTrue(FaOpCmdUtils.isUndoOperable(9_307_550L, "fa_clearbill", errors));
        assertFalse(FaOpCmdUtils.isUndoOperable(9_307_551L, "fa_clearbill", errors));
        assertEquals(Collections.singletonList("已结账期间的清理单不允许反审核。"), errors);
    }

    // H2: a real card may be reversed only while no audited fin card refers to it.
    @Test
    void realCardUndoRefusedWithAuditedFinCard() {
        // Two fin cards: the audited one refers to 9307611 and blocks its undo, while the staged
        // (A) one refers to 9307612 and does not.
        DB.execute(FA, "insert into t_fa_card_fin (fid, frealcardid, fbillstatus) values (?,?,?),(?,?,?)",
                new Object[]{9_307_601L, 9_307_611L, "C", 9_307_602L, 9_307_612L, "A"});
        assertFalse(FaOpCmdUtils.isUndoOperable4RealCard(9_307_611L));
        assertTrue(FaOpCmdUtils.isUndoOperable4RealCard(9_307_612L));
    }
}
