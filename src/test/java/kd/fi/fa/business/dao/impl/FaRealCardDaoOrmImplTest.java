/*
 * Tests FaRealCardDaoOrmImpl, obtained through FaRealCardDaoFactory, on three things: versioned
 * copies of real cards, sub-locks per book, and a business status held by a bill. Each case
 * inserts real-card rows, and where needed book or bus-ctr rows, through DB.execute on the "fa"
 * route. It then calls the DAO and reloads rows to check what was stored. The lock helper builds a
 * one-card request for the fa_depre source. subLocks reads the count from the fa_card_bus_ctr
 * object loaded by the card id.
 */
package kd.fi.fa.business.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.po.FaCardBusCtrDetailPo;
import kd.fi.fa.business.po.FaCardVersionParameter;

class FaRealCardDaoOrmImplTest {

    // J1: copyCards keeps the old state in a snapshot card, changes the live card and records the version.
    @Test
    void copyCardsKeepsSnapshotAndWritesVersion() {
        long org = 9_801_001L;
        long card = 9_801_010L;
        DB.execute(DBRoute.of("fa"), "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{org, "J1"});
        // The card starts live (isbak '0') as its own master, named old name.
        DB.execute(DBRoute.of("fa"), "insert into t_fa_card_real (fid, fmasterid, fnumber, fassetname, forgid, fisbak, fisinitialcard) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{card, card, "J1-CARD", "old name", org, "0", "0"});
        // The version parameter carries the source bill id and entity that end up in the version
        // row.
        FaCardVersionParameter version = new FaCardVersionParameter();
        version.setSrcbillid(9_801_020L);
        version.setSrcbillentityname("fa_change_dept");

        // The callback renames the live card, and the returned map goes from each live id to its
        // new snapshot id.
        Map<Object, Object> live2Snapshot = FaRealCardDaoFactory.getInstance().copyCards(new Object[]{card},
                c -> c.set("assetname", "new name"), org, null, version);

        Object snapshotId = live2Snapshot.get(card);
        DynamicObject snapshot = BusinessDataServiceHelper.loadSingle(snapshotId, "fa_card_real");
        // The snapshot keeps the old name and the same number and is flagged isbak, while the live
        // card takes the new name.
        assertEquals("old name", snapshot.getString("assetname"));
        assertEquals("J1-CARD", snapshot.getString("number"));
        assertEquals(true, snapshot.getBoolean("isbak"));
        assertEquals("new name", BusinessDataServiceHelper.loadSingle(card, "fa_card_real").getString("assetname"));
        // The fa_card_version2 row, found by the card's master id, links before (snapshot) and
        // after (live) cards and the source bill id.
        DynamicObject row = QueryServiceHelper.queryOne("fa_card_version2", "befrealcard, aftrealcard, srcbillid",
                new QFilter[]{new QFilter("cardmasterid", "=", card)});
        assertEquals(snapshotId, row.getLong("befrealcard"));
        assertEquals(card, row.getLong("aftrealcard"));
        assertEquals(9_801_020L, row.getLong("srcbillid"));
    }

    // J2: each book takes one sub-lock on the card for the depreciation run (fa_depre); the same book and
    // business again is refused, naming the card and book; unlocking gives the sub-lock back.
    @Test
    void cardTakesOneSubLockPerBook() {
        long card = 9_802_001L;
        DB.execute(DBRoute.of("fa"), "insert into t_fa_card_real (fid, fmasterid, fnumber, fisbak) values (?, ?, ?, ?)",
                new Object[]{card, card, "J2-C", "0"});
        // Only book 9_802_011 gets a row with a name; 9_802_012 is locked without one.
        DB.execute(DBRoute.of("fa"), "insert into t_fa_assetbook (fid, fnumber, fname) values (?, ?, ?)",
                new Object[]{9_802_011L, "J2-B1", "J2 book"});
        IFaRealCardDao dao = FaRealCardDaoFactory.getInstance();

        // Both calls keep the status READY but lock different books on the same card, so the count
        // reaches 2.
        dao.batchLockCard2Book(BizStatusEnum.READY, Collections.singletonList(BizStatusEnum.READY), lock(card, 9_802_011L));
        dao.batchLockCard2Book(BizStatusEnum.READY, Collections.singletonList(BizStatusEnum.READY), lock(card, 9_802_012L));
        assertEquals(2, subLocks(card));
        // Locking book 9_802_011 again for fa_depre is refused, and the message joins the card
        // number and book name with the source.
        KDBizException e = assertThrows(KDBizException.class, () ->
                dao.batchLockCard2Book(BizStatusEnum.READY, Collections.singletonList(BizStatusEnum.READY), lock(card, 9_802_011L)));
        assertTrue(e.getMessage().contains("“[J2-C,J2 book_fa_depre]"), e.getMessage());

        // Unlocking one book gives back one sub-lock and leaves one detail entry, for the other
        // book.
        dao.batchUnLockCard2Book(lock(card, 9_802_011L));
        assertEquals(1, subLocks(card));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(card, "fa_card_bus_ctr").getDynamicObjectCollection("detailentryentity").size());
    }

    // J2/J3: a card held by one bill cannot be moved on by another bill of the same kind (the error names the
    // card); the holding bill moves it and the real card takes the status.
    @Test
    void cardHeldByAnotherBillIsRefused() {
        long card = 9_802_101L;
        DB.execute(DBRoute.of("fa"), "insert into t_fa_card_real (fid, fmasterid, fnumber, fisbak, fbizstatus) values (?, ?, ?, ?, ?)",
                new Object[]{card, card, "J2-H", "0", "CHG"});
        // The bus-ctr row shares the card id and records bill 9_802_110 of fa_change_dept as
        // holder of status CHG, with no sub-locks.
        DB.execute(DBRoute.of("fa"), "insert into t_fa_card_bus_ctr (fid, fbizstatus, fsrcbillid, fsrcbillentityname, fsublocknum) values (?,?,?,?,?)",
                new Object[]{card, "CHG", 9_802_110L, "fa_change_dept", 0});
        IFaRealCardDao dao = FaRealCardDaoFactory.getInstance();
        Object[] pks = {card};

        // Another bill, 9_802_111, of the same entity tries to move the card from CHG to READY. It
        // is refused and the real card keeps CHG.
        KDBizException e = assertThrows(KDBizException.class, () -> dao.batchUpdateBizStatus(pks, BizStatusEnum.READY,
                BizStatusEnum.CHG, Collections.singleton(card), 9_802_111L, "fa_change_dept"));
        assertTrue(e.getMessage().startsWith("操作异常,以下资产编码的卡片正在做如下业务：[[J2-H,"), e.getMessage());
        assertEquals("CHG", BusinessDataServiceHelper.loadSingle(card, "fa_card_real").getString("bizstatus"));

        // The holding bill's call succeeds, and both the real card and the bus-ctr row then read
        // READY.
        dao.batchUpdateBizStatus(pks, BizStatusEnum.READY, BizStatusEnum.CHG, Collections.singleton(card), 9_802_110L, "fa_change_dept");
        assertEquals("READY", BusinessDataServiceHelper.loadSingle(card, "fa_card_real").getString("bizstatus"));
        assertEquals("READY", BusinessDataServiceHelper.loadSingle(card, "fa_card_bus_ctr").getString("bizstatus"));
    }

    /**
     * Keys the request by card id so one call locks exactly that card against the given book.
     */
    private static Map<Long, FaCardBusCtrDetailPo> lock(long card, long book) {
        FaCardBusCtrDetailPo detail = new FaCardBusCtrDetailPo();
        detail.setAssetBookId(book);
        detail.setSourceEntityType("fa_depre");
        Map<Long, FaCardBusCtrDetailPo> map = new HashMap<>();
        map.put(card, detail);
        return map;
    }

    private static int subLocks(long card) {
        return BusinessDataServiceHelper.loadSingle(card, "fa_card_bus_ctr").getInt("sublocknum");
    }
}
