package kd.fi.fa.business.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FinCardValidatorTest {

    // R2: a fin card of an initial real card may not be saved as a separate card.
    @Test
    void finCardOfInitialCardIsRejectedOnSave() {
        DBRoute fa = DBRoute.of("fa");
        DB.execute(fa, "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{9_828_001L, "R2"});
        DB.execute(fa, "insert into t_fa_card_real (fid, fmasterid, fnumber, forgid, fisinitialcard, fsourceflag) values (?, ?, ?, ?, ?, ?)",
                new Object[]{9_828_010L, 9_828_010L, "R2", 9_828_001L, "1", "INITIAL"});
        DB.execute(fa, "insert into t_bd_currency (fid, fnumber, famtprecision) values (?, ?, ?)", new Object[]{9_828_002L, "R2", 2});
        DB.execute(fa, "insert into t_fa_card_fin (fid, fnumber, forg, frealcardid, frealcardmasterid, fbasecurrencyid, fcurrencyid) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{9_828_020L, "R2-F", 9_828_001L, 9_828_010L, 9_828_010L, 9_828_002L, 9_828_002L});

        Map<Integer, List<String>> errors = FinCardValidator.getInstanceForSeparateCard(
                Collections.singletonList(BusinessDataServiceHelper.loadSingle(9_828_020L, "fa_card_fin"))).validateFinCardForSave();

        assertEquals(Collections.singletonMap(0, Collections.singletonList("编码为：R2-F的初始化卡片，不能保存。")), errors);
    }
}
