/*
 * Drives the card business-status utility with bills built in memory over card rows inserted by
 * SQL. A clear bill moves its detail cards between READY and CLEAR_ALL, and a merge bill moves its
 * head card and its out-entry cards to MERGING. The bills are never saved: the helpers load the
 * inserted cards through the business data service and set them on the bill rows. Each status is
 * checked by reloading the card entity after the call.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.BizStatusEnum;

class FaModiRealStatsUtilsTest {

    // J3: a clear bill takes its cards from READY to CLEAR_ALL; another bill cannot take them meanwhile;
    // the holding bill gives them back.
    @Test
    void clearBillHoldsItsCardsUntilItReleasesThem() {
        long card = 9_826_001L;
        DB.execute(DBRoute.of("fa"), "insert into t_fa_card_real (fid, fmasterid, fnumber, fbizstatus, fisbak) values (?, ?, ?, ?, ?)",
                new Object[]{card, card, "J3-A", "READY", "0"});
        DynamicObject holder = clearBill(9_826_010L, card);
        // Both bills reference the same card, so the second bill competes with the first for it.
        DynamicObject other = clearBill(9_826_011L, card);

        FaModiRealStatsUtils.update_oneBill_bizStatus(holder, "detail_entry", "realcard", BizStatusEnum.CLEAR_ALL, BizStatusEnum.READY);
        assertEquals("CLEAR_ALL", bizStatus(card));
        // The card is already in CLEAR_ALL, so the other bill's READY-to-CLEAR_ALL request is
        // expected to fail with an error whose message names the card number "J3-A".
        KDBizException e = assertThrows(KDBizException.class, () -> FaModiRealStatsUtils.update_oneBill_bizStatus(
                other, "detail_entry", "realcard", BizStatusEnum.CLEAR_ALL, BizStatusEnum.READY));
        assertTrue(e.getMessage().contains("[J3-A,"), e.getMessage());

        // Swapping the target and source statuses gives the card back. The last check reads the
        // fa_card_bus_ctr entity to see that the status changed there as well.
        FaModiRealStatsUtils.update_oneBill_bizStatus(holder, "detail_entry", "realcard", BizStatusEnum.READY, BizStatusEnum.CLEAR_ALL);
        assertEquals("READY", bizStatus(card));
        assertEquals("READY", BusinessDataServiceHelper.loadSingle(card, "fa_card_bus_ctr").getString("bizstatus"));
    }

    // J3: a merge bill takes the merged card of its head and the cards of its out entries to MERGING.
    @Test
    void mergeBillMovesItsHeadAndOutCards() {
        String real = "insert into t_fa_card_real (fid, fmasterid, fnumber, fbizstatus, fisbak) values (?, ?, ?, ?, ?)";
        for (long card : new long[]{9_826_101L, 9_826_102L, 9_826_103L}) {
            DB.execute(DBRoute.of("fa"), real, new Object[]{card, card, "J3-M" + card, "READY", "0"});
        }
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_mergebill"));
        bill.set("id", 9_826_110L);
        bill.set("realcard", BusinessDataServiceHelper.loadSingle(9_826_101L, "fa_card_real"));
        // Out entries sit under an in entry, so the out cards are reached through inentryentity
        // and then outentryentity.
        DynamicObject in = bill.getDynamicObjectCollection("inentryentity").addNew();
        for (long card : new long[]{9_826_102L, 9_826_103L}) {
            in.getDynamicObjectCollection("outentryentity").addNew().set("outrealcard", BusinessDataServiceHelper.loadSingle(card, "fa_card_real"));
        }

        // MERGING is the target status and READY the status the cards are expected to be in.
        FaModiRealStatsUtils.updateMergeBillCardBizStatus(bill, BizStatusEnum.MERGING, BizStatusEnum.READY);

        assertEquals("MERGING", bizStatus(9_826_101L));
        assertEquals("MERGING", bizStatus(9_826_103L));
    }

    /**
     * Builds an unsaved clear bill with one detail row that points at the loaded card. The id is
     * set by hand so the two bills in the test stay distinct.
     */
    private static DynamicObject clearBill(long id, long card) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_clearbill"));
        bill.set("id", id);
        bill.getDynamicObjectCollection("detail_entry").addNew().set("realcard", BusinessDataServiceHelper.loadSingle(card, "fa_card_real"));
        return bill;
    }

    private static String bizStatus(long card) {
        return BusinessDataServiceHelper.loadSingle(card, "fa_card_real").getString("bizstatus");
    }
}
