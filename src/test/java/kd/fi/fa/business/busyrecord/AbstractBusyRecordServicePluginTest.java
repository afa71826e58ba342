package kd.fi.fa.business.busyrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class AbstractBusyRecordServicePluginTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // M1: submit and audit of a clear bill, through the operation service and the busy-record plug-in registered on it.
    @Test
    void clearBillOperationsKeepBusyChangeRecords() {
        RequestContext.get().setCurrUserId(9_105_009L);
        long org = 9_105_001L;
        long period = 9_105_002L;
        long depreUse = 9_105_003L;
        long bill = 9_105_010L;
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{org, "M1"});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber, fbegindate, fenddate, fisadjustperiod) values (?,?,?,?,?)",
                new Object[]{period, "M1-01", Timestamp.valueOf("2023-01-01 00:00:00"), Timestamp.valueOf("2023-01-31 00:00:00"), "0"});
        DB.execute(FA, "insert into t_fa_depreuse (fid, fnumber) values (?, ?)", new Object[]{depreUse, "M1"});
        DB.execute(FA, "insert into t_fa_clrbill (fid, fbillno, fbillstatus, forgid, fclearperiodid, fcleardate, fclearsource)"
                + " values (?,?,?,?,?,?,?)", new Object[]{bill, "M1-CLR", "A", org, period, Timestamp.valueOf("2023-01-15 00:00:00"), "SPLIT"});
        DB.execute(FA, "insert into t_fa_clrbillentry_d (fentrysid, fid, fseq, frealcardmasterid, fdepreuseid) values (?,?,?,?,?)",
                new Object[]{9_105_011L, bill, 1, 9_105_020L, depreUse});

        OperationResult submit = OperationServiceHelper.executeOperate("submit", "fa_clearbill", new Object[]{bill}, OperateOption.create());
        assertTrue(submit.isSuccess());
        assertEquals(bill, submit.getSuccessPkIds().get(0));
        DynamicObject record = QueryServiceHelper.queryOne("fa_busy_chg_record", "billstatus,period,depreuse,entryentity.realcardmasterid",
                new QFilter[]{new QFilter("billid", "=", bill), new QFilter("billentityname", "=", "fa_clearbill")});
        assertNotNull(record);
        assertEquals("B", record.getString("billstatus"));
        assertEquals(period, record.getLong("period"));
        assertEquals(9_105_020L, record.getLong("entryentity.realcardmasterid"));

        OperationResult audit = OperationServiceHelper.executeOperate("audit", "fa_clearbill", new Object[]{bill}, OperateOption.create());
        assertTrue(audit.isSuccess());
        DynamicObject audited = QueryServiceHelper.queryOne("fa_clearbill", "billstatus,auditor,auditdate", new QFilter[]{new QFilter("id", "=", bill)});
        assertEquals("C", audited.getString("billstatus"));
        assertEquals(9_105_009L, audited.getLong("auditor"));
        assertNotNull(audited.getDate("auditdate"));
        assertEquals("C", QueryServiceHelper.queryOne("fa_busy_chg_record", "billstatus",
                new QFilter[]{new QFilter("billid", "=", bill)}).getString("billstatus"));
        assertTrue(QueryServiceHelper.exists("fa_period_busy_chg", new QFilter[]{new QFilter("realcardmasterid", "=", 9_105_020L),
                new QFilter("period", "=", period), new QFilter("depreuse", "=", depreUse)}));
    }
}
