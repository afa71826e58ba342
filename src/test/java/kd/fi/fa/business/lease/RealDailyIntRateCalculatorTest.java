/*
 * Drives RealDailyIntRateCalculator with contracts built in memory and never saved, whose
 * liability (leaseliab), undiscounted total (leaseliabori), contract rate (dailydiscountrate) and
 * end date it reads, plus a map of payments keyed by yyyyMMdd day string. The first test checks
 * the rate found by bracketing and interpolation, and the second checks the refusals and the zero
 * result.
 */
package kd.fi.fa.business.lease;

import static kd.fi.fa.business.lease.LeaseSeed.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class RealDailyIntRateCalculatorTest {

    // E3: liability 1000, 1020 paid on day 3: the search brackets the rate between 0.009898 (interest 9.90 + 10.00)
    // and 0.01 (10.00 + 10.10) and interpolates to the 20.00 of unconfirmed cost: 0.009949.
    @Test
    void interpolatesTheDailyRateBetweenTheBracketingTrials() {
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("fa_lease_contract");
        // Unconfirmed cost is 1020 - 1000 = 20, the total interest the daily rate has to produce.
        contract.set("leaseliab", new BigDecimal("1000"));
        contract.set("leaseliabori", new BigDecimal("1020"));
        contract.set("dailydiscountrate", BigDecimal.ONE);
        contract.set("leaseenddate", day("2024-01-03"));

        // The start day is 1 January and the only payment, 1020, falls on the contract's end date.
        BigDecimal rate = new RealDailyIntRateCalculator(contract, day("2024-01-01"),
                Collections.singletonMap("20240103", new BigDecimal("1020"))).calculate();

        // Worked: 0.009898 + (0.01 - 0.009898) * (20.00 - 19.90) / (20.10 - 19.90) = 0.009898 +
        // 0.000051 = 0.009949; the failure message shows the rate as a plain string.
        assertEquals(0, new BigDecimal("0.009949").compareTo(rate), rate.toPlainString());
    }

    // E3: no rate is sought without payments or with a zero contract rate, none is needed without unconfirmed cost
    // (0), and payments beyond the balance give negative interest (day 1: (1000 - 2000) * 1% = -10) and are refused.
    @Test
    void refusesToSearchWithoutPaymentsRateOrPositiveInterest() {
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("fa_lease_contract");
        contract.set("leaseliab", new BigDecimal("1000"));
        contract.set("leaseliabori", new BigDecimal("1020"));
        contract.set("leaseenddate", day("2024-01-03"));
        Map<String, BigDecimal> pays = new HashMap<>();
        pays.put("20240101", new BigDecimal("2000"));
        pays.put("20240103", new BigDecimal("1020"));

        // An empty payment map is refused by the constructor itself, before calculate is ever
        // called.
        assertEquals("计算实际日利率出现错误：没有付款信息，无需计息。", assertThrows(KDBizException.class,
                () -> new RealDailyIntRateCalculator(contract, day("2024-01-01"), Collections.emptyMap())).getMessage());
        // dailydiscountrate has not been set yet, so calculate refuses before any search.
        assertEquals("“年折现率”必须大于0。", assertThrows(KDBizException.class,
                () -> new RealDailyIntRateCalculator(contract, day("2024-01-01"), pays).calculate()).getMessage());
        contract.set("dailydiscountrate", BigDecimal.ONE);
        // With the rate set, the 2000 paid on day 1 drives the balance below zero and the interest
        // negative.
        assertEquals("计算实际日利率出现错误：利息总额小于0，请检查付款规则或租赁负债现值。", assertThrows(KDBizException.class,
                () -> new RealDailyIntRateCalculator(contract, day("2024-01-01"), pays).calculate()).getMessage());
        // Once leaseliabori equals leaseliab there is no unconfirmed cost, and zero comes back
        // even though the 2000 payment remains, so this case is settled before the
        // negative-interest check.
        contract.set("leaseliabori", new BigDecimal("1000"));
        assertEquals(0, BigDecimal.ZERO.compareTo(new RealDailyIntRateCalculator(contract, day("2024-01-01"), pays).calculate()));
    }
}
