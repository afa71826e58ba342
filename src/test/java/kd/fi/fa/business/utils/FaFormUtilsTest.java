/*
 * Fills an unsaved clear-bill form model from a stored clear application. The head fields are
 * copied by name, then the application's entries become detail rows with fields paired by key. The
 * model wraps a new fa_clearbill object, so it starts with no rows and only the copied values are
 * checked.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FaFormUtilsTest {

    // S5: a clear-bill form takes its head and one detail row per application row from a stored clear application.
    @Test
    void formIsFilledFromAStoredBill() {
        DBRoute fa = DBRoute.of("fa");
        DB.execute(fa, "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{9_836_001L, "S5"});
        DB.execute(fa, "insert into t_fa_card_real (fid, fmasterid, fnumber) values (?, ?, ?)", new Object[]{9_836_002L, 9_836_002L, "S5"});
        DB.execute(fa, "insert into t_fa_clearapplybill (fid, fbillno, forgid, fcleardate) values (?, ?, ?, ?)",
                new Object[]{9_836_010L, "S5", 9_836_001L, Timestamp.valueOf("2023-05-01 00:00:00")});
        DB.execute(fa, "insert into t_fa_clearapplyentry (fentryid, fid, fseq, frealcardid, fclearqty) values (?, ?, ?, ?, ?)",
                new Object[]{9_836_011L, 9_836_010L, 1, 9_836_002L, new BigDecimal("3")});
        DynamicObject apply = BusinessDataServiceHelper.loadSingle(9_836_010L, "fa_clearapplybill");
        // An empty anonymous subclass is enough to get a concrete model over the new object.
        AbstractFormDataModel model = new AbstractFormDataModel(new DynamicObject(EntityMetadataCache.getDataEntityType("fa_clearbill"))) { };
        // Keys and values are the same names, so the direction of the mapping does not matter in
        // this test.
        Map<String, String> entryKeys = new HashMap<>();
        entryKeys.put("realcard", "realcard");
        entryKeys.put("clearqty", "clearqty");

        FaFormUtils.setModelHeadFromDO(model, apply, Arrays.asList("org", "cleardate"));
        // detail_entry and clrapplybill_entry pair the form's entry with the application's; the
        // single application row must give exactly one form row.
        FaFormUtils.setModelEntryFromDO(model, apply, "detail_entry", "clrapplybill_entry", entryKeys);

        assertEquals(9_836_001L, ((DynamicObject) model.getValue("org")).getLong("id"));
        // Compared as epoch milliseconds so that only the instant matters, not the Date subtype
        // returned.
        assertEquals(Timestamp.valueOf("2023-05-01 00:00:00").getTime(), model.getDataEntity().getDate("cleardate").getTime());
        DynamicObjectCollection rows = model.getEntryEntity("detail_entry");
        assertEquals(1, rows.size());
        assertEquals(9_836_002L, rows.get(0).getDynamicObject("realcard").getLong("id"));
        // compareTo ignores scale, so 3 and 3.00 count as equal.
        assertEquals(0, new BigDecimal("3").compareTo(rows.get(0).getBigDecimal("clearqty")));
    }
}
