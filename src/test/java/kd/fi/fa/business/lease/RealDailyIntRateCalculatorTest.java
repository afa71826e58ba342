package kd.fi.fa.business.lease;

import static kd.fi.fa.business.lease.LeaseSeed.day;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class RealDailyIntRateCalculatorTest {

    // E3: liability 1000, 1020 paid on day 3: the search brackets the rate between 0.009898 (interest 9.90 + 10.00)
    // and 0.01 (10.00 + 10.10) and interpolates to the 20.00 of unconfirmed cost: 0.009949.
    @Test
    void interpolatesTheDailyRateBetweenTheBracketingTrials() {
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("fa_lease_contract");
        contract.set("leaseliab", new BigDecimal("1000"));
        contract.set("leaseliabori", new BigDecimal("1020"));
        contract.set("dailydiscountrate", BigDecimal.ONE);
        contract.set("leaseenddate", day("2024-01-03"));

        BigDecimal rate = new RealDailyIntRateCalculator(contract, day("2024-01-01"),
                Collections.singletonMap("20240103", new BigDecimal("1020"))).calculate();

        assertEquals(0, new BigDecimal("0.009949").compareTo(rate), rate.toPlainString());
    }
}
