package kd.fi.fa.business.depretask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.business.depreciation.DepreSeed;

class FaDailyDepreTaskTest {

    // B1: the scheduled task depreciates period 4 (190, so 570 accumulated), sums it in the split summary and logs
    // the run as done (C).
    @Test
    void depreciatesTheBookAndSumsIt() throws Exception {
        long b = 8809000L;
        DepreSeed.book(b);
        Map<String, Object> params = new HashMap<>();
        params.put("needLock", true);
        params.put("assetBookId", b + 11);
        params.put("orgId", b + 4);
        new FaDailyDepreTask().execute(RequestContext.get(), params);

        String card = " from t_fa_card_fin where frealcardmasterid = " + (b + 12) + " and fbizperiodid = " + (b + 104);
        assertEquals(0, new BigDecimal(570).compareTo((BigDecimal) DepreSeed.one("select faccumdepre" + card)));
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) DepreSeed.one("select fdepredamount" + card)));
        assertEquals(0, new BigDecimal(190).compareTo((BigDecimal) DepreSeed.one(
                "select ftotaldepreamount from t_fa_depre where fperiodid = " + (b + 104))));
        assertEquals("C", DepreSeed.one("select fstatus from t_fa_disdepre_log where fassetbookid = " + (b + 11)));
    }

    // B1: dispatched as a job, the task is sent the book's org and depreciates the card as the scheduled run does.
    @Test
    void dispatchedRunDepreciatesTheBook() throws Exception {
        long b = 7720000L;
        DepreSeed.book(b);
        FaDailyDepreTask.asynExecuteTask(true, b + 11);
        JobClient.awaitDispatched();

        assertEquals("C", DepreSeed.one("select fstatus from t_fa_disdepre_log where fassetbookid = " + (b + 11)));
        assertEquals(0, new BigDecimal(570).compareTo((BigDecimal) DepreSeed.one("select faccumdepre from t_fa_card_fin"
                + " where frealcardmasterid = " + (b + 12) + " and fbizperiodid = " + (b + 104))));
    }

    // B2: with distributed depreciation on for the org, the run queues the book's card as one batch task; the queue's
    // consumer depreciates it (570), ends the batch and the run log done (C, 1 card), closes the summary (2) and frees
    // the book, so a second run in the period is not refused.
    @Test
    void depreciatesThroughTheQueueWhenDistributed() throws Exception {
        long b = 8813000L;
        DepreSeed.book(b);
        DepreSeed.params(b + 20, b + 4, "{\"enabledisdepre\":true}");
        FaDailyDepreTask.synExecuteDailyDepre(true, b + 11, b + 4);

        String log = " from t_fa_disdepre_log where fassetbookid = " + (b + 11);
        assertEquals("C", DepreSeed.one("select fentrystatus from t_fa_disdepre_task where fbatchno = 1 and fid = ("
                + "select fid" + log + ")"));
        assertEquals("C", DepreSeed.one("select fstatus" + log));
        assertEquals(1, ((Number) DepreSeed.one("select fdepredcount" + log)).intValue());
        assertEquals(0, new BigDecimal(570).compareTo((BigDecimal) DepreSeed.one(
                "select faccumdepre from t_fa_card_fin where fid = " + (b + 13))));
        assertEquals("2", DepreSeed.one("select fdeprestatus from t_fa_depre where fperiodid = " + (b + 104)));

        FaDailyDepreTask.synExecuteDailyDepre(true, b + 11, b + 4);
        assertEquals(0L, ((Number) DepreSeed.one("select count(*)" + log + " and fstatus <> 'C'")).longValue());
    }

    // B2: distributed, several summaries a period allowed; of the period's two summaries the older one is in a voucher.
    // The run takes the voucher-free one and leaves the vouchered summary as it was (status 2).
    @Test
    void distributedRunLeavesTheVoucheredSummary() throws Exception {
        long b = 8814000L;
        DepreSeed.book(b);
        DepreSeed.params(b + 20, b + 4, "{\"enabledisdepre\":true,\"enable_sum_mutil_voucher\":true}");
        String sum = "insert into t_fa_depre (fid, fbillno, fbillstatus, forgid, fassetbookid, fdepreuseid, fperiodid, fdeprestatus,"
                + " ftotaldepreamount, fcreatetime) values (?, ?, 'C', ?, ?, ?, ?, '2', 0, ?)";
        DB.execute(DBRoute.of("fa"), sum, new Object[]{b + 21, "S" + b, b + 4, b + 11, b + 5, b + 104,
                Timestamp.valueOf("2026-04-01 00:00:00")});
        DB.execute(DBRoute.of("fa"), sum, new Object[]{b + 22, "T" + b, b + 4, b + 11, b + 5, b + 104,
                Timestamp.valueOf("2026-04-02 00:00:00")});
        DB.execute(DBRoute.of("fa"), "insert into t_ai_daptracker (fid, fsourcebillid, fbilltype) values (?, ?, 'fa_depre_sum')",
                new Object[]{b + 23, b + 21});
        FaDailyDepreTask.synExecuteDailyDepre(true, b + 11, b + 4);

        assertEquals("C", DepreSeed.one("select fstatus from t_fa_disdepre_log where fassetbookid = " + (b + 11)));
        assertEquals("2", DepreSeed.one("select fdeprestatus from t_fa_depre where fid = " + (b + 21)));
    }

    // B1: while another function (the split setup) holds the book, the task is refused: the run is logged as failed
    // (D) with the lock's refusal, and the card stays at 380.
    @Test
    void refusesABookHeldByAnotherFunction() throws Exception {
        long b = 7716000L;
        DepreSeed.book(b);
        DynamicObject book = BusinessDataServiceHelper.loadSingle(b + 11, "fa_assetbook");
        FunctionMutexHelper.lockWithBook("fa_depresplitsetup", book, false, () -> { });
        try {
            FaDailyDepreTask.synExecuteDailyDepre(true, b + 11, b + 4);
        } finally {
            FunctionMutexHelper.releaseLockWithBook("fa_depresplitsetup", book);
        }

        assertEquals("D", DepreSeed.one("select fstatus from t_fa_disdepre_log where fassetbookid = " + (b + 11)));
        String result = (String) DepreSeed.one("select fresult_tag from t_fa_disdepre_log where fassetbookid = " + (b + 11));
        assertTrue(result.contains("锁定"), result);
        assertEquals(0, new BigDecimal(380).compareTo((BigDecimal) DepreSeed.one(
                "select faccumdepre from t_fa_card_fin where frealcardmasterid = " + (b + 12) + " and fendperiodid = 99999999999")));
    }
}
