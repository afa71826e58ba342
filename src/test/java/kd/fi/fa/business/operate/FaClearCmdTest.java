/*
 * Seeds one org with its currency, period, main depreciation use and main book, a real card of 8
 * units with its fin card, and a submitted clear bill whose single entry clears 3 of those units.
 * It then runs the bill through the platform's audit and unaudit operations and reads the
 * resulting columns straight from the fa route through the one helper. The audit must run first,
 * because the unaudit checks look up the backup card id that the audit wrote onto the entry.
 */
package kd.fi.fa.business.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class FaClearCmdTest {
    /**
     * Every insert and query in this class goes to the fa database route, so the seeded rows and
     * the rows the operations write are read from the same store.
     */
    private static final DBRoute FA = DBRoute.of("fa");

    // F4 (through the audit and unaudit operations, which run the command under the org child locks of L3): auditing
    // a clear of 3 of 8 units takes the cleared part off the current fin card (1000/200/50 -> 625/125/31.25), keeps 5
    // units on the real card with a backup of the 8, and links both on the entry; unaudit puts everything back and no
    // lock is left on the book.
    @Test
    void partialClearAuditUpdatesCardsAndUnauditRestoresThem() {
        // Each id sits in a fixed block of large numbers of its own, so rows seeded here do not
        // collide with rows seeded by the other tests in the same database.
        long org = 9_418_001L, currency = 9_418_002L, period = 9_418_003L, depreuse = 9_418_004L, book = 9_418_010L;
        long real = 9_418_020L, fin = 9_418_030L, bill = 9_418_040L;
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{org, "F4"});
        DB.execute(FA, "insert into t_bd_currency (fid, fnumber, famtprecision) values (?, ?, ?)", new Object[]{currency, "F4-CNY", 2});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (?,?,?,?,?,?)",
                new Object[]{period, "F4-2024-01", 2024, 1, Timestamp.valueOf("2024-01-01 00:00:00"), Timestamp.valueOf("2024-01-31 00:00:00")});
        DB.execute(FA, "insert into t_fa_depreuse (fid, fnumber, fismainuse) values (?, ?, ?)", new Object[]{depreuse, "F4-USE", "1"});
        DB.execute(FA, "insert into t_fa_assetbook (fid, fnumber, fmasterid, forgid, fdepreuse, fbasecurrencyid, fcurrentperiodid, fismainbook)"
                + " values (?,?,?,?,?,?,?,?)", new Object[]{book, "F4-BOOK", book, org, depreuse, currency, period, "1"});
        // The real card starts audited (C), not a backup (fisbak 0), with 8 units in CLEAR_PART
        // status, and is its own master.
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, forgid, fassetunitid, fassetamount, fbizstatus, fbillstatus, fisbak)"
                + " values (?,?,?,?,?,?,?,?,?)", new Object[]{real, "F4-0001", real, org, org, 8, "CLEAR_PART", "C", "0"});
        // The end period 99999999999 is the value the fin card tests also give a card that is
        // still current; 1000 original, 200 accumulated depreciation, 800 net and 50 pre-residual
        // are the figures the audit scales down.
        DB.execute(FA, "insert into t_fa_card_fin (fid, fnumber, forg, fassetbookid, fdepreuseid, frealcardid, frealcardmasterid, fbizperiodid,"
                + " fendperiodid, ffinaccountdate, foriginalval, faccumdepre, fnetworth, fnetamount, fpreresidualval, fbillstatus)"
                + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{fin, "F4-0001", org, book, depreuse, real, real, period,
                99_999_999_999L, Timestamp.valueOf("2023-06-01 00:00:00"), 1000, 200, 800, 800, 50, "C"});
        DB.execute(FA, "insert into t_fa_changemode (fid, fnumber) values (?, ?)", new Object[]{bill + 9, "F4-M"});
        // The bill starts in status B, so the audit is expected to move it to C.
        DB.execute(FA, "insert into t_fa_clrbill (fid, fbillno, fbillstatus, forgid, fclearperiodid, fcleardate, fclearsource, fchangemodeid)"
                + " values (?,?,?,?,?,?,?,?)", new Object[]{bill, "F4-CLR", "B", org, period, Timestamp.valueOf("2024-01-20 00:00:00"), "APPLY", bill + 9});
        // The entry figures are the 3/8 share of the card: rate 0.375, then 1000*0.375=375,
        // 200*0.375=75, 800*0.375=300 and 50*0.375=18.75; fisclearall "2" is the partial-clear
        // value used here.
        DB.execute(FA, "insert into t_fa_clrbillentry_d (fentrysid, fid, fseq, frealcardid, frealcardmasterid, ffincardid, fdepreuseid, fassetbookid,"
                + " fnumber, fisclearall, fclearqty, fassetqty, fclearrate, fassetvalue, faddupdepre, fnetamount, fpreresidualval, fbasecurrencyid)"
                + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{bill + 1, bill, 1, real, real, fin, depreuse, book, "F4-0001", "2",
                3, 8, new BigDecimal("0.375"), 375, 75, 300, new BigDecimal("18.75"), currency});

        OperationServiceHelper.executeOperate("audit", "fa_clearbill", new Object[]{bill}, OperateOption.create());

        assertEquals("C", one("select fbillstatus from t_fa_clrbill where fid = ?", bill));
        // What stays on the fin card is the card minus the entry: 1000-375=625, 200-75=125,
        // 800-300=500 and 50-18.75=31.25; casting each to decimal(10,2) and joining them with '|'
        // lets one string comparison check all four.
        assertEquals("625.00|125.00|500.00|31.25", one("select concat(cast(foriginalval as decimal(10,2)), '|', cast(faccumdepre as decimal(10,2)), '|',"
                + " cast(fnetamount as decimal(10,2)), '|', cast(fpreresidualval as decimal(10,2))) from t_fa_card_fin where fid = ?", fin));
        // 8-3 leaves 5 units on the real card, whose status moves from CLEAR_PART to READY.
        assertEquals("5|READY", one("select concat(cast(fassetamount as int), '|', fbizstatus) from t_fa_card_real where fid = ?", real));
        Object backup = one("select fbackrealcardid from t_fa_clrbillentry_d where fid = ?", bill);
        // The backup row keeps the pre-clear 8 units, is flagged fisbak 1, and shares the master
        // of the real card.
        assertEquals("8|1|" + real, one("select concat(cast(fassetamount as int), '|', fisbak, '|', fmasterid) from t_fa_card_real where fid = ?", backup));

        OperationServiceHelper.executeOperate("unaudit", "fa_clearbill", new Object[]{bill}, OperateOption.create());

        // Unaudit returns the bill to A, not to the B it was seeded with.
        assertEquals("A", one("select fbillstatus from t_fa_clrbill where fid = ?", bill));
        assertEquals("1000.00|200.00|800.00|50.00", one("select concat(cast(foriginalval as decimal(10,2)), '|', cast(faccumdepre as decimal(10,2)), '|',"
                + " cast(fnetamount as decimal(10,2)), '|', cast(fpreresidualval as decimal(10,2))) from t_fa_card_fin where fid = ?", fin));
        assertEquals("8|CLEAR_PART", one("select concat(cast(fassetamount as int), '|', fbizstatus) from t_fa_card_real where fid = ?", real));
        // The backup card id from the audit no longer has a row, and the helper returns null for
        // an empty result.
        assertEquals(null, one("select fid from t_fa_card_real where fid = ?", backup));
        // No row in the lock table keyed by the book shows that the locks taken during unaudit
        // were released.
        assertEquals(null, one("select fid from t_fa_pc_lock_n where flockeddatamasterid = ?", book));
    }

    /**
     * Runs a one-parameter query and returns the first column of the first row, or null when no
     * row matches; any further rows are ignored.
     */
    private static Object one(String sql, Object param) {
        return DB.query(FA, sql, new Object[]{param}, rs -> {
            List<Object> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
            return values.isEmpty() ? null : values.get(0);
        });
    }
}
