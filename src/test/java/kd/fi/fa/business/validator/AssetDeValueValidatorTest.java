/*
 * Tests of the impairment-bill validator. Each test seeds rows straight into tables on the "fa"
 * route, gets a fa_asset_devalue bill, and compares the validator's message list with one expected
 * row message. The first test builds the bill in memory and calls validateForSave. The second
 * loads a persisted bill and calls validateForSubmit. Each test draws its ids from its own block
 * (9_830_0xx, then 9_830_1xx), so the rows of one test cannot be matched by the other's org, use
 * or period.
 */
package kd.fi.fa.business.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AssetDeValueValidatorTest {

    // R4: a card already on another impairment bill of the same org, depreciation use and period is rejected
    // on save, on its row.
    @Test
    void cardOnAnotherImpairmentOfThePeriodIsRejected() {
        DBRoute fa = DBRoute.of("fa");
        long org = 9_830_001L;
        long use = 9_830_002L;
        long period = 9_830_003L;
        DB.execute(fa, "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{org, "R4"});
        DB.execute(fa, "insert into t_fa_depreuse (fid, fnumber) values (?, ?)", new Object[]{use, "R4"});
        // A January 2023 period. Only its id matters: the old bill below and the new bill both
        // reference it.
        DB.execute(fa, "insert into t_bd_period (fid, fnumber, fbegindate, fenddate) values (?, ?, ?, ?)",
                new Object[]{period, "R4", Timestamp.valueOf("2023-01-01 00:00:00"), Timestamp.valueOf("2023-01-31 00:00:00")});
        // Two cards, A (9_830_010) and B (9_830_011). Only B is put on the existing bill.
        String card = "insert into t_fa_card_real (fid, fmasterid, fnumber) values (?, ?, ?)";
        DB.execute(fa, card, new Object[]{9_830_010L, 9_830_010L, "R4-A"});
        DB.execute(fa, card, new Object[]{9_830_011L, 9_830_011L, "R4-B"});
        // The existing bill R4-OLD shares org, depreciation use and period with the bill built
        // below, which makes it the competing impairment bill of the period.
        DB.execute(fa, "insert into t_fa_asset_devalue (fid, fbillno, forgid, fdepreuseid, fdevalueperiod) values (?, ?, ?, ?, ?)",
                new Object[]{9_830_020L, "R4-OLD", org, use, period});
        // Its single entry row links bill 9_830_020 to card B.
        DB.execute(fa, "insert into t_fa_asset_devalue_info (fentryid, fid, frealcardid) values (?, ?, ?)",
                new Object[]{9_830_021L, 9_830_020L, 9_830_011L});

        // The new bill is built in memory and never saved, so it cannot be mistaken for R4-OLD.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_asset_devalue"));
        bill.set("org", BusinessDataServiceHelper.loadSingle(org, "bos_org"));
        bill.set("depreuse", BusinessDataServiceHelper.loadSingle(use, "fa_depreuse"));
        bill.set("devalueperiod", BusinessDataServiceHelper.loadSingle(period, "bd_period"));
        // Rows are added in array order, A then B. B is therefore row 2, which is why the expected
        // message names row 2. A sits on no other bill and yields nothing.
        for (long id : new long[]{9_830_010L, 9_830_011L}) {
            bill.getDynamicObjectCollection("changebillentry").addNew().set("realcard", BusinessDataServiceHelper.loadSingle(id, "fa_card_real"));
        }

        // The singleton list also shows that the save check adds no message for row 1.
        assertEquals(Collections.singletonList("减值明细第2行已存在同一期间其他减值单。"), AssetDeValueValidator.validateForSave(bill, false));
    }

    // R4: on submit, a card whose category's asset policy allows no impairment is rejected on its row.
    @Test
    void cardOfACategoryThatMayNotBeImpairedIsRejectedOnSubmit() {
        DBRoute fa = DBRoute.of("fa");
        long org = 9_830_101L;
        long use = 9_830_102L;
        long period = 9_830_103L;
        DB.execute(fa, "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{org, "R4P"});
        DB.execute(fa, "insert into t_fa_depreuse (fid, fnumber) values (?, ?)", new Object[]{use, "R4P"});
        // The currency and period type exist only so the asset book below can reference them.
        DB.execute(fa, "insert into t_bd_currency (fid, fnumber) values (?, ?)", new Object[]{9_830_104L, "R4P"});
        DB.execute(fa, "insert into t_bd_periodtype (fid, fnumber) values (?, ?)", new Object[]{9_830_109L, "R4P"});
        DB.execute(fa, "insert into t_bd_period (fid, fnumber, ftypeid, fbegindate, fenddate) values (?, ?, ?, ?, ?)",
                new Object[]{period, "R4P", 9_830_109L, Timestamp.valueOf("2023-03-01 00:00:00"), Timestamp.valueOf("2023-03-31 00:00:00")});
        DB.execute(fa, "insert into t_fa_assetcategory (fid, fnumber, flongnumber) values (?, ?, ?)", new Object[]{9_830_105L, "R4P", "R4P"});
        DB.execute(fa, "insert into t_fa_depresystem (fid, fnumber) values (?, ?)", new Object[]{9_830_106L, "R4P"});
        // This policy row ties category 9_830_105 to depreciation system 9_830_106 with fdecpolicy
        // "1". The expected message shows the validator reads this as forbidding impairment for
        // the category.
        DB.execute(fa, "insert into t_fa_assetpolicy (fentryid, fid, fassetcatid, fdecpolicy) values (?, ?, ?, ?)",
                new Object[]{9_830_107L, 9_830_106L, 9_830_105L, "1"});
        // The main book (flag "1", status "C") carries the bill's org and use together with the
        // policy's depreciation system and the March period as current period. This links the bill
        // to the policy above.
        DB.execute(fa, "insert into t_fa_assetbook (fid, forgid, fdepreuse, fstatus, fdepresystemid, fcurrentperiodid, fbasecurrencyid, fismainbook,"
                + " fperiodtypeid) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{9_830_108L, org, use, "C", 9_830_106L, period, 9_830_104L, "1", 9_830_109L});
        // The card belongs to the restricted category and has business status READY.
        DB.execute(fa, "insert into t_fa_card_real (fid, fmasterid, fnumber, fassetcatid, fbizstatus) values (?, ?, ?, ?, ?)",
                new Object[]{9_830_110L, 9_830_110L, "R4P-A", 9_830_105L, "READY"});
        // The fin card has original value and net amount of 1000. The entry below references it
        // next to the real card.
        DB.execute(fa, "insert into t_fa_card_fin (fid, fnumber, frealcardid, foriginalval, fnetamount) values (?, ?, ?, ?, ?)",
                new Object[]{9_830_111L, "R4P-A", 9_830_110L, 1000, 1000});
        // Unlike the first test, this bill is persisted. Its business date, 2023-03-15, falls
        // inside the March period.
        DB.execute(fa, "insert into t_fa_asset_devalue (fid, fbillno, forgid, fdepreuseid, fdevalueperiod, fbusinessdate) values (?, ?, ?, ?, ?, ?)",
                new Object[]{9_830_120L, "R4P", org, use, period, Timestamp.valueOf("2023-03-15 00:00:00")});
        // The single entry asks for an impairment (fdecval) of 100 on the restricted card, so the
        // one message is for row 1.
        DB.execute(fa, "insert into t_fa_asset_devalue_info (fentryid, fid, frealcardid, ffincardid, fdecval, fbizdate) values (?, ?, ?, ?, ?, ?)",
                new Object[]{9_830_121L, 9_830_120L, 9_830_110L, 9_830_111L, 100, Timestamp.valueOf("2023-03-15 00:00:00")});

        // The bill is loaded back through BusinessDataServiceHelper, so the validator sees the
        // stored entry with its fin card and value.
        assertEquals(Collections.singletonList("减值明细第1行：根据减值政策，该类别的卡片不允许减值。"),
                AssetDeValueValidator.validateForSubmit(BusinessDataServiceHelper.loadSingle(9_830_120L, "fa_asset_devalue"), false));
    }
}
