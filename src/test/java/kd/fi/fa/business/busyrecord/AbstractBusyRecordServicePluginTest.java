/*
 * Integration tests of the busy change records kept for fixed asset bills as they pass through
 * operations. Each test inserts raw rows for orgs, periods, depreciation uses, books, cards and a
 * clear or dispatch bill, then runs operations through OperationServiceHelper. It then queries
 * fa_busy_chg_record, fa_period_busy_chg or the bill itself. The card helper creates a real card
 * and its fin card with id real + 1, and record renders a record's status and delete flag as one
 * string such as A true.
 */
package kd.fi.fa.business.busyrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.busyrecord.utils.BusyChgRecordUtils;

class AbstractBusyRecordServicePluginTest {
    /**
     * Every insert and update goes through this one route.
     */
    private static final DBRoute FA = DBRoute.of("fa");

    // M1: submit and audit of a clear bill, through the operation service and the busy-record plug-in registered on it.
    @Test
    void clearBillOperationsKeepBusyChangeRecords() {
        // The current user is set so the audit can be checked to record this id as auditor.
        RequestContext.get().setCurrUserId(9_105_009L);
        long org = 9_105_001L;
        long period = 9_105_002L;
        long depreUse = 9_105_003L;
        long bill = 9_105_010L;
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{org, "M1"});
        // A single January period. The bill's clear period, its clear date and the book's current
        // period all fall on it.
        DB.execute(FA, "insert into t_bd_period (fid, fnumber, fbegindate, fenddate, fisadjustperiod) values (?,?,?,?,?)",
                new Object[]{period, "M1-01", Timestamp.valueOf("2023-01-01 00:00:00"), Timestamp.valueOf("2023-01-31 00:00:00"), "0"});
        DB.execute(FA, "insert into t_fa_depreuse (fid, fnumber) values (?, ?)", new Object[]{depreUse, "M1"});
        // The bill starts in status A with clear source SPLIT.
        DB.execute(FA, "insert into t_fa_clrbill (fid, fbillno, fbillstatus, forgid, fclearperiodid, fcleardate, fclearsource)"
                + " values (?,?,?,?,?,?,?)", new Object[]{bill, "M1-CLR", "A", org, period, Timestamp.valueOf("2023-01-15 00:00:00"), "SPLIT"});
        // Main book for this org and depreciation use, with the bill's period as its current
        // period.
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fdepreuse, fcurrentperiodid, fismainbook) values (?,?,?,?,?)",
                new Object[]{9_105_004L, org, depreUse, period, "1"});
        // Creates real card 9_105_020 and fin card 9_105_021 in that book from this period on.
        card(org, 9_105_004L, depreUse, 9_105_020L, period);
        // One detail row links the bill to that card's real id, master id, fin card and
        // depreciation use, with fisclearall set to '1'.
        DB.execute(FA, "insert into t_fa_clrbillentry_d (fentrysid, fid, fseq, frealcardid, frealcardmasterid, ffincardid, fdepreuseid, fisclearall)"
                + " values (?,?,?,?,?,?,?,?)", new Object[]{9_105_011L, bill, 1, 9_105_020L, 9_105_020L, 9_105_020L + 1, depreUse, "1"});

        OperationResult submit = OperationServiceHelper.executeOperate("submit", "fa_clearbill", new Object[]{bill}, OperateOption.create());
        assertTrue(submit.isSuccess());
        assertEquals(bill, submit.getSuccessPkIds().get(0));
        // The record is found by bill id together with entity name. Its status, period and card
        // master come from the bill and its detail row.
        DynamicObject record = QueryServiceHelper.queryOne("fa_busy_chg_record", "billstatus,period,depreuse,entryentity.realcardmasterid",
                new QFilter[]{new QFilter("billid", "=", bill), new QFilter("billentityname", "=", "fa_clearbill")});
        assertNotNull(record);
        // After submit, the record's status is B.
        assertEquals("B", record.getString("billstatus"));
        assertEquals(period, record.getLong("period"));
        assertEquals(9_105_020L, record.getLong("entryentity.realcardmasterid"));

        OperationResult audit = OperationServiceHelper.executeOperate("audit", "fa_clearbill", new Object[]{bill}, OperateOption.create());
        assertTrue(audit.isSuccess());
        DynamicObject audited = QueryServiceHelper.queryOne("fa_clearbill", "billstatus,auditor,auditdate", new QFilter[]{new QFilter("id", "=", bill)});
        assertEquals("C", audited.getString("billstatus"));
        // The auditor is the user id set at the start of the test.
        assertEquals(9_105_009L, audited.getLong("auditor"));
        assertNotNull(audited.getDate("auditdate"));
        // After audit, the record's status is C, the same as the bill's.
        assertEquals("C", QueryServiceHelper.queryOne("fa_busy_chg_record", "billstatus",
                new QFilter[]{new QFilter("billid", "=", bill)}).getString("billstatus"));
        // Audit also writes a period busy row keyed by card master, period and depreciation use.
        assertTrue(QueryServiceHelper.exists("fa_period_busy_chg", new QFilter[]{new QFilter("realcardmasterid", "=", 9_105_020L),
                new QFilter("period", "=", period), new QFilter("depreuse", "=", depreUse)}));
    }

    // M1: auditing a saved (A) clear bill is refused, naming the status audit takes; the bill stays A, with no record.
    @Test
    void auditOfASavedBillIsRefused() {
        // A bare bill: no org, period or book rows, only status A and one detail row whose card
        // master is bill + 2.
        long bill = 6_607_010L;
        DB.execute(FA, "insert into t_fa_clrbill (fid, fbillno, fbillstatus, fclearsource) values (?,?,?,?)",
                new Object[]{bill, "M1A-CLR", "A", "SPLIT"});
        DB.execute(FA, "insert into t_fa_clrbillentry_d (fentrysid, fid, fseq, frealcardmasterid) values (?,?,?,?)",
                new Object[]{bill + 1, bill, 1, bill + 2});

        OperationResult audit = OperationServiceHelper.executeOperate("audit", "fa_clearbill", new Object[]{bill}, OperateOption.create());
        assertFalse(audit.isSuccess());
        // The first error carries the whole message, and its exact text is compared.
        assertEquals("Bill M1A-CLR is in status A: audit takes bills in status B.", audit.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("A", QueryServiceHelper.queryOne("fa_clearbill", "billstatus", new QFilter[]{new QFilter("id", "=", bill)})
                .getString("billstatus"));
        // No period busy row is written for the detail's card master.
        assertFalse(QueryServiceHelper.exists("fa_period_busy_chg", new QFilter[]{new QFilter("realcardmasterid", "=", bill + 2)}));
    }

    // M1: unaudit carries the bill status onto its busy record, delete only marks the record deleted, and the
    // purge at close removes a deleted record once its period is six periods or more before the book's.
    @Test
    void deletedRecordsArePurgedSixPeriodsLater() {
        long org = 9_105_101L;
        long type = 9_105_102L;
        long depreUse = 9_105_103L;
        long book = 9_105_104L;
        long bill = 9_105_110L;
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{org, "M1P"});
        DB.execute(FA, "insert into t_fa_depreuse (fid, fnumber) values (?, ?)", new Object[]{depreUse, "M1P"});
        // Seven monthly periods of one type, with ids 9_105_121 for January through 9_105_127 for
        // July.
        for (int m = 1; m <= 7; m++) {
            DB.execute(FA, "insert into t_bd_period (fid, fnumber, ftypeid, fbegindate, fenddate, fisadjustperiod) values (?,?,?,?,?,?)",
                    new Object[]{9_105_120L + m, "M1P-0" + m, type, Timestamp.valueOf("2023-0" + m + "-01 00:00:00"),
                            Timestamp.valueOf("2023-0" + m + "-28 00:00:00"), "0"});
        }
        // The book starts with period 9_105_126, June, as its current period.
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fdepreuse, fperiodtypeid, fcurrentperiodid) values (?,?,?,?,?)",
                new Object[]{book, org, depreUse, type, 9_105_126L});
        DB.execute(FA, "insert into t_fa_clrbill (fid, fbillno, fbillstatus, forgid, fclearperiodid, fcleardate, fclearsource)"
                + " values (?,?,?,?,?,?,?)", new Object[]{bill, "M1P-CLR", "A", org, 9_105_121L, Timestamp.valueOf("2023-01-15 00:00:00"), "SPLIT"});
        card(org, book, depreUse, 9_105_112L, 9_105_121L);
        DB.execute(FA, "insert into t_fa_clrbillentry_d (fentrysid, fid, fseq, frealcardid, frealcardmasterid, ffincardid, fdepreuseid, fisclearall)"
                + " values (?,?,?,?,?,?,?,?)", new Object[]{9_105_111L, bill, 1, 9_105_112L, 9_105_112L, 9_105_112L + 1, depreUse, "1"});
        // The three operations run in this order, and each must succeed before the next.
        for (String op : new String[]{"submit", "audit", "unaudit"}) {
            assertTrue(OperationServiceHelper.executeOperate(op, "fa_clearbill", new Object[]{bill}, OperateOption.create()).isSuccess());
        }
        QFilter[] ofBill = {new QFilter("billid", "=", bill), new QFilter("billentityname", "=", "fa_clearbill")};
        // After unaudit, the record is in status A and not flagged as deleted.
        assertEquals("A false", record(ofBill));
        DynamicObject unaudited = QueryServiceHelper.queryOne("fa_clearbill", "auditor,auditdate", new QFilter[]{new QFilter("id", "=", bill)});
        // Unaudit clears the auditor, which reads back as 0, and the audit date.
        assertEquals(0L, unaudited.getLong("auditor"));
        assertNull(unaudited.getDate("auditdate"));

        assertTrue(OperationServiceHelper.executeOperate("delete", "fa_clearbill", new Object[]{bill}, OperateOption.create()).isSuccess());
        // The record keeps status A but is now flagged as deleted.
        assertEquals("A true", record(ofBill));
        // the book in June: only five periods lie before it, nothing is purged
        BusyChgRecordUtils.deleteBusyChgRecord(BusinessDataServiceHelper.loadSingle(book, "fa_assetbook"));
        // With June current, January is only five periods back, so the flagged record stays.
        assertEquals("A true", record(ofBill));
        // in July, January is six periods back
        DB.execute(FA, "update t_fa_assetbook set fcurrentperiodid = ? where fid = ?", new Object[]{9_105_127L, book});
        BusyChgRecordUtils.deleteBusyChgRecord(BusinessDataServiceHelper.loadSingle(book, "fa_assetbook"));
        assertFalse(QueryServiceHelper.exists("fa_busy_chg_record", ofBill));
    }

    // M1: dispatch bills of two orgs submitted together: each bill's record holds only its own org's book, with the
    // period of that book's period type.
    @Test
    void dispatchRecordsTakeOnlyTheirOrgsBooks() {
        long[] orgs = {9_105_201L, 9_105_202L};
        // Each org gets ids offset from its own id: period +10, period type +20, book +30,
        // depreciation use +40, card +50, bill +60 and entry +70. This keeps the two orgs' rows
        // apart.
        for (int i = 0; i < 2; i++) {
            long o = orgs[i];
            DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{o, "M1D" + i});
            DB.execute(FA, "insert into t_bd_period (fid, fnumber, ftypeid, fbegindate, fenddate, fisadjustperiod) values (?,?,?,?,?,?)",
                    new Object[]{o + 10, "M1D-" + i, o + 20, Timestamp.valueOf("2023-03-01 00:00:00"), Timestamp.valueOf("2023-03-31 00:00:00"), "0"});
            // These books have no current period. Each org has only one period of its book's
            // period type, and the record is expected to take that period.
            DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fdepreuse, fperiodtypeid) values (?,?,?,?)", new Object[]{o + 30, o, o + 40, o + 20});
            DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, forgid) values (?,?,?,?)", new Object[]{o + 50, "M1D-" + o, o + 50, o});
            DB.execute(FA, "insert into t_fa_dispatch (fid, fbillno, fbillstatus, forgid, fdispatchdate) values (?,?,?,?,?)",
                    new Object[]{o + 60, "M1D-" + i, "A", o, Timestamp.valueOf("2023-03-15 00:00:00")});
            DB.execute(FA, "insert into t_fa_dispatchentry (fentryid, fid, fseq, frealcardid) values (?,?,?,?)", new Object[]{o + 70, o + 60, 1, o + 50});
        }

        // Both bills go into a single submit call, so the records must be split by org within one
        // operation.
        assertTrue(OperationServiceHelper.executeOperate("submit", "fa_dispatch", new Object[]{orgs[0] + 60, orgs[1] + 60},
                OperateOption.create()).isSuccess());

        for (long o : orgs) {
            DynamicObjectCollection records = QueryServiceHelper.query("fa_busy_chg_record", "depreuse,period",
                    new QFilter[]{new QFilter("billid", "=", o + 60), new QFilter("billentityname", "=", "fa_dispatch")});
            // Exactly one record per bill shows that the other org's book was not included.
            assertEquals(1, records.size());
            assertEquals(o + 40, records.get(0).getLong("depreuse"));
            assertEquals(o + 10, records.get(0).getLong("period"));
        }
    }

    // M1: a bill saved again without entries loses the busy record its earlier save wrote.
    @Test
    void saveWithoutEntriesDropsTheOldRecord() {
        long bill = 9_105_301L;
        // The period id and depreciation use id given to this bill are not inserted by this test.
        DB.execute(FA, "insert into t_fa_clrbill (fid, fbillno, fbillstatus, fclearperiodid, fclearsource) values (?,?,?,?,?)",
                new Object[]{bill, "M1S-CLR", "A", 9_105_302L, "SPLIT"});
        DB.execute(FA, "insert into t_fa_clrbillentry_d (fentrysid, fid, fseq, frealcardmasterid, fdepreuseid) values (?,?,?,?,?)",
                new Object[]{bill + 2, bill, 1, bill + 3, 9_105_304L});
        QFilter[] ofBill = {new QFilter("billid", "=", bill), new QFilter("billentityname", "=", "fa_clearbill")};
        // The first save writes a record from the single detail row.
        assertTrue(OperationServiceHelper.executeOperate("save", "fa_clearbill", new Object[]{bill}, OperateOption.create()).isSuccess());
        assertTrue(QueryServiceHelper.exists("fa_busy_chg_record", ofBill));

        // The detail rows are deleted directly in the database, so the second save loads the bill
        // with no entries.
        DB.execute(FA, "delete from t_fa_clrbillentry_d where fid = ?", new Object[]{bill});
        assertTrue(OperationServiceHelper.executeOperate("save", "fa_clearbill", new Object[]{bill}, OperateOption.create()).isSuccess());

        assertFalse(QueryServiceHelper.exists("fa_busy_chg_record", ofBill));
    }

    /** A real card {@code real} in CLEAR_ALL and its fin card real+1 in the book, from {@code period} on. */
    private static void card(long org, long book, long depreUse, long real, long period) {
        // The real card is its own master, with billstatus C.
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, forgid, fbizstatus, fbillstatus) values (?,?,?,?,?,?)",
                new Object[]{real, "M1-" + real, real, org, "CLEAR_ALL", "C"});
        // The fin card has id real + 1, end period 99_999_999_999, and an account date earlier
        // than every period the tests insert.
        DB.execute(FA, "insert into t_fa_card_fin (fid, fnumber, forg, fassetbookid, fdepreuseid, frealcardid, frealcardmasterid, fbizperiodid,"
                + " fendperiodid, ffinaccountdate, fbillstatus) values (?,?,?,?,?,?,?,?,?,?,?)", new Object[]{real + 1, "M1-" + real, org, book,
                depreUse, real, real, period, 99_999_999_999L, Timestamp.valueOf("2022-12-01 00:00:00"), "C"});
    }

    private static String record(QFilter[] filters) {
        DynamicObject record = QueryServiceHelper.queryOne("fa_busy_chg_record", "billstatus,isdelete", filters);
        // Joins the status and the delete flag with a space, for example A false.
        return record.getString("billstatus") + " " + record.getBoolean("isdelete");
    }
}
