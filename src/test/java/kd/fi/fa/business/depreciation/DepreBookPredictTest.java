/*
 * Projects period 4 for the seeded card without storing anything. Each returned row holds the fin
 * card id at index 0, accumulated depreciation at index 2 and net value at index 3, and the stored
 * card stays at its seeded value.
 */
package kd.fi.fa.business.depreciation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;

class DepreBookPredictTest {

    // A3: the what-if of period 4 gives 380 + 190 accumulated and 12000 - 570 net, and stores nothing.
    @Test
    void predictsAccumulatedDepreciation() throws Exception {
        long b = 8804000L;
        DepreSeed.book(b);
        DepreBook book = new DepreBook(BusinessDataServiceHelper.loadSingle(b + 11, "fa_assetbook"));
        List<Object[]> rows = book.predictAccumDepre(Collections.singleton(b + 13));

        assertEquals(b + 13, ((Number) rows.get(0)[0]).longValue());
        assertEquals(0, new BigDecimal(570).compareTo((BigDecimal) rows.get(0)[2]));
        // Net is cost less accumulated, 12000 - 570 = 11430; the residual of 600 is not deducted.
        assertEquals(0, new BigDecimal(11430).compareTo((BigDecimal) rows.get(0)[3]));
        assertEquals(0, new BigDecimal(380).compareTo((BigDecimal) DepreSeed.one(
                "select faccumdepre from t_fa_card_fin where fid = " + (b + 13))));
    }
}
