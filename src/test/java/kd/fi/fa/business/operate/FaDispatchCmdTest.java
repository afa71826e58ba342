/*
 * Seeds a dispatch from an outgoing org to an incoming one, with a one-unit real card, its
 * business control row and its fin card in the outgoing main book. It then runs the confirm
 * operation directly on the bill loaded as fa_dispatch_in, checks the rows it wrote, tests the
 * undo guard against the status of the generated card, and finally unaudits through the command
 * built by the factory. The rows helper returns each row as an array in select-list order, which
 * the assertions index by position. The steps depend on order: the undo checks need the card that
 * the confirmation generated, and the unaudit checks expect all of it gone.
 */
package kd.fi.fa.business.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.dispatch.FaConfirmOp;

class FaDispatchCmdTest {
    private static final DBRoute FA = DBRoute.of("fa");

    /**
     * JDBC columns are 1-based, hence i + 1; each array is sized by the column count, and no match
     * gives an empty list, so a get(0) on a missing row fails the test with an exception.
     */
    private static List<Object[]> rows(String sql, Object... params) {
        return DB.query(FA, sql, params, rs -> {
            List<Object[]> out = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                out.add(row);
            }
            return out;
        });
    }

    // H1: confirming a dispatch-in makes a new card of the receiving unit and a clear bill of the old one, audited
    // through its operation: the old card is cleared in the bill's period and its net amount is the evaluate; while the
    // new card is not audited the confirmation can be undone, and unaudit undoes all of it.
    @Test
    void dispatchInAuditGeneratesCardAndClearBill() {
        long out = 9_304_001L;
        long in = 9_304_002L;
        long period = 9_304_011L;
        long use = 9_304_021L;
        long book = 9_304_031L;
        long real = 9_304_101L;
        long bill = 9_304_301L;
        // Both orgs go in one multi-row insert: out is the sending unit and in the receiving one.
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?,?),(?,?)", new Object[]{out, "H1-OUT", in, "H1-IN"});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (?,?,?,?,?,?)",
                new Object[]{period, "H1-01", 2023, 1, Timestamp.valueOf("2023-01-01 00:00:00"), Timestamp.valueOf("2023-01-31 00:00:00")});
        DB.execute(FA, "insert into t_fa_depreuse (fid, fnumber) values (?,?)", new Object[]{use, "H1-U"});
        DB.execute(FA, "insert into t_bd_currency (fid, fnumber, famtprecision) values (?,?,?)", new Object[]{9_304_041L, "H1-C", 2});
        // The main book belongs to the outgoing org and its current period is the seeded period,
        // which is why the old fin card is later expected to be cleared in that period.
        DB.execute(FA, "insert into t_fa_assetbook (fid, fnumber, forgid, fdepreuse, fcurrentperiodid, fismainbook, fbasecurrencyid) values (?,?,?,?,?,?,?)",
                new Object[]{book, "H1-B", out, use, period, "1", 9_304_041L});
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, forgid, fassetunitid, fbizstatus, fbillstatus, fisbak, fassetamount) values (?,?,?,?,?,?,?,?,?)",
                new Object[]{real, "H1-R", real, out, out, "DISPATCH", "C", "0", 1});
        // The business control row is keyed by the real card's id and names the dispatch bill as
        // its source, with DISPATCH status and sub lock count 0.
        DB.execute(FA, "insert into t_fa_card_bus_ctr (fid, fbizstatus, fsrcbillid, fsrcbillentityname, fsublocknum) values (?,?,?,?,?)",
                new Object[]{real, "DISPATCH", bill, "fa_dispatch", 0});
        // Net amount 700 = 1000 - 300, the figure later expected as the entry's evaluate.
        DB.execute(FA, "insert into t_fa_card_fin (fid, fnumber, forg, fassetbookid, fdepreuseid, frealcardid, frealcardmasterid, fbizperiodid, fendperiodid, ffinaccountdate, foriginalval, faccumdepre, fnetamount, fbillstatus) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{9_304_201L, "H1-F", out, book, use, real, real, period, 99_999_999_999L, Timestamp.valueOf("2022-12-01 00:00:00"), 1000, 300, 700, "C"});
        DB.execute(FA, "insert into t_fa_changemode (fid, fnumber) values (?,?)", new Object[]{9_304_051L, "H1-M"});
        DB.execute(FA, "insert into t_fa_dispatch (fid, fbillno, fbillstatus, forgid, fassetunitid, finorgid, finassetunitid, fdispatchdate, fdispatchtype, fchangemodeid) values (?,?,?,?,?,?,?,?,?,?)",
                new Object[]{bill, "H1-D", "C", out, out, in, in, Timestamp.valueOf("2023-01-10 00:00:00"), "A", 9_304_051L});
        DB.execute(FA, "insert into t_fa_dispatchentry (fentryid, fid, fseq, frealcardid, fdispatchqty) values (?,?,?,?,?)",
                new Object[]{9_304_401L, bill, 1, real, 1});

        // The bill is stored in t_fa_dispatch but loaded under the fa_dispatch_in entity, and
        // FaConfirmOp runs outside the operation service.
        new FaConfirmOp().execute(new DynamicObject[]{BusinessDataServiceHelper.loadSingle(bill, "fa_dispatch_in")});

        // Confirmation moves the bill from C to D and the old real card to DELETE.
        assertEquals("D", rows("select fbillstatus from t_fa_dispatch where fid = ?", bill).get(0)[0]);
        assertEquals("DELETE", rows("select fbizstatus from t_fa_card_real where fid = ?", real).get(0)[0]);
        // Ids are read back as Number and compared through longValue, so the check holds whatever
        // numeric type the driver returns.
        assertEquals(period, ((Number) rows("select fclearperiodid from t_fa_card_fin where fid = ?", 9_304_201L).get(0)[0]).longValue());
        assertEquals(700, ((Number) rows("select fevaluate from t_fa_dispatchentry where fid = ?", bill).get(0)[0]).intValue());
        // The generated card is found by its source entity fa_dispatch_in and the bill id; exactly
        // one is expected for the one entry.
        List<Object[]> cards = rows("select fid, fmasterid, forgid, fassetunitid, fbillstatus, fsrcbillnumber from t_fa_card_real"
                + " where fsrcbillentityname = 'fa_dispatch_in' and fsrcbillid = ?", bill);
        assertEquals(1, cards.size());
        // Its master id equals its own id, so the new card is its own master.
        assertEquals(cards.get(0)[0], cards.get(0)[1]);
        assertEquals(in, ((Number) cards.get(0)[3]).longValue());
        // The new card is staged (A) and carries the dispatch bill's number H1-D as its source
        // bill number.
        assertEquals("A|H1-D", cards.get(0)[4] + "|" + cards.get(0)[5]);
        assertTrue(FaOpCmdUtils.isUndoOperable(bill, "fa_dispatch_in", new ArrayList<>()));
        // Auditing the generated card turns the undo guard false; the next update puts it back to
        // A, the state the confirmation left it in, before the unaudit.
        DB.execute(FA, "update t_fa_card_real set fbillstatus = 'C' where fid = ?", new Object[]{cards.get(0)[0]});
        assertFalse(FaOpCmdUtils.isUndoOperable(bill, "fa_dispatch_in", new ArrayList<>()));
        DB.execute(FA, "update t_fa_card_real set fbillstatus = 'A' where fid = ?", new Object[]{cards.get(0)[0]});
        // The clear bill is found through fsourcebillid and joined to its detail entries; one
        // audited entry pointing at the old fin card is expected.
        List<Object[]> clear = rows("select b.fbillstatus, d.ffincardid from t_fa_clrbill b join t_fa_clrbillentry_d d on d.fid = b.fid where b.fsourcebillid = ?", bill);
        assertEquals(1, clear.size());
        assertEquals("C", clear.get(0)[0]);
        assertEquals(9_304_201L, ((Number) clear.get(0)[1]).longValue());

        FaOpCmdFactory.getInstance("fa_dispatch_in", bill).doUnaudit();

        // Unaudit returns the bill to C and the old card to DISPATCH, and deletes every real card
        // and clear bill sourced from the bill.
        assertEquals("C", rows("select fbillstatus from t_fa_dispatch where fid = ?", bill).get(0)[0]);
        assertEquals("DISPATCH", rows("select fbizstatus from t_fa_card_real where fid = ?", real).get(0)[0]);
        assertEquals(0, rows("select fid from t_fa_card_real where fsrcbillid = ?", bill).size());
        assertEquals(0, rows("select fid from t_fa_clrbill where fsourcebillid = ?", bill).size());
    }
}
