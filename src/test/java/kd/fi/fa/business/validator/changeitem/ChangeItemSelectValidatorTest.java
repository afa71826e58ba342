/*
 * Tests ChangeItemSelectValidator.validate on sets of change-item ids. Each seeded item has a
 * number and a topic (fin card or real card). A set holding only the original-value item passes. A
 * set mixing it with an item that does not affect depreciation throws KDBizException.
 */
package kd.fi.fa.business.validator.changeitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

class ChangeItemSelectValidatorTest {

    // R7: a depreciation item (original value) may not be changed together with an item that does not affect depreciation.
    @Test
    void depreItemMixedWithOtherItemIsRejected() {
        DB.executeBatch(DBRoute.of("fa"), "insert into t_fa_change_item (fid, fnumber, ftopic) values (?, ?, ?)",
                Arrays.asList(new Object[]{9_820_001L, "originalval", "fa_card_fin"},
                        new Object[]{9_820_002L, "realaccountdate", "fa_card_real"},
                        new Object[]{9_820_003L, "assetname", "fa_card_real"}));

        // A mutable HashSet is needed because validate changes the set it gets.
        Set<Object> depreOnly = new HashSet<>(Arrays.asList(9_820_001L));
        ChangeItemSelectValidator.validate(depreOnly);
        // After a passing call the set is empty, so validate removes the ids it accepts.
        assertEquals(0, depreOnly.size());
        // The mixed set pairs originalval with assetname, which has topic fa_card_real.
        KDBizException e = assertThrows(KDBizException.class,
                () -> ChangeItemSelectValidator.validate(new HashSet<>(Arrays.asList(9_820_001L, 9_820_003L))));
        assertEquals("不允许同时包含影响折旧的变更项目和不影响折旧的变更项目。", e.getMessage());
    }
}
