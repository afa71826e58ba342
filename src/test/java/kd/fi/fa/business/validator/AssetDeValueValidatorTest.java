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
        DB.execute(fa, "insert into t_bd_period (fid, fnumber, fbegindate, fenddate) values (?, ?, ?, ?)",
                new Object[]{period, "R4", Timestamp.valueOf("2023-01-01 00:00:00"), Timestamp.valueOf("2023-01-31 00:00:00")});
        String card = "insert into t_fa_card_real (fid, fmasterid, fnumber) values (?, ?, ?)";
        DB.execute(fa, card, new Object[]{9_830_010L, 9_830_010L, "R4-A"});
        DB.execute(fa, card, new Object[]{9_830_011L, 9_830_011L, "R4-B"});
        DB.execute(fa, "insert into t_fa_asset_devalue (fid, fbillno, forgid, fdepreuseid, fdevalueperiod) values (?, ?, ?, ?, ?)",
                new Object[]{9_830_020L, "R4-OLD", org, use, period});
        DB.execute(fa, "insert into t_fa_asset_devalue_info (fentryid, fid, frealcardid) values (?, ?, ?)",
                new Object[]{9_830_021L, 9_830_020L, 9_830_011L});

        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_asset_devalue"));
        bill.set("org", BusinessDataServiceHelper.loadSingle(org, "bos_org"));
        bill.set("depreuse", BusinessDataServiceHelper.loadSingle(use, "fa_depreuse"));
        bill.set("devalueperiod", BusinessDataServiceHelper.loadSingle(period, "bd_period"));
        for (long id : new long[]{9_830_010L, 9_830_011L}) {
            bill.getDynamicObjectCollection("changebillentry").addNew().set("realcard", BusinessDataServiceHelper.loadSingle(id, "fa_card_real"));
        }

        assertEquals(Collections.singletonList("减值明细第2行已存在同一期间其他减值单。"), AssetDeValueValidator.validateForSave(bill, false));
    }
}
