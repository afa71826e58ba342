/*
 * Tests a validator that refuses a bill whose cards include one with source flag DATAASSET. It is
 * built from an entry name, a header card field and an entry card field, as the two constructor
 * calls show. The field names are given as an empty string, "realcard" and so on. The bills are
 * passed in through setDataEntities. After validate(), getErrors returns one Object[] per error
 * holding the entity and the message.
 */
package kd.fi.fa.business.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SourceFlagDataAssetValidatorTest {

    // R1: a bill whose entry holds a data-asset card gets one error naming that card; other bills pass.
    @Test
    void entryCardFromDataAssetIsRejected() {
        // One DATAASSET card and one card with source flag ADD.
        DB.executeBatch(DBRoute.of("fa"), "insert into t_fa_card_real (fid, fmasterid, fnumber, fsourceflag) values (?, ?, ?, ?)",
                Arrays.asList(new Object[]{9_818_001L, 9_818_001L, "R1-DATA", "DATAASSET"},
                        new Object[]{9_818_002L, 9_818_002L, "R1-HAND", "ADD"}));
        // This bill's entry holds both cards. The other bill holds only the ADD card.
        ExtendedDataEntity withData = bill(0, 9_818_001L, 9_818_002L);
        ExtendedDataEntity plain = bill(1, 9_818_002L);

        // The header field is given as an empty string, so only entry rows are looked at.
        SourceFlagDataAssetValidator validator = new SourceFlagDataAssetValidator("detail_entry", "", "realcard");
        validator.setDataEntities(new ExtendedDataEntity[]{withData, plain});
        validator.validate();

        List<Object[]> errors = validator.getErrors();
        // Exactly one error. The ADD card on either bill raises nothing, and the data-asset card
        // yields one message for its bill.
        assertEquals(1, errors.size());
        // assertSame: the error carries the very entity that was passed in, not a copy.
        assertSame(withData, errors.get(0)[0]);
        assertEquals("资产编码[R1-DATA]建卡方式为【数据卡片】，不支持做该业务。", errors.get(0)[1]);
    }

    // R1: with a header card field configured but left empty, the entry's data-asset card is still rejected.
    @Test
    void entryCardIsCheckedWhenTheHeaderCardIsEmpty() {
        DB.execute(DBRoute.of("fa"), "insert into t_fa_card_real (fid, fmasterid, fnumber, fsourceflag) values (?, ?, ?, ?)",
                new Object[]{5_407_001L, 5_407_001L, "R1-SPLIT", "DATAASSET"});
        // The split bill's header realcard is never set; only its entry row holds the card.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_assetsplitbill"));
        bill.getDynamicObjectCollection("assetsplitentry").addNew().set("realcard", BusinessDataServiceHelper.loadSingle(5_407_001L, "fa_card_real"));

        SourceFlagDataAssetValidator validator = new SourceFlagDataAssetValidator("assetsplitentry", "realcard", "realcard");
        validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(bill, 0)});
        validator.validate();

        // One error shows that the empty header field neither stops the entry check nor adds an
        // error of its own.
        assertEquals(1, validator.getErrors().size());
        assertEquals("资产编码[R1-SPLIT]建卡方式为【数据卡片】，不支持做该业务。", validator.getErrors().get(0)[1]);
    }

    /**
     * Builds an unsaved fa_clearbill with one detail_entry row per given id, in order.
     */
    private static ExtendedDataEntity bill(int index, long... cardIds) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_clearbill"));
        for (long id : cardIds) {
            bill.getDynamicObjectCollection("detail_entry").addNew().set("realcard", BusinessDataServiceHelper.loadSingle(id, "fa_card_real"));
        }
        return new ExtendedDataEntity(bill, index);
    }
}
