/*
 * Tests of the fin-card validator through its separate-card entry point. Each test seeds base data
 * and one t_fa_card_fin row, loads the row as fa_card_fin, and wraps it in a one-element list for
 * getInstanceForSeparateCard. It then runs either the save or the submit check. Results come back
 * as a map from each card's position in the list to its messages, so the single card is keyed 0.
 */
package kd.fi.fa.business.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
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
        // The real card is flagged initial ("1") with source flag INITIAL. The fin card below
        // points at it through both frealcardid and frealcardmasterid.
        DB.execute(fa, "insert into t_fa_card_real (fid, fmasterid, fnumber, forgid, fisinitialcard, fsourceflag) values (?, ?, ?, ?, ?, ?)",
                new Object[]{9_828_010L, 9_828_010L, "R2", 9_828_001L, "1", "INITIAL"});
        // A currency with amount precision 2, used as both base and transaction currency of the
        // fin card.
        DB.execute(fa, "insert into t_bd_currency (fid, fnumber, famtprecision) values (?, ?, ?)", new Object[]{9_828_002L, "R2", 2});
        DB.execute(fa, "insert into t_fa_card_fin (fid, fnumber, forg, frealcardid, frealcardmasterid, fbasecurrencyid, fcurrencyid) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{9_828_020L, "R2-F", 9_828_001L, 9_828_010L, 9_828_010L, 9_828_002L, 9_828_002L});

        Map<Integer, List<String>> errors = FinCardValidator.getInstanceForSeparateCard(
                Collections.singletonList(BusinessDataServiceHelper.loadSingle(9_828_020L, "fa_card_fin"))).validateFinCardForSave();

        // Whole-map equality: key 0 only and this one message, so save reports nothing else for
        // the card.
        assertEquals(Collections.singletonMap(0, Collections.singletonList("编码为：R2-F的初始化卡片，不能保存。")), errors);
    }

    // R2: on submit, a fin card whose category's asset policy allows no impairment may carry no impairment.
    @Test
    void impairmentIsRejectedWhereThePolicyAllowsNone() {
        DBRoute fa = DBRoute.of("fa");
        // The category, depreciation system and policy row form the same chain as in the
        // impairment test: policy "1" for this category under this system.
        DB.execute(fa, "insert into t_fa_assetcategory (fid, fnumber, flongnumber) values (?, ?, ?)", new Object[]{9_828_103L, "R2P", "R2P"});
        DB.execute(fa, "insert into t_fa_depresystem (fid, fnumber) values (?, ?)", new Object[]{9_828_104L, "R2P"});
        DB.execute(fa, "insert into t_fa_assetpolicy (fentryid, fid, fassetcatid, fdecpolicy) values (?, ?, ?, ?)",
                new Object[]{9_828_105L, 9_828_104L, 9_828_103L, "1"});
        // The January 2023 period becomes the book's current period.
        DB.execute(fa, "insert into t_bd_period (fid, fnumber, fbegindate, fenddate) values (?, ?, ?, ?)", new Object[]{9_828_109L, "R2P",
                Timestamp.valueOf("2023-01-01 00:00:00"), Timestamp.valueOf("2023-01-31 00:00:00")});
        // The book links the depreciation system of the policy to the current period.
        DB.execute(fa, "insert into t_fa_assetbook (fid, fnumber, fdepresystemid, fcurrentperiodid) values (?, ?, ?, ?)",
                new Object[]{9_828_106L, "R2P", 9_828_104L, 9_828_109L});
        DB.execute(fa, "insert into t_fa_card_real (fid, fmasterid, fnumber) values (?, ?, ?)", new Object[]{9_828_110L, 9_828_110L, "R2P"});
        DB.execute(fa, "insert into t_bd_currency (fid, fnumber, famtprecision) values (?, ?, ?)", new Object[]{9_828_102L, "R2P", 2});
        DB.execute(fa, "insert into t_fa_depreuse (fid, fnumber) values (?, ?)", new Object[]{9_828_107L, "R2P"});
        DB.execute(fa, "insert into t_fa_depremethod (fid, fnumber) values (?, ?)", new Object[]{9_828_108L, "R2P"});
        // The fin card has status "A" and an account date of 2023-01-10 inside the current period.
        // Its original value is 100 with a nonzero impairment (fdecval) of 10, which is what the
        // policy refuses.
        DB.execute(fa, "insert into t_fa_card_fin (fid, fnumber, fbillstatus, frealcardid, fassetbookid, fdepreuseid, fassetcatid,"
                + " fdepremethodid, fbasecurrencyid, fcurrencyid, ffinaccountdate, foriginalval, fdecval) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{9_828_120L, "R2P-F", "A", 9_828_110L, 9_828_106L, 9_828_107L, 9_828_103L, 9_828_108L, 9_828_102L, 9_828_102L,
                        Timestamp.valueOf("2023-01-10 00:00:00"), 100, 10});

        Map<Integer, List<String>> errors = FinCardValidator.getInstanceForSeparateCard(
                Collections.singletonList(BusinessDataServiceHelper.loadSingle(9_828_120L, "fa_card_fin"))).validateFinCardForSubmit();

        // contains rather than equals, because submit may report further messages for this
        // sparsely seeded card. Only the policy message is required; errors.toString() appears if
        // the assertion fails.
        assertTrue(errors.get(0).contains("资产政策是不减值，减值准备不能有值。"), errors.toString());
    }
}
