/*
 * Tests how FaRealCardCodeRuleServiceImpl gives codes to real and initial cards from rules in
 * t_bas_coderule, with rows written through DB.execute on the "fa" route. Each case builds an
 * unsaved card, sets its asset unit from a loaded org, and asks a fresh service instance for a
 * code. The service also sets flag fields on the card such as barcoderule, billnocoderule and
 * numberrule. Existing card rows stand for numbers already taken.
 */
package kd.fi.fa.business.coderule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FaRealCardCodeRuleServiceImplTest {

    // Q1: the barcode rule hands out prefix + next serial, skipping a number a real card already holds.
    @Test
    void barCodeSkipsNumbersInUse() {
        DBRoute fa = DBRoute.of("fa");
        long org = 9_817_001L;
        DB.execute(fa, "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{org, "Q1"});
        // The barcode rule for fa_card_real has prefix Q1- and serial 0, so the first candidate is
        // Q1-1.
        DB.execute(fa, "insert into t_bas_coderule (fentitynumber, fproperty, fprefix, fserial) values (?, ?, ?, ?)",
                new Object[]{"fa_card_real", "barcode", "Q1-", 0L});
        // This card already holds Q1-1 in the same asset unit.
        DB.execute(fa, "insert into t_fa_card_real (fid, fnumber, fbarcode, fassetunitid) values (?, ?, ?, ?)",
                new Object[]{9_817_010L, "Q1-CARD", "Q1-1", org});

        DynamicObject card = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_card_real"));
        card.set("assetunit", BusinessDataServiceHelper.loadSingle(org, "bos_org"));

        assertEquals(true, new CodeRuleForRealCard(card).isExistCodeRuleBARCODE());
        // The candidate Q1-1 is taken by the card above, so Q1-2 is returned; afterwards
        // barcoderule reads "1" while billnocoderule stays "0".
        assertEquals("Q1-2", FaRealCardCodeRuleServiceImpl.getInstance(card, String.valueOf(org)).getBarCode());
        assertEquals("1", card.getString("barcoderule"));
        assertEquals("0", card.getString("billnocoderule"));
    }

    // Q1: a bill number need only be free within the card's own asset unit, while a field without a rule gets a
    // 17-digit millisecond time stamp.
    @Test
    void billNoIsUniquePerAssetUnitAndNoRuleGivesTimeStamp() {
        DBRoute fa = DBRoute.of("fa");
        long other = 9_817_101L;
        long own = 9_817_102L;
        DB.execute(fa, "insert into t_org_org (fid, fnumber) values (?, ?), (?, ?)", new Object[]{other, "Q1-A", own, "Q1-B"});
        // The rule belongs to fa_initcard_real, yet the numbers it must avoid are held in
        // t_fa_card_real.
        DB.execute(fa, "insert into t_bas_coderule (fentitynumber, fproperty, fprefix, fserial) values (?, ?, ?, ?)",
                new Object[]{"fa_initcard_real", "billno", "Q1B-", 0L});
        String card = "insert into t_fa_card_real (fid, fnumber, fbillno, fassetunitid) values (?, ?, ?, ?)";
        // Q1B-1 is held only under the other asset unit, so it is still free for own.
        DB.execute(fa, card, new Object[]{9_817_110L, "Q1-C1", "Q1B-1", other});
        DB.execute(fa, card, new Object[]{9_817_111L, "Q1-C2", "Q1B-2", own});

        DynamicObject init = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_initcard_real"));
        init.set("assetunit", BusinessDataServiceHelper.loadSingle(own, "bos_org"));
        // The first call gives Q1B-1, because the other unit's card does not count. The second
        // does not repeat Q1B-1 and skips Q1B-2, held in own, giving Q1B-3.
        assertEquals("Q1B-1", FaRealCardCodeRuleServiceImpl.getInstance(init, String.valueOf(own)).getBillNo());
        assertEquals("Q1B-3", FaRealCardCodeRuleServiceImpl.getInstance(init, String.valueOf(own)).getBillNo());

        // No rule exists for this entity's number field, so a 17-digit time stamp is returned and
        // numberrule becomes "1".
        String number = FaRealCardCodeRuleServiceImpl.getInstance(init, String.valueOf(own)).getNumber();
        assertTrue(number.matches("\\d{17}"), number);
        assertEquals("1", init.getString("numberrule"));
    }
}
