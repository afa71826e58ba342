/*
 * Exercises FaGenBigDataUtils.genCards, which writes copies of a template real card loaded as
 * fa_initcard_real. The first test checks the copies' numbers, their status and their
 * self-mastered ids. The second seeds cards at the ids generated next, to check that the copies do
 * not overwrite them.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class FaGenBigDataUtilsTest {

    // J13: each index yields a stored, audited copy of the template card under its own number, its own master.
    @Test
    void genCardsStoresAuditedCopies() {
        // The template is audited (status C) and is its own master.
        DB.execute(DBRoute.of("fa"), "insert into t_fa_card_real (fid, fmasterid, fnumber, fbillno, fbillstatus) values (?, ?, ?, ?, ?)",
                new Object[]{9_824_001L, 9_824_001L, "J13", "J13", "C"});
        DynamicObject template = BusinessDataServiceHelper.loadSingle(9_824_001L, "fa_initcard_real");

        FaGenBigDataUtils.genCards(template, null, 0, 2, 2, Collections.emptyList());

        DynamicObjectCollection copies = QueryServiceHelper.query("fa_initcard_real", "id, masterid, number, billstatus",
                new QFilter[]{new QFilter("number", "like", "J13_%")}, "number");
        assertEquals(2, copies.size());
        assertEquals(true, copies.get(0).getString("number").endsWith("0"));
        assertEquals(true, copies.get(1).getString("number").endsWith("1"));
        assertEquals("C", copies.get(0).getString("billstatus"));
        assertEquals("C", copies.get(1).getString("billstatus"));
        for (DynamicObject copy : copies) {
            // Each copy gets a fresh master equal to its own id, not the template's.
            assertEquals(copy.getLong("id"), copy.getLong("masterid"));
        }
    }

    // J13: the copies of a template card seeded at the ids that come next get ids after the seeded rows, so the
    // template and the card seeded after it keep their rows.
    @Test
    void genCardsLeavesTheSeededCardsAlone() {
        // The two seeded rows take the ids just after the one generated here, which are the ids
        // the copies would otherwise meet next.
        long next = DB.genLongId("t_fa_card_real") + 1;
        String card = "insert into t_fa_card_real (fid, fmasterid, fnumber, fbillno, fbillstatus) values (?, ?, ?, ?, 'C')";
        DB.execute(DBRoute.of("fa"), card, new Object[]{next, next, "J13S", "J13S"});
        DB.execute(DBRoute.of("fa"), card, new Object[]{next + 1, next + 1, "J13T", "J13T"});

        FaGenBigDataUtils.genCards(BusinessDataServiceHelper.loadSingle(next, "fa_initcard_real"), null, 0, 2, 2, Collections.emptyList());

        // Both seeded rows must keep their numbers, while two copies of J13S exist under other
        // ids.
        assertEquals("J13S", QueryServiceHelper.queryOne("fa_card_real", "number", new QFilter[]{new QFilter("id", "=", next)}).getString("number"));
        assertEquals("J13T", QueryServiceHelper.queryOne("fa_card_real", "number", new QFilter[]{new QFilter("id", "=", next + 1)}).getString("number"));
        assertEquals(2, QueryServiceHelper.query("fa_card_real", "id", new QFilter[]{new QFilter("number", "like", "J13S_%")}).size());
    }
}
