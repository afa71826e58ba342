package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.coderule.FaRealCardCodeRuleServiceImpl;

/**
 * Code-rule state of real cards.
 */
public class FaCodeRulerUtils {

    /**
     * Marks the billno rule as the active one on the card (billnocoderule 1, numberrule and
     * barcoderule 0), so that a following code-rule call works on the billno.
     */
    public static void dealBillNo(DynamicObject realCard) {
        FaRealCardCodeRuleServiceImpl.dealRuleState(realCard, "1", "0", "0");
    }
}
