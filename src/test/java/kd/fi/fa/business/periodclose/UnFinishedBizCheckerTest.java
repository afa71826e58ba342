package kd.fi.fa.business.periodclose;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class UnFinishedBizCheckerTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // K1: the close checks that do not go by bill status and date alone: a devalue bill counts by its period and
    // depreciation use, an audited clear application counts while it has no clear bill, a dispatched-in card counts
    // while unaudited and its clear bill lies in the period, and lease change bills count for the main book only,
    // whatever period they take effect in.
    @Test
    void unfinishedBusinessOfTheOtherKinds() {
        long org = 9_255_001L;
        long use = 9_255_002L;
        long jan = 9_255_011L;
        long dec = 9_255_010L;
        Timestamp begin = Timestamp.valueOf("2023-01-01 00:00:00");
        Timestamp end = Timestamp.valueOf("2023-01-31 00:00:00");
        UnFinishedBizChecker main = new UnFinishedBizChecker(org, 9_255_020L, use, jan, begin, end, true);
        UnFinishedBizChecker other = new UnFinishedBizChecker(org, 9_255_021L, 9_255_003L, jan, begin, end, false);

        String devalue = "insert into t_fa_asset_devalue (fid, fbillno, fbillstatus, forgid, fdepreuseid, fdevalueperiod) values (?,?,?,?,?,?)";
        DB.execute(FA, devalue, new Object[]{9_255_030L, "K1-DV1", "B", org, use, dec});
        DB.execute(FA, devalue, new Object[]{9_255_031L, "K1-DV2", "C", org, use, jan});
        assertEquals(false, main.checkDevalue().item1);
        DB.execute(FA, devalue, new Object[]{9_255_032L, "K1-DV3", "A", org, use, jan});
        assertEquals(true, main.checkDevalue().item1);
        assertEquals(false, other.checkDevalue().item1);

        DB.execute(FA, "insert into t_fa_clearapplybill (fid, fbillno, fbillstatus, forgid, fauditdate, fisgenclearbill) values (?,?,?,?,?,?)",
                new Object[]{9_255_040L, "K1-CA", "C", org, Timestamp.valueOf("2023-01-20 10:00:00"), "0"});
        assertEquals(true, main.checkExitApplyNotGenClear().item1);
        DB.execute(FA, "update t_fa_clearapplybill set fisgenclearbill = '1' where fid = ?", new Object[]{9_255_040L});
        assertEquals(false, main.checkExitApplyNotGenClear().item1);

        DB.execute(FA, "insert into t_fa_clrbill (fid, fbillno, fbillstatus, forgid, fclearperiodid, fclearsource, fsourcebillid) values (?,?,?,?,?,?,?)",
                new Object[]{9_255_050L, "K1-CLR", "C", 9_255_004L, jan, "DISPATCH", 9_255_051L});
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, forgid, fbillstatus, fsrcbillid) values (?,?,?,?,?)",
                new Object[]{9_255_052L, "K1-IN", org, "A", 9_255_051L});
        assertEquals(true, other.checkInitLeaseToRealCard().item1);
        assertEquals("[9255052]", other.checkInitLeaseToRealCard().item2.getValue().toString());

        DB.execute(FA, "insert into t_fa_lease_change_bill (fid, fbillno, fbillstatus, forgid, feffectivedate) values (?,?,?,?,?)",
                new Object[]{9_255_060L, "K1-LC", "B", org, Timestamp.valueOf("2022-11-30 00:00:00")});
        assertEquals(true, main.checkLeaseChangeBill().item1);
        assertEquals(false, other.checkLeaseChangeBill().item1);
    }
}
