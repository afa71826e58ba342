/*
 * Checks that FaOpCmdFactory.getInstance picks the command by entity name and binds it to the
 * given pk, with the clear bill mapped to FaClearCmd, the fin card mapped to FaFinCardCmd, and an
 * unsupported entity rejected with KDBizException.
 */
package kd.fi.fa.business.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class FaOpCmdFactoryTest {

    // H1/F4/G1/J7: the command is chosen by the bill's entity and bound to its pk; a dispatch-in bill
    // saves its status after the cards are generated.
    @Test
    void commandFollowsTheEntity() {
        // The cast to AbstractFaOpCmd exposes pk, which the test reads directly as a
        // package-visible field.
        AbstractFaOpCmd clear = (AbstractFaOpCmd) FaOpCmdFactory.getInstance("fa_clearbill", 9_107_101L);
        assertTrue(clear instanceof FaClearCmd);
        assertEquals("fa_clearbill", clear.getEntityName());
        assertEquals(9_107_101L, clear.pk);

        AbstractFaOpCmd change = (AbstractFaOpCmd) FaOpCmdFactory.getInstance("fa_change_dept", 9_107_102L);
        assertEquals("fa_change_dept", change.getEntityName());
        assertEquals(9_107_102L, change.pk);

        AbstractFaOpCmd dispatch = (AbstractFaOpCmd) FaOpCmdFactory.getInstance("fa_dispatch_in", 9_107_103L);
        assertEquals("fa_dispatch_in", dispatch.getEntityName());
        assertFalse(dispatch.updateBillStatusBeforeBusy());

        assertTrue(FaOpCmdFactory.getInstance("fa_card_fin", 9_107_104L) instanceof FaFinCardCmd);
        // fa_assetbook has no command, and the factory throws rather than returning null.
        assertThrows(KDBizException.class, () -> FaOpCmdFactory.getInstance("fa_assetbook", 9_107_105L));
    }
}
