/*
 * Integration tests of applying a stored field mapping scheme from a real card to a fin card. Each
 * test inserts a form design for fa_card_fin, a scheme that targets it, and numbered mapping rows.
 * It then loads the scheme, builds the helper from it, and converts a new in-memory real card into
 * a new fin card. The three cases cover copying, a fixed value and a preserved target value;
 * reading a source through a reference path; and skipping rows that lack a field.
 */
package kd.fi.fa.business.billmapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BillFieldMappingConvertHelperTest {
    /**
     * One route for every insert, so the schemes and rows are visible to the loadSingle calls.
     */
    private static final DBRoute FA = DBRoute.of("fa");

    // P1: a stored mapping scheme copies a source field, sets a fixed value, and keeps a target value that is already there.
    @Test
    void convertsFieldsByTheStoredScheme() {
        // Each test uses its own id block (9_281_0xx, 1xx, 2xx), so their schemes and rows stay
        // separate.
        long scheme = 9_281_001L;
        DB.execute(FA, "insert into t_meta_formdesign (fid, fnumber) values (?,?)", new Object[]{9_281_002L, "fa_card_fin"});
        DB.execute(FA, "insert into t_fa_billfieldmapping (fid, fnumber, fisenable, ftargetobjid) values (?,?,?,?)",
                new Object[]{scheme, "P1", "1", 9_281_002L});
        String entry = "insert into t_fa_billfieldmappingentry (fentryid, fid, fseq, fsourcebillcol, ftargetobjcol, fselecttype, ffixedvalue)"
                + " values (?,?,?,?,?,?,?)";
        // Row 1 copies assetname from the real card.
        DB.execute(FA, entry, new Object[]{9_281_011L, scheme, 1, "fa_card_real.assetname", "assetname", "0", ""});
        // Row 2 has no source, select type 3 and fixed value P1-FIXED, which the test expects to
        // find in billno.
        DB.execute(FA, entry, new Object[]{9_281_012L, scheme, 2, "", "billno", "3", "P1-FIXED"});
        // Row 3 also maps number, but the fin card already holds P1-FIN, and the assertion expects
        // that value to survive.
        DB.execute(FA, entry, new Object[]{9_281_013L, scheme, 3, "fa_card_real.number", "number", "0", ""});
        DynamicObject real = BusinessDataServiceHelper.newDynamicObject("fa_card_real");
        real.set("assetname", "P1 asset");
        real.set("number", "P1-REAL");
        DynamicObject fin = BusinessDataServiceHelper.newDynamicObject("fa_card_fin");
        fin.set("number", "P1-FIN");

        new BillFieldMappingConvertHelper(BusinessDataServiceHelper.loadSingle(scheme, "fa_billfieldmapping"))
                .convert(real, fin, false, false, null);

        assertEquals("P1 asset", fin.getString("assetname"));
        assertEquals("P1-FIXED", fin.getString("billno"));
        assertEquals("P1-FIN", fin.getString("number"));
    }

    // P1: a source path with two segments after the entity name reads the field through the reference.
    @Test
    void sourcePathReadsThroughAReference() {
        long scheme = 9_281_201L;
        DB.execute(FA, "insert into t_meta_formdesign (fid, fnumber) values (?,?)", new Object[]{9_281_202L, "fa_card_fin"});
        // This scheme row sets no fisenable, unlike the first test, and still applies.
        DB.execute(FA, "insert into t_fa_billfieldmapping (fid, fnumber, ftargetobjid) values (?,?,?)", new Object[]{scheme, "P1-R", 9_281_202L});
        // The source path has two segments after the entity name, so the value comes from the
        // number of the object referenced by assetcat.
        DB.execute(FA, "insert into t_fa_billfieldmappingentry (fentryid, fid, fseq, fsourcebillcol, ftargetobjcol, fselecttype, ffixedvalue)"
                + " values (?,?,?,?,?,?,?)", new Object[]{9_281_211L, scheme, 1, "fa_card_real.assetcat.number", "assetname", "0", ""});
        // The category exists only in memory and is set straight onto the real card's reference
        // property.
        DynamicObject cat = BusinessDataServiceHelper.newDynamicObject("fa_assetcategory");
        cat.set("number", "P1-CAT");
        DynamicObject real = BusinessDataServiceHelper.newDynamicObject("fa_card_real");
        real.set("assetcat", cat);
        DynamicObject fin = BusinessDataServiceHelper.newDynamicObject("fa_card_fin");

        new BillFieldMappingConvertHelper(BusinessDataServiceHelper.loadSingle(scheme, "fa_billfieldmapping"))
                .convert(real, fin, false, false, null);

        assertEquals("P1-CAT", fin.getString("assetname"));
    }

    // P1: a mapping row without its target field, or a field row without its source field, is logged and skipped;
    // the other rows are applied.
    @Test
    void rowsWithoutAFieldAreSkipped() {
        long scheme = 9_281_101L;
        DB.execute(FA, "insert into t_meta_formdesign (fid, fnumber) values (?,?)", new Object[]{9_281_102L, "fa_card_fin"});
        DB.execute(FA, "insert into t_fa_billfieldmapping (fid, fnumber, ftargetobjid) values (?,?,?)", new Object[]{scheme, "P1-S", 9_281_102L});
        String entry = "insert into t_fa_billfieldmappingentry (fentryid, fid, fseq, fsourcebillcol, ftargetobjcol, fselecttype, ffixedvalue)"
                + " values (?,?,?,?,?,?,?)";
        // Row 1 has a source but an empty target field.
        DB.execute(FA, entry, new Object[]{9_281_111L, scheme, 1, "fa_card_real.number", "", "0", ""});
        // Row 2 has a target but an empty source field.
        DB.execute(FA, entry, new Object[]{9_281_112L, scheme, 2, "", "number", "0", ""});
        // Row 3 is complete; its value must still be applied after the two skipped rows.
        DB.execute(FA, entry, new Object[]{9_281_113L, scheme, 3, "fa_card_real.assetname", "assetname", "0", ""});
        DynamicObject real = BusinessDataServiceHelper.newDynamicObject("fa_card_real");
        real.set("assetname", "P1 skip");
        real.set("number", "P1-REAL");
        DynamicObject fin = BusinessDataServiceHelper.newDynamicObject("fa_card_fin");

        new BillFieldMappingConvertHelper(BusinessDataServiceHelper.loadSingle(scheme, "fa_billfieldmapping"))
                .convert(real, fin, false, false, null);

        assertEquals("P1 skip", fin.getString("assetname"));
        // number is still the empty value of a new object, so neither incomplete row wrote
        // anything.
        assertEquals("", fin.getString("number"));
    }
}
