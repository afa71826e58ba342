/*
 * Inserts one attachment on a source fin card, copies it to two target cards with
 * AttachmentUtils.copyAttachments, and reads the copies back ordered by target id.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class AttachmentUtilsTest {

    // J11: each target card gets its own copy of the source card's attachment, on the target panel.
    @Test
    void attachmentIsCopiedToEachTarget() {
        // finterid holds the source card id 9_832_010 as text.
        DB.execute(DBRoute.of("fa"), "insert into t_bd_attachment (fid, fnumber, fbilltype, finterid, fattachmentname, ffileid, fattachmentpanel)"
                + " values (?, ?, ?, ?, ?, ?, ?)", new Object[]{9_832_001L, "uid-j11", "fa_card_fin", "9832010", "plan.pdf", "file-j11", "attachmentpanel"});

        // The arguments are the source and target bill types, the panel, and a map from one source
        // id to its two target ids.
        AttachmentUtils.copyAttachments("fa_card_fin", "fa_card_fin", "attachmentpanel",
                Collections.singletonMap(9_832_010L, Arrays.asList(9_832_011L, 9_832_012L)));

        // Sorting by finterid puts the copy for 9832011 first.
        DynamicObjectCollection copies = QueryServiceHelper.query("bos_attachment", "fnumber, finterid, fattachmentname, ffileid, fattachmentpanel",
                new QFilter[]{new QFilter("finterid", "in", Arrays.asList("9832011", "9832012"))}, "finterid");
        assertEquals(2, copies.size());
        assertEquals("9832011", copies.get(0).getString("finterid"));
        assertEquals("9832012", copies.get(1).getString("finterid"));
        for (int i = 0; i < 2; i++) {
            assertEquals("plan.pdf", copies.get(i).getString("fattachmentname"));
            assertEquals("file-j11", copies.get(i).getString("ffileid"));
            assertEquals("attachmentpanel", copies.get(i).getString("fattachmentpanel"));
            // Each copy gets a new fnumber, different from the source's and from the other copy's,
            // while the name, file id and panel carry over.
            assertNotEquals("uid-j11", copies.get(i).getString("fnumber"));
        }
        assertNotEquals(copies.get(0).getString("fnumber"), copies.get(1).getString("fnumber"));
    }
}
