/*
 * Runs period 4 on the seeded card in analyze mode and checks two things. The in-memory result and
 * the analysis logger's JSON must show the card number and the 190 charge. The stored card row
 * must keep its seeded value.
 */
package kd.fi.fa.business.depreciation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;

class DepreBookAnalyzeTest {

    // A2: the analysis run of period 4 traces the card's steps and writes nothing: the card stays at 380.
    @Test
    void tracesTheCalculationWithoutWriting() throws Exception {
        // Every seeded id is this base plus an offset, and each test has its own base.
        long b = 8803000L;
        DepreSeed.book(b);
        DepreBook book = new DepreBook(BusinessDataServiceHelper.loadSingle(b + 11, "fa_assetbook"));
        // Analyze mode is set before the run so the book logs through the analysis logger; the
        // cast on getLogger below depends on it.
        book.setAnalyzeMode();
        List<DepreAlgoInter> cards = book.depreFinCards(Collections.singleton(b + 13), false, false, false);

        // In memory the card goes from 380 to 380 + 190 = 570.
        assertEquals(0, new BigDecimal(570).compareTo(cards.get(0).getFinCard().getBigDecimal("accumdepre")));
        String json = ((DepreLogger4Analyze) book.getLogger()).toJson();
        assertTrue(json.contains("N" + b), json);
        assertTrue(json.contains("190"), json);
        // Reading the table directly checks the stored row, not the in-memory card.
        assertEquals(0, new BigDecimal(380).compareTo((BigDecimal) DepreSeed.one(
                "select faccumdepre from t_fa_card_fin where fid = " + (b + 13))));
    }
}
