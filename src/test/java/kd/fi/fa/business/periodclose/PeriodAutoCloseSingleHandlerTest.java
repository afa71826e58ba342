/*
 * Seeds an org, a depreciation use, a period type with January and February 2023 periods, and a
 * main book in status C whose enable and current period is January. It also adds a change bill in
 * status B dated inside January. It then runs PeriodAutoCloseSingleHandler.forCenter on the loaded
 * book. The handler is given the plugin so its messages land in the plugin's OperationResult. The
 * returned map is keyed by class: Boolean holds the check outcome and Exception a caught error.
 */
package kd.fi.fa.business.periodclose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PeriodAutoCloseSingleHandlerTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // K1: the close check of a book fails on an unaudited change bill of its current period and reports it on the op result.
    @Test
    void closeCheckFailsOnAnUnauditedChangeBill() {
        long org = 9_251_001L;
        long type = 9_251_002L;
        long use = 9_251_003L;
        long jan = 9_251_011L;
        long book = 9_251_020L;
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?,?)", new Object[]{org, "K1"});
        DB.execute(FA, "insert into t_fa_depreuse (fid, fnumber) values (?,?)", new Object[]{use, "K1"});
        DB.execute(FA, "insert into t_bd_periodtype (fid, fnumber) values (?,?)", new Object[]{type, "K1"});
        String period = "insert into t_bd_period (fid, fnumber, ftypeid, fisadjustperiod, fbegindate, fenddate) values (?,?,?,?,?,?)";
        DB.execute(FA, period, new Object[]{jan, "K1-01", type, "0", Timestamp.valueOf("2023-01-01 00:00:00"),
                Timestamp.valueOf("2023-01-31 00:00:00")});
        DB.execute(FA, period, new Object[]{9_251_012L, "K1-02", type, "0", Timestamp.valueOf("2023-02-01 00:00:00"),
                Timestamp.valueOf("2023-02-28 00:00:00")});
        // The enable period and the current period are both January, and fmasterid equals the book
        // id.
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fdepreuse, fcurrentperiodid, fenableperiodid, fperiodtypeid, fismainbook,"
                + " fstatus, fmasterid) values (?,?,?,?,?,?,?,?,?)", new Object[]{book, org, use, jan, jan, type, "1", "C", book});
        // Status B with change date 10 January, inside the book's current period, is the unaudited
        // bill the check finds.
        DB.execute(FA, "insert into t_fa_changebill (fid, fbillno, forgid, fchangedate, fbillstatus) values (?,?,?,?,?)",
                new Object[]{9_251_040L, "K1-CHG", org, Timestamp.valueOf("2023-01-10 00:00:00"), "B"});
        // An empty anonymous plugin, initialized with a null entity type only so that it has an
        // OperationResult to collect messages.
        AbstractOperationServicePlugIn plugin = new AbstractOperationServicePlugIn() { };
        plugin.initialize(null, new OperationResult());

        Map<Class<?>, Object> result = new PeriodAutoCloseSingleHandler(plugin)
                .forCenter(BusinessDataServiceHelper.loadSingle(book, "fa_assetbook"), "K1");

        // The check fails without an exception, and the first message is item "1." with the
        // bill-kind label.
        assertNull(result.get(Exception.class));
        assertEquals(false, result.get(Boolean.class));
        assertEquals("1. 变更单未审核", plugin.getOperationResult().getAllErrorOrValidateInfo().get(0).getMessage());
    }
}
