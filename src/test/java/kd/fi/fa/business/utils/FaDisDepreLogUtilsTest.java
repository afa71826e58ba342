package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.depretask.DepreStatusEnum2;
import kd.fi.fa.business.po.FaDisDepreLogEntryInsertPo;
import kd.fi.fa.business.po.FaDisDepreLogEntryUpdatePo;
import kd.fi.fa.business.po.FaDisDepreLogPo;

class FaDisDepreLogUtilsTest {

    // B3: a run log with one queued batch: the batch is taken (A to B), then done with 5 cards, which the run log
    // counts; the book's latest depreciation log is then found with that count.
    @Test
    void logsABatchFromQueuedToDone() {
        long book = 8814011L;
        long period = 8814104L;
        Long logId = runLog(8814004L, 8814005L, period, book);
        FaDisDepreLogEntryInsertPo entry = new FaDisDepreLogEntryInsertPo(logId, 1);
        entry.setIds("1,;2,");
        FaDisDepreLogUtils.insertInitDisDepreLogEntry(entry);

        assertEquals(1, FaDisDepreLogUtils.updateDisDepreLogEntryInit2Doing(logId, 1, "node-1", true));
        assertTrue(FaDisDepreLogUtils.haveInitOrDoingTask(logId));
        FaDisDepreLogUtils.updateDisDepreLog4SubTask(new FaDisDepreLogEntryUpdatePo(logId, 1, DepreStatusEnum2.SUC, 5), true);

        assertFalse(FaDisDepreLogUtils.haveInitOrDoingTask(logId));
        assertFalse(FaDisDepreLogUtils.haveFailedTask(logId));
        DynamicObject log = FaDisDepreLogUtils.queryLastestDepreLog(book, period);
        assertEquals(5, log.getInt("depredcount"));
    }

    // B3: a run that fails with an exception without a message (a plain null pointer) still marks its log failed.
    @Test
    void failureWithoutMessageMarksTheLogFailed() {
        long book = 5_403_011L;
        long period = 5_403_104L;
        Long logId = runLog(5_403_004L, 5_403_005L, period, book);

        FaDisDepreLogUtils.updateDisDepreLog4BillHeadOnError(logId, new NullPointerException(), false, true);

        DynamicObject log = FaDisDepreLogUtils.queryLastestDepreLog(book, period);
        assertEquals(DepreStatusEnum2.FAI.getValue(), log.getString("status"));
        assertEquals("java.lang.NullPointerException", log.getString("result"));
    }

    /** A new run log of the book's period, for 5 cards. */
    private static Long runLog(long org, long depreUse, long period, long book) {
        return FaDisDepreLogUtils.insertDisDepreLog(new FaDisDepreLogPo(org, depreUse, period, book, 5, true, 1L, "fa_new_depre", true), true);
    }
}
