/*
 * Seeds two orgs, a depreciation use and two consecutive periods of one type. It then iterates the
 * batches FaRptSortQueryService.queryBatchBy returns for fa_rpt_depreciation. The service is built
 * from the report param and the filter keys of the org, start period and end period. Each returned
 * row describes one batch by org, period, asset category and two last-in-group flags. The callback
 * receives key strings made from the given prefix, which the test collects in order.
 */
package kd.fi.fa.business.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FaRptSortQueryServiceTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // N3: a report over two orgs and two periods gets one batch per org and period, with the last-batch flags.
    @Test
    void oneBatchPerOrgAndPeriod() {
        long orgA = 9_263_001L;
        long orgB = 9_263_002L;
        long jan = 9_263_011L;
        long feb = 9_263_012L;
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?,?)", new Object[]{orgA, "N3-A"});
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?,?)", new Object[]{orgB, "N3-B"});
        DB.execute(FA, "insert into t_fa_depreuse (fid, fnumber) values (?,?)", new Object[]{9_263_003L, "N3"});
        String period = "insert into t_bd_period (fid, fnumber, ftypeid, fperiodyear, fperiodnumber, fisadjustperiod, fbegindate, fenddate)"
                + " values (?,?,?,?,?,?,?,?)";
        // Year 2023, numbers 1 and 2, not adjustment periods, consecutive date ranges under type
        // 9263004.
        DB.execute(FA, period, new Object[]{jan, "N3-01", 9_263_004L, 2023, 1, "0", Timestamp.valueOf("2023-01-01 00:00:00"),
                Timestamp.valueOf("2023-01-31 00:00:00")});
        DB.execute(FA, period, new Object[]{feb, "N3-02", 9_263_004L, 2023, 2, "0", Timestamp.valueOf("2023-02-01 00:00:00"),
                Timestamp.valueOf("2023-02-28 00:00:00")});
        ReportQueryParam param = new ReportQueryParam();
        // q_org holds a collection of two orgs, so batches are produced for each of them.
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        orgs.add(BusinessDataServiceHelper.loadSingle(orgA, "bos_org"));
        orgs.add(BusinessDataServiceHelper.loadSingle(orgB, "bos_org"));
        param.getFilter().addFilterItem("q_org", orgs);
        param.getFilter().addFilterItem("depreuse", BusinessDataServiceHelper.loadSingle(9_263_003L, "fa_depreuse"));
        param.getFilter().addFilterItem("period_start", BusinessDataServiceHelper.loadSingle(jan, "bd_period"));
        param.getFilter().addFilterItem("period_end", BusinessDataServiceHelper.loadSingle(feb, "bd_period"));
        // Collects, in call order, every string the service hands to the callback.
        List<String> handled = new ArrayList<>();

        List<String> batches = new ArrayList<>();
        // Each batch row is rendered as org/period/assetcat/period-last/org-last.
        for (Row row : new FaRptSortQueryService("fa_rpt_depreciation", param, "q_org", "period_start", "period_end")
                .queryBatchBy(true, "N3.", handled::add)) {
            batches.add(row.getLong(FaRptSortQueryService.BATCH_ORG) + "/" + row.getLong(FaRptSortQueryService.BATCH_PERIOD) + "/"
                    + row.getLong(FaRptSortQueryService.BATCH_ASSETCAT) + "/" + row.getBoolean(FaRptSortQueryService.BATCH_PERIODLAST)
                    + "/" + row.getBoolean(FaRptSortQueryService.BATCH_ORGLAST));
        }

        // Orgs come in order A then B, periods January then February. The asset category is 0 and
        // the period-last flag is true in all four rows. Org-last is true only on February, the
        // last period of each org.
        assertEquals(Arrays.asList(orgA + "/" + jan + "/0/true/false", orgA + "/" + feb + "/0/true/true",
                orgB + "/" + jan + "/0/true/false", orgB + "/" + feb + "/0/true/true"), batches);
        // For each org the callback first gets prefix plus org id, then prefix, org id, '.' and
        // period id for each of its periods in batch order, for example "N3.9263001.9263011".
        assertEquals(Arrays.asList("N3." + orgA, "N3." + orgA + "." + jan, "N3." + orgA + "." + feb,
                "N3." + orgB, "N3." + orgB + "." + jan, "N3." + orgB + "." + feb), handled);
    }
}
