package kd.fi.fa.business.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.depreciation.DepreSeed;

class FaDepreForecastHelperTest {

    // N2: the forecast report from the current period 4 to period 6 of a card depreciating 190 a month (seed of A4).
    @Test
    void forecastsTheCardUpToTheEndPeriod() throws Exception {
        long b = 8_826_000L;
        DepreSeed.book(b);
        ReportQueryParam param = forecast(b, b + 104);

        List<Row> rows = new ArrayList<>();
        new FaDepreForecastHelper().queryDataSet(param, Collections.singleton("N" + b)).forEach(rows::add);

        assertEquals(1, rows.size());
        Row row = rows.get(0);
        assertEquals("N" + b, row.getString("number"));
        assertEquals(b + 106, row.getLong("periodnumber"));
        // periods 4, 5 and 6 at 190: 570 forecast, 380 + 570 accumulated, 12000 - 950 net, 60 - 5 periods left
        assertEquals(570, row.getBigDecimal("predictdepre").intValue());
        assertEquals(950, row.getBigDecimal("predictaccumdepre").intValue());
        assertEquals(11050, row.getBigDecimal("predictnetworth").intValue());
        assertEquals(55, row.getBigDecimal("preremainderamount").intValue());
    }

    // N2: a start period before the book's current one (2 before 4) has no forecast: refused naming that start period.
    @Test
    void refusesAStartPeriodWithoutForecast() throws Exception {
        long b = 6_608_000L;
        DepreSeed.book(b);
        DB.execute(DBRoute.of("fa"), "update t_bd_period set fname = '2026-02' where fid = ?", new Object[]{b + 102});
        ReportQueryParam param = forecast(b, b + 102);

        KDBizException e = assertThrows(KDBizException.class,
                () -> new FaDepreForecastHelper().queryDataSet(param, Collections.singleton("N" + b)));
        assertEquals("会计期间[2026-02]预测数据为空", e.getMessage());
    }

    // N2: the totals of a forecast that is refused are refused too, not given as zeros.
    @Test
    void refusesTheTotalsOfARefusedForecast() throws Exception {
        long b = 6_609_000L;
        DepreSeed.book(b);
        ReportQueryParam param = forecast(b, b + 102);

        assertThrows(KDBizException.class, () -> new FaDepreForecastHelper().sumDepreForecast(param, null));
    }

    /** The forecast of the seeded book from the given start period to period 6. */
    private static ReportQueryParam forecast(long b, long startPeriod) {
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("q_org", b + 4);
        param.getFilter().addFilterItem("depreuse", b + 5);
        param.getFilter().addFilterItem("q_startperiod", BusinessDataServiceHelper.loadSingle(startPeriod, "bd_period"));
        param.getFilter().addFilterItem("q_period", BusinessDataServiceHelper.loadSingle(b + 106, "bd_period"));
        return param;
    }
}
