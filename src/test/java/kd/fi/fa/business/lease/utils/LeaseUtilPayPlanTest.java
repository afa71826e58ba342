package kd.fi.fa.business.lease.utils;

import static kd.fi.fa.business.lease.LeaseSeed.FA;
import static kd.fi.fa.business.lease.LeaseSeed.day;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.lease.LeaseSeed;

class LeaseUtilPayPlanTest {

    // D4: a monthly rule (paid at each period's end) gives one plan row a month, discounted at 0.1% a day from the
    // initial confirmation date; the liability is the sum of the present values.
    @Test
    void generatesMonthlyPlanAndPresentValues() {
        long org = 9_440_000L, contract = 9_440_100L;
        LeaseSeed.org(org, 0);
        DB.execute(FA, "insert into t_fa_lease_contract_new (fid, fnumber, forgid, fcurrencyid, fmasterid, fversion, fsourcetype,"
                + " finitconfirmdate, fleasetermstartdate, fleasestartdate, fleaseenddate, fdailydiscountrate) values (?, 'LC-D4', ?, ?, ?, 0, 'A', ?, ?, ?, ?, 0.1)",
                new Object[]{contract, org, org + 1, contract, day("2024-01-01"), day("2024-01-01"), day("2024-01-01"), day("2024-03-31")});
        DB.execute(FA, "insert into t_fa_lease_payrule (fentryid, fid, fseq, frule_payitemid, frule_startdate, frule_enddate, ffrequency,"
                + " fpaypoint, frelativepaydate, frule_tax, famount) values (?, ?, 1, ?, ?, ?, 'A', 'B', 0, 0, 1000)",
                new Object[]{contract + 1, contract, org + 2, day("2024-01-01"), day("2024-03-31")});

        DynamicObject leaseContract = BusinessDataServiceHelper.loadSingle(contract, "fa_lease_contract");
        LeaseUtil.generatePayPlan(leaseContract);
        LeaseUtil.calLeaseContractAmount4Submit(leaseContract);

        DynamicObjectCollection plan = leaseContract.getDynamicObjectCollection("payplanentryentity");
        assertEquals(3, plan.size());
        String[] payDates = {"2024-01-31", "2024-02-29", "2024-03-31"};
        int[] days = {30, 59, 90};
        // 1000 / round(1.001^days, 6): 1.030439, 1.060744, 1.094125
        String[] presentValues = {"970.46", "942.73", "913.97"};
        for (int i = 0; i < 3; i++) {
            DynamicObject row = plan.get(i);
            assertEquals("P-00" + (i + 1), row.getString("plannumber"));
            assertEquals(day(payDates[i]).getTime(), row.getDate("planpaydate").getTime());
            assertEquals(days[i], row.getInt("discountdays"));
            assertEquals(0, new BigDecimal(presentValues[i]).compareTo(row.getBigDecimal("presentvalue")), payDates[i]);
        }
        assertEquals(0, new BigDecimal("3000").compareTo(leaseContract.getBigDecimal("leaseliabori")));
        assertEquals(0, new BigDecimal("2827.16").compareTo(leaseContract.getBigDecimal("leaseliab")));
        assertEquals(0, new BigDecimal("2827.16").compareTo(leaseContract.getBigDecimal("leaseassets")));
    }
}
