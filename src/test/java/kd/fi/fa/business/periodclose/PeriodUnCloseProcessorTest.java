/*
 * Exercises PeriodUnCloseProcessor. The constructor checks the book and throws KDBizException, and
 * process() writes the earlier period and reset statuses back to the book. Periods are seeded with
 * only a type and an adjustment flag, and books with enable period, current period and close
 * statuses.
 */
package kd.fi.fa.business.periodclose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class PeriodUnCloseProcessorTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // K2: unclose moves the book back to the previous non-adjustment period and resets its period-close status.
    @Test
    void uncloseMovesTheBookBackOnePeriod() {
        long type = 9_211_001L;
        long jan = 9_211_011L;
        long feb = 9_211_012L;
        long mar = 9_211_013L;
        long book = 9_211_020L;
        String period = "insert into t_bd_period (fid, fnumber, ftypeid, fisadjustperiod) values (?,?,?,?)";
        // January, an adjustment period K2-02A, then March, all of the same type.
        DB.execute(FA, period, new Object[]{jan, "K2-01", type, "0"});
        DB.execute(FA, period, new Object[]{feb, "K2-02A", type, "1"});
        DB.execute(FA, period, new Object[]{mar, "K2-03", type, "0"});
        // The book is currently in March, enabled in January, and both close statuses are DONE.
        DB.execute(FA, "insert into t_fa_assetbook (fid, fenableperiodid, fcurrentperiodid, fpcstatus, fpcsubstatus) values (?,?,?,?,?)",
                new Object[]{book, jan, mar, "DONE", "DONE"});

        // The step back from March skips the adjustment period K2-02A and lands on January.
        new PeriodUnCloseProcessor(book).process();

        DynamicObject stored = QueryServiceHelper.queryOne("fa_assetbook", "curperiod,pcstatus,pcsubstatus",
                new QFilter[]{new QFilter("id", "=", book)});
        // curperiod is now January, and both pcstatus and pcsubstatus are reset from DONE to INIT.
        assertEquals(jan, stored.getLong("curperiod"));
        assertEquals("INIT", stored.getString("pcstatus"));
        assertEquals("INIT", stored.getString("pcsubstatus"));
    }

    // K2: unclose is refused for a book still in its enable period, and for one whose period has no earlier
    // non-adjustment period of its type.
    @Test
    void uncloseRefusedWithoutAnEarlierPeriod() {
        long type = 9_211_101L;
        long adj = 9_211_111L;
        long first = 9_211_112L;
        String period = "insert into t_bd_period (fid, fnumber, ftypeid, fisadjustperiod) values (?,?,?,?)";
        // The only period of this type besides K2-X1 is an adjustment period.
        DB.execute(FA, period, new Object[]{adj, "K2-X0A", type, "1"});
        DB.execute(FA, period, new Object[]{first, "K2-X1", type, "0"});
        String book = "insert into t_fa_assetbook (fid, fenableperiodid, fcurrentperiodid, fpcstatus) values (?,?,?,?)";
        // The enable period equals the current period, so this book has never closed a period.
        DB.execute(FA, book, new Object[]{9_211_120L, first, first, "DONE"});
        // The book is enabled in the adjustment period, so it passes the first check. But no
        // non-adjustment period of the type comes before K2-X1.
        DB.execute(FA, book, new Object[]{9_211_121L, adj, first, "DONE"});

        // The constructor alone throws, so process() is never reached in either case.
        assertEquals("资产账簿从未结过账，不允许反结账。",
                assertThrows(KDBizException.class, () -> new PeriodUnCloseProcessor(9_211_120L)).getMessage());
        assertEquals("期间“K2-X1”的前一个期间数据不存在。",
                assertThrows(KDBizException.class, () -> new PeriodUnCloseProcessor(9_211_121L)).getMessage());
    }
}
