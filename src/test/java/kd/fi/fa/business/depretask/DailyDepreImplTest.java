/*
 * Drives DailyDepreImpl through forecasting, clearing, restart and period-close checks on a seeded
 * card. Each test builds it with true, the calling entity name and org b+4, and passes org b+4 and
 * depreciation use b+5. Results come back as maps keyed by card number or by real card master id.
 */
package kd.fi.fa.business.depretask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.depreciation.ClearValue;
import kd.fi.fa.business.depreciation.DepreSeed;

class DailyDepreImplTest {

    // A4: forecast to period 6 simulates periods 4, 5 and 6: 380 + 3 * 190 = 950, 5 periods done; asked from the fin
    // card, only the first and the last period are logged.
    @Test
    void forecastsUpToAPeriod() throws Exception {
        long b = 8805000L;
        DepreSeed.book(b);
        // The target period is the loaded bd_period for b+106 (June), and cards are chosen by
        // number.
        Map<String, Map<String, Map<String, Object>>> r = new DailyDepreImpl(true, "fa_card_fin", b + 4).predictPeriodDepe(
                b + 4, b + 5, BusinessDataServiceHelper.loadSingle(b + 106, "bd_period"), false, false,
                Collections.singleton("N" + b));

        // The outer key joins org, depreciation use and target period id with underscores; the
        // inner key is the card number.
        Map<String, Object> card = r.get((b + 4) + "_" + (b + 5) + "_" + (b + 106)).get("N" + b);
        assertEquals(0, new BigDecimal(950).compareTo((BigDecimal) card.get("accumdepre")));
        assertEquals(0, new BigDecimal(5).compareTo((BigDecimal) card.get("depredamount")));
        // Net is 12000 - 950 = 11050.
        assertEquals(0, new BigDecimal(11050).compareTo((BigDecimal) card.get("netamount")));
        assertEquals(2L, ((Number) DepreSeed.one("select count(*) from t_fa_disdepre_log where fassetbookid = " + (b + 11)))
                .longValue());
    }

    // A5: depreciation up to a clearing in period 4 gives 570 accumulated, logged as CLEARPRE, the card unchanged.
    @Test
    void depreciatesToTheClearing() throws Exception {
        long b = 8806000L;
        DepreSeed.book(b);
        // The clearing falls in the current period b+104, and the card is given both by number and
        // by real card master id b+12.
        Map<String, Map<String, Object>> r = new DailyDepreImpl(true, "fa_clearbill", b + 4).clearPrePeriodDepe(b + 4,
                b + 5, BusinessDataServiceHelper.loadSingle(b + 104, "bd_period"), Collections.singleton("N" + b),
                Collections.singleton(b + 12));

        assertEquals(0, new BigDecimal(570).compareTo((BigDecimal) r.get("N" + b).get("accumdepre")));
        // The operation log row is found by the org id appearing in its params text.
        assertEquals("CLEARPRE", DepreSeed.one("select foptype from t_fa_operation_log where fparams_tag like '%"
                + (b + 4) + "%'"));
        assertEquals(0, new BigDecimal(380).compareTo((BigDecimal) DepreSeed.one(
                "select faccumdepre from t_fa_card_fin where fid = " + (b + 13))));
    }

    // A6: restarting from a clearing in period 3 (380 accumulated, 2 periods) up to period 5 adds periods 4 and 5.
    @Test
    void recalculatesFromTheClearingValues() throws Exception {
        long b = 8807000L;
        DepreSeed.book(b);
        ClearValue v = new ClearValue();
        v.setRealCardMasterId(b + 12);
        v.setClearAssetvalue(new BigDecimal(12000));
        v.setClearAddupdepre(new BigDecimal(380));
        v.setClearDecval(BigDecimal.ZERO);
        v.setClearPreresidualval(new BigDecimal(600));
        v.setClearDepredAmount(new BigDecimal(2));
        Map<Long, ClearValue> values = new HashMap<>();
        values.put(b + 12, v);
        // Runs from clearing period b+103 (March) to b+105 (May), with the values keyed by real
        // card master id.
        Map<Long, Map<String, BigDecimal>> r = new DailyDepreImpl(true, "fa_restartrealbill", b + 4)
                .depreClearValue2Restartbill(b + 4, b + 5, b + 103, b + 105, values);

        // Both returned amounts equal the clearing values passed in: 380 and 2.
        assertEquals(0, new BigDecimal(380).compareTo(r.get(b + 12).get("addedAccumDepre")));
        assertEquals(0, new BigDecimal(2).compareTo(r.get(b + 12).get("reStartAddedDepredAmount")));
    }

    // A7: before closing period 4 the card, not yet depreciated in it, is reported by number.
    @Test
    void findsCardsToDepreciateBeforeClosing() throws Exception {
        long b = 8808000L;
        DepreSeed.book(b);
        // The card's business period is still b+103 (March), while the book stands at April.
        Set<String> numbers = new DailyDepreImpl(true, "fa_periodclose", b + 4).isNeedDeprePeriodClose(b + 11,
                Collections.singleton(b + 13));

        assertEquals(Collections.singleton("N" + b), numbers);
    }
}
