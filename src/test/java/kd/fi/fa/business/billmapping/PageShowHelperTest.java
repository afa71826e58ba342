/*
 * Checks that opening the field-tree selector for fa_clearbill shows exactly one form,
 * fa_colstree_select. That form must carry the given caption and hold the bill's fields as a JSON
 * tree in the custom parameter p_jsontree.
 */
package kd.fi.fa.business.billmapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

class PageShowHelperTest {

    // P2: the field-tree selector opens on the view with the entity's fields as a JSON tree.
    @Test
    void opensTheFieldTreeOfTheEntity() {
        // The view records each form shown on it, and getShownForms reads them back.
        FormView view = new FormView(new FormShowParameter(), null);
        CloseCallBack callBack = new CloseCallBack();

        PageShowHelper.showColsTreePage(view, "fa_clearbill", null, callBack, "P2");

        assertEquals(1, view.getShownForms().size());
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("fa_colstree_select", shown.getFormId());
        assertEquals("P2", shown.getCaption());
        String tree = (String) shown.getCustomParams().get("p_jsontree");
        // Header fields have parent id 0, while entry fields are named entry.field with the entry
        // as their parent.
        assertTrue(tree.contains("\"id\":\"billno\",\"isOpened\":false,\"parentid\":\"0\""));
        assertTrue(tree.contains("\"id\":\"detail_entry.realcard\",\"isOpened\":false,\"parentid\":\"detail_entry\""));
        // the default strategy leaves out link entries
        assertFalse(tree.contains("billhead_lk"));
    }
}
