/*
 * Checks FinCardCalc against fin cards stored through the fa route and loaded back as
 * DynamicObjects. The amounts are set through a DynamicObjectWrapper and then read from the loaded
 * card itself, so the wrapper's writes must reach that card. A card with no residual rate of its
 * own gets one by following its book to the book's depreciation system and then to that system's
 * policy entries, where the entry for the card's category supplies the rate.
 */
package kd.fi.fa.business.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FinCardCalcTest {

    // J8: net worth, net amount and residual value of a stored fin card; with no rate of its own,
    // the card takes the residual rate of its book's policy for the category.
    @Test
    void computesTheAmountsOfAFinCard() {
        exec("insert into t_bd_currency (fid, famtprecision) values (?,?)", 8_708_001L, 2);
        exec("insert into t_fa_assetcategory (fid, flongnumber) values (?,?)", 8_708_002L, "87.08.01");
        exec("insert into t_fa_depresystem (fid) values (?)", 8_708_003L);
        // The policy entry's fid is the depreciation system's id, which is how the book below
        // reaches it through fdepresystemid; it gives category 87.08.01 a rate of 5.
        exec("insert into t_fa_assetpolicy (fid, fentryid, fseq, fassetcatid, fnetresidualvalrate) values (?,?,?,?,?)",
                8_708_003L, 8_708_004L, 1, 8_708_002L, new BigDecimal("5"));
        exec("insert into t_fa_assetbook (fid, fdepresystemid) values (?,?)", 8_708_005L, 8_708_003L);
        exec("insert into t_fa_card_fin (fid, fassetbookid, fassetcatid, foriginalval, faccumdepre, fdecval, fnetresidualvalrate)"
                + " values (?,?,?,?,?,?,?)", 8_708_006L, 8_708_005L, 8_708_002L, new BigDecimal("1234.50"),
                new BigDecimal("200.25"), new BigDecimal("34.25"), BigDecimal.ZERO);

        DynamicObject finCard = BusinessDataServiceHelper.loadSingle(8_708_006L, "fa_card_fin");
        DynamicObject currency = BusinessDataServiceHelper.loadSingle(8_708_001L, "bd_currency");
        IObjWrapper wrapper = new DynamicObjectWrapper(finCard);

        // The expected net worth is cost less accumulated depreciation, 1234.50 - 200.25 =
        // 1034.25. The expected net amount is that less the 34.25 of fdecval, 1000.00.
        FinCardCalc.setNetWorth(wrapper);
        FinCardCalc.setNetAmount(wrapper);
        // The card's own rate is zero, so the policy's 5 applies: 1234.50 × 5% = 61.725, returned
        // as 61.73 at the currency's two places. The same value must also land in preresidualval.
        assertEquals(new BigDecimal("61.73"), FinCardCalc.setPreResidualVal(wrapper, false, currency));
        assertAmount("1034.25", finCard.getBigDecimal("networth"));
        assertAmount("1000.00", finCard.getBigDecimal("netamount"));
        assertAmount("61.73", finCard.getBigDecimal("preresidualval"));
    }

    // J8: a card of category 87.09.10 takes the rate of its parent 87.09, not that of the sibling 87.09.1, whose
    // long number is only a text prefix of the card's.
    @Test
    void aSiblingCategoryIsNoAncestor() {
        exec("insert into t_fa_assetcategory (fid, flongnumber) values (?,?), (?,?), (?,?)",
                8_709_001L, "87.09", 8_709_002L, "87.09.1", 8_709_003L, "87.09.10");
        exec("insert into t_fa_depresystem (fid) values (?)", 8_709_004L);
        exec("insert into t_fa_assetpolicy (fid, fentryid, fseq, fassetcatid, fnetresidualvalrate) values (?,?,?,?,?), (?,?,?,?,?)",
                8_709_004L, 8_709_005L, 1, 8_709_001L, new BigDecimal("5"), 8_709_004L, 8_709_006L, 2, 8_709_002L, new BigDecimal("3"));
        exec("insert into t_fa_assetbook (fid, fdepresystemid) values (?,?)", 8_709_007L, 8_709_004L);
        exec("insert into t_fa_card_fin (fid, fassetbookid, fassetcatid, foriginalval, fnetresidualvalrate) values (?,?,?,?,?)",
                8_709_008L, 8_709_007L, 8_709_003L, new BigDecimal("1000"), BigDecimal.ZERO);
        DynamicObject finCard = BusinessDataServiceHelper.loadSingle(8_709_008L, "fa_card_fin");

        // With null passed for the currency, 1000 × 5% is still expected as 50. assertAmount
        // compares by value, so the scale of the result does not matter.
        assertAmount("50.00", FinCardCalc.setPreResidualVal(new DynamicObjectWrapper(finCard), false, null));
        DynamicObject depreSystem = BusinessDataServiceHelper.loadSingle(8_709_004L, "fa_depresystem");
        // getNetResidualValRate takes its lookups as maps keyed by id strings: category id to long
        // number, book id to depreciation system id, and system id to its policy entries. From
        // these it must pick the parent's 5, not the sibling's 3.
        assertAmount("5", FinCardCalc.getNetResidualValRate(finCard, Collections.singletonMap("8709003", "87.09.10"),
                Collections.singletonMap("8709007", "8709004"),
                Collections.singletonMap("8709004", depreSystem.getDynamicObjectCollection("assetpolicy_entry"))));
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // Uses compareTo rather than equals, so 1000.00 and 1000 count as the same amount; the
        // message shows both values.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " != " + actual);
    }

    private static void exec(String sql, Object... params) {
        // Every seed row is written through the fa route with positional parameters, the same
        // route the loaded cards come from.
        DB.execute(DBRoute.of("fa"), sql, params);
    }
}
