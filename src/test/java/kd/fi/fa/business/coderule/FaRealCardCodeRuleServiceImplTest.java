package kd.fi.fa.business.coderule;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        DB.execute(fa, "insert into t_bas_coderule (fentitynumber, fproperty, fprefix, fserial) values (?, ?, ?, ?)",
                new Object[]{"fa_card_real", "barcode", "Q1-", 0L});
        DB.execute(fa, "insert into t_fa_card_real (fid, fnumber, fbarcode, fassetunitid) values (?, ?, ?, ?)",
                new Object[]{9_817_010L, "Q1-CARD", "Q1-1", org});

        DynamicObject card = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_card_real"));
        card.set("assetunit", BusinessDataServiceHelper.loadSingle(org, "bos_org"));

        assertEquals(true, new CodeRuleForRealCard(card).isExistCodeRuleBARCODE());
        assertEquals("Q1-2", FaRealCardCodeRuleServiceImpl.getInstance(card, String.valueOf(org)).getBarCode());
        assertEquals("1", card.getString("barcoderule"));
        assertEquals("0", card.getString("billnocoderule"));
    }
}
