/*
 * Runs the depreciation report for one org and one depreciation use. The first test goes through
 * the service registry for a single period, and the second goes through
 * DepreciationRptQueryServiceHelper over two periods. Both tests insert the org, use, periods,
 * book, real card and fin card versions directly, build the same filter with param, and read the
 * rows by column name. Card rows come first, followed by subtotal rows numbered SUBTOTAL_PERIOD,
 * SUBTOTAL_ORG and TOTAL.
 */
package kd.fi.fa.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fa.business.card.DepreciationRptQueryServiceHelper;

class DepreciationRptQueryServiceImplTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // N1: the depreciation report of one org and period, through the service registry: the card row, then period, org and total rows.
    @Test
    void reportListsTheCardAndItsSubtotals() {
        long org = 9_261_001L;
        long use = 9_261_003L;
        long jan = 9_261_011L;
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?,?)", new Object[]{org, "N1"});
        DB.execute(FA, "insert into t_fa_depreuse (fid, fnumber) values (?,?)", new Object[]{use, "N1"});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber, ftypeid, fperiodyear, fperiodnumber, fisadjustperiod, fbegindate, fenddate)"
                + " values (?,?,?,?,?,?,?,?)", new Object[]{jan, "202301", 9_261_002L, 2023, 1, "0",
                Timestamp.valueOf("2023-01-01 00:00:00"), Timestamp.valueOf("2023-01-31 00:00:00")});
        // The book is enabled in January and January is its current period, which makes the card
        // one that entered this period.
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fdepreuse, fcurrentperiodid, fenableperiodid) values (?,?,?,?,?)",
                new Object[]{9_261_020L, org, use, jan, jan});
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, forgid) values (?,?,?,?)",
                new Object[]{9_261_030L, "N1-A", 9_261_030L, org});
        // One open version (end period 99_999_999_999) with cost 1000, accumulated depreciation
        // 100, monthly depreciation 10 and net value 900.
        DB.execute(FA, "insert into t_fa_card_fin (fid, fnumber, fbillstatus, forg, fassetbookid, fdepreuseid, frealcardid,"
                + " frealcardmasterid, fbizperiodid, fperiodid, fendperiodid, foriginalval, faccumdepre, fmonthdepre, fnetworth)"
                + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{9_261_040L, "N1-A", "C", org, 9_261_020L, use, 9_261_030L,
                9_261_030L, jan, jan, 99_999_999_999L, 1000, 100, 10, 900});
        ReportQueryParam param = param(org, use, jan, jan);

        // The arguments are positional: the filter is passed twice, and the org, use and January
        // ids follow it.
        DataSet result = (DataSet) DispatchServiceHelper.invokeBizService("fi", "fa", "DepreciationRptQueryService", "getQueryData",
                "N1", param, false, null, param, null, org, use, jan, 0L, true, true, true);

        List<Row> rows = new ArrayList<>();
        result.forEach(rows::add);
        // One card row, then the period, org and grand total rows.
        assertEquals(4, rows.size());
        assertEquals("N1-A", rows.get(0).getString("number"));
        // entered this period: its accumulated depreciation less this month's counts as an adjustment, the opening is 0
        assertEquals(0, new BigDecimal("90").compareTo(rows.get(0).getBigDecimal("accumulated_depre_adjust")));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(0).getBigDecimal("accumulated_depre_begin")));
        // The opening cost is the full 1000 even though the opening depreciation is 0.
        assertEquals(0, new BigDecimal("1000").compareTo(rows.get(0).getBigDecimal("original_value_begin")));
        assertEquals("SUBTOTAL_PERIOD", rows.get(1).getString("number"));
        assertEquals("TOTAL", rows.get(3).getString("number"));
        // With only one card, each subtotal row carries that card's 10 for the month.
        for (Row sum : rows.subList(1, 4)) {
            assertEquals(0, BigDecimal.TEN.compareTo(sum.getBigDecimal("actual_depreciation")));
        }
    }

    // N1: the whole report over two periods, batch by batch: each period's card version and subtotal (opening of
    // February = January's closing), then the org and grand totals of both months, with the adjustment columns.
    @Test
    void fullReportJoinsThePeriodBatches() {
        long org = 9_262_001L;
        long use = 9_262_003L;
        long jan = 9_262_011L;
        long feb = 9_262_012L;
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?,?)", new Object[]{org, "N1F"});
        DB.execute(FA, "insert into t_fa_depreuse (fid, fnumber) values (?,?)", new Object[]{use, "N1F"});
        String period = "insert into t_bd_period (fid, fnumber, ftypeid, fperiodyear, fperiodnumber, fisadjustperiod, fbegindate, fenddate)"
                + " values (?,?,?,?,?,?,?,?)";
        DB.execute(FA, period, new Object[]{jan, "202301", 9_262_002L, 2023, 1, "0", Timestamp.valueOf("2023-01-01 00:00:00"),
                Timestamp.valueOf("2023-01-31 00:00:00")});
        DB.execute(FA, period, new Object[]{feb, "202302", 9_262_002L, 2023, 2, "0", Timestamp.valueOf("2023-02-01 00:00:00"),
                Timestamp.valueOf("2023-02-28 00:00:00")});
        // Enabled in January and current in February, so the report covers both months.
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fdepreuse, fcurrentperiodid, fenableperiodid) values (?,?,?,?,?)",
                new Object[]{9_262_020L, org, use, feb, jan});
        DB.execute(FA, "insert into t_fa_card_real (fid, fnumber, fmasterid, forgid) values (?,?,?,?)",
                new Object[]{9_262_030L, "N1F-A", 9_262_030L, org});
        String fin = "insert into t_fa_card_fin (fid, fnumber, fbillstatus, forg, fassetbookid, fdepreuseid, frealcardid, frealcardmasterid,"
                + " fbizperiodid, fperiodid, fendperiodid, foriginalval, faccumdepre, fmonthdepre, fnetworth) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // The January version ends at February, with accumulated depreciation 100.
        DB.execute(FA, fin, new Object[]{9_262_040L, "N1F-A", "C", org, 9_262_020L, use, 9_262_030L, 9_262_030L, jan, jan, feb, 1000, 100, 10, 900});
        // The February version is still open: accumulated 110 = 100 + 10, net value 890.
        DB.execute(FA, fin, new Object[]{9_262_041L, "N1F-A", "C", org, 9_262_020L, use, 9_262_030L, 9_262_030L, feb, jan,
                99_999_999_999L, 1000, 110, 10, 890});
        ReportQueryParam param = param(org, use, jan, feb);

        List<String> rows = new ArrayList<>();
        for (Row row : DepreciationRptQueryServiceHelper.queryFullDepreciationData("N1F", param, null)) {
            // Each row is flattened to its number, period, and actual, opening, closing and
            // adjusted depreciation.
            rows.add(row.getString("number") + " " + row.getLong("period") + " " + row.getBigDecimal("actual_depreciation").intValue()
                    + " " + row.getBigDecimal("accumulated_depre_begin").intValue() + " " + row.getBigDecimal("accumulated_depre_end").intValue()
                    + " " + row.getBigDecimal("aft_adjust_depreciation").intValue());
        }

        // February opens at 100, which is January's closing figure. The org and grand totals have
        // no period, sum 10 + 10 = 20, and show 0 for opening and closing.
        assertEquals(Arrays.asList("N1F-A " + jan + " 10 0 100 10", "SUBTOTAL_PERIOD " + jan + " 10 0 100 10",
                "N1F-A " + feb + " 10 100 110 10", "SUBTOTAL_PERIOD " + feb + " 10 100 110 10",
                "SUBTOTAL_ORG null 20 0 0 20", "TOTAL null 20 0 0 20"), rows);
    }

    /** The report's filter: the org, the depreciation use, the periods, rows of 0 left out. */
    private static ReportQueryParam param(long org, long use, long start, long end) {
        // Each filter value is loaded by id as a data entity; q_org takes a collection, and the
        // other items take single entities.
        ReportQueryParam param = new ReportQueryParam();
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        orgs.add(BusinessDataServiceHelper.loadSingle(org, "bos_org"));
        param.getFilter().addFilterItem("q_org", orgs);
        param.getFilter().addFilterItem("depreuse", BusinessDataServiceHelper.loadSingle(use, "fa_depreuse"));
        param.getFilter().addFilterItem("period_start", BusinessDataServiceHelper.loadSingle(start, "bd_period"));
        param.getFilter().addFilterItem("period_end", BusinessDataServiceHelper.loadSingle(end, "bd_period"));
        param.getFilter().addFilterItem("showexcept0", true);
        return param;
    }
}
