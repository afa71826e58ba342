/*
 * Drives PcLockUtils directly on fa_card_real under purpose L2 with status field bizstatus. It
 * builds parent locks with createParentLock, child locks with createChildLock, and clears locks
 * with forceUnlock. The helpers fill the value objects: bill gives the HoldLockBill that receives
 * a lock, the parentLock and handOver helpers add a FromHoldLockBill naming who gives it up, and
 * childLock adds one detail bill. locks() reads back the lock rows on CARD as text. Each test is a
 * sequence in which every step relies on the lock rows the earlier steps left behind.
 */
package kd.fi.fa.business.pclock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.pclock.inter.PcChildLock;
import kd.fi.fa.business.pclock.inter.PcParentLock;
import kd.fi.fa.business.pclock.po.DetailHoldLockBill;
import kd.fi.fa.business.pclock.po.FromHoldLockBill;
import kd.fi.fa.business.pclock.po.HoldLockBill;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcChildLockParameter;
import kd.fi.fa.business.pclock.po.PcForceUnLockParameter;

class PcLockUtilsTest {
    /**
     * Used as both the id and the master id of the seeded card. locks() filters on the master id.
     */
    private static final long CARD = 9_413_001L;

    // L2: a bill takes the parent lock of a card (setting its status); another bill and child locks are refused
    // until it hands the lock back; child locks then coexist and a force-unlock removes them.
    @Test
    void parentLockExcludesOthersUntilReleased() {
        // The card starts READY, so the parent lock's status change can be seen and then undone.
        DB.execute(DBRoute.of("fa"), "insert into t_fa_card_real (fid, fnumber, fmasterid, fbizstatus) values (?,?,?,?)",
                new Object[]{CARD, "L2-CARD", CARD, "READY"});
        // The lock comes from fa_noentityname with id 0, that is, from no holder. The receiving
        // bill's status CLEAR is written onto the card.
        parentLock("fa_noentityname", 0L, bill(9_413_010L, "CLEAR")).lock();
        assertEquals("CLEAR", BusinessDataServiceHelper.loadSingle(CARD, "fa_card_real").getString("bizstatus"));
        assertEquals("P fa_clearbill 9413010", locks());

        // A second bill is refused while 9413010 holds the parent lock.
        assertThrows(KDBizException.class, () -> parentLock("fa_noentityname", 0L, bill(9_413_011L, "CLEAR")).lock());
        // A child lock is refused too while the parent lock is held.
        assertThrows(KDBizException.class, () -> childLock(9_413_020L).lock());

        // The holder hands the lock to bill(0, "READY"), which bill() maps to fa_noentityname.
        // This releases the lock and puts the card back to READY.
        parentLock("fa_clearbill", 9_413_010L, bill(0L, "READY")).unlock();
        assertEquals("READY", BusinessDataServiceHelper.loadSingle(CARD, "fa_card_real").getString("bizstatus"));
        // With no parent lock, child locks from two different bills on the same card both succeed.
        childLock(9_413_020L).lock();
        childLock(9_413_021L).lock();
        // Rows are ordered by holddataid, so 9413020 comes before 9413021. "C" is the child lock
        // type.
        assertEquals("C fa_change_dept 9413020;C fa_change_dept 9413021", locks());
        // Child locks block a parent lock in the same way a parent lock blocks them.
        assertThrows(KDBizException.class, () -> parentLock("fa_noentityname", 0L, bill(9_413_011L, "CLEAR")).lock());

        // The force-unlock is scoped by locked entity name, use purpose and master ids. It removes
        // both child locks, so locks() then returns an empty string.
        PcForceUnLockParameter force = new PcForceUnLockParameter();
        force.setLockedEntityName("fa_card_real");
        force.setUsePurpose("L2");
        force.getLockedMasterIds().add(CARD);
        PcLockUtils.forceUnlock(force);
        assertEquals("", locks());
    }

    // L2: a held lock passes only from its holder, and only while the status it set is one the hand-over allows;
    // a bill that holds nothing cannot pass a free card on.
    @Test
    void handOverNeedsTheHolderAndAnAllowedStatus() {
        // This card is never inserted into t_fa_card_real. Only lock rows and error messages are
        // checked here.
        long card = 9_413_101L;
        LockedBaseData data = new LockedBaseData();
        data.setLockedEntityName("fa_card_real");
        data.setLockedDataId(card);
        data.setLockedDataMasterId(card);
        data.setLockedDataNum("L2-HAND");
        // Bill 9413130 claims to hand over a card that nobody has locked, so the change is
        // refused.
        KDBizException free = assertThrows(KDBizException.class, () -> handOver(data, 9_413_130L, null, bill(9_413_131L, "CLEAR")));
        assertEquals("编码为[L2-HAND]的数据未被当前单据锁定，不能变更锁。", free.getMessage());
        // Passing fromId 0 takes the free card: 9413130 now holds it with status CLEAR.
        handOver(data, 0L, null, bill(9_413_130L, "CLEAR"));

        // 9413131 is not the holder. The message names the actual holder's number CLR-9413130,
        // which bill() builds from the id.
        KDBizException other = assertThrows(KDBizException.class, () -> handOver(data, 9_413_131L, "CLEAR", bill(9_413_132L, "CLEAR")));
        assertEquals("编码为[L2-HAND]的数据已被编码为[CLR-9413130]的单据锁定，请稍后再试。", other.getMessage());
        // The holder is right, but the only allowed starting status is READY and the card is in
        // CLEAR, so the hand-over is refused.
        assertThrows(KDBizException.class, () -> handOver(data, 9_413_130L, "READY", bill(9_413_132L, "CLEAR")));
        // Both the holder and the status CLEAR match. The lock passes to 9413132, which sets the
        // status CHG.
        handOver(data, 9_413_130L, "CLEAR", bill(9_413_132L, "CHG"));
        kd.bos.dataentity.entity.DynamicObject lock = QueryServiceHelper.queryOne("fa_pc_lock_n", "holddatanum,lockeddatabizstatus",
                new QFilter[]{new QFilter("lockeddatamasterid", "=", card)});
        assertEquals("CLR-9413132 CHG", lock.getString("holddatanum") + " " + lock.getString("lockeddatabizstatus"));
        // 9413130 gave the lock away, so it can no longer release it.
        assertThrows(KDBizException.class, () -> handOver(data, 9_413_130L, null, bill(0L, "READY")));
        // The actual holder hands the lock to id 0, and the lock row is deleted.
        handOver(data, 9_413_132L, null, bill(0L, "READY"));
        assertEquals(false, QueryServiceHelper.exists("fa_pc_lock_n", new QFilter[]{new QFilter("lockeddatamasterid", "=", card)}));
    }

    /**
     * fromId 0 stands for no holder (fa_noentityname); any other id is a clear bill. A null
     * fromStatus leaves the allowed-status list empty.
     */
    private static void handOver(LockedBaseData data, long fromId, String fromStatus, HoldLockBill to) {
        FromHoldLockBill from = new FromHoldLockBill();
        from.setFromHoldLockEntityName(fromId == 0L ? "fa_noentityname" : "fa_clearbill");
        from.setFromHoldLockDataId(fromId);
        if (fromStatus != null) {
            from.getFromBizStatusList().add(fromStatus);
        }
        PcLockUtils.createParentLock("fa_card_real", "L2", "bizstatus", Collections.singleton(data), from, to, false, true).lock();
    }

    /**
     * The number is "CLR-" plus the id. Id 0 maps to fa_noentityname, the receiver that releases a
     * lock.
     */
    private static HoldLockBill bill(long id, String status) {
        HoldLockBill bill = new HoldLockBill();
        bill.setHoldLockEntityName(id == 0L ? "fa_noentityname" : "fa_clearbill");
        bill.setHoldLockDataId(id);
        bill.setHoldLockDataNum("CLR-" + id);
        bill.setLockedDataBizStatus(status);
        return bill;
    }

    /**
     * Always targets CARD with number L2-CARD. The from side has no status list.
     */
    private static PcParentLock parentLock(String fromEntity, long fromId, HoldLockBill to) {
        LockedBaseData card = new LockedBaseData();
        card.setLockedEntityName("fa_card_real");
        card.setLockedDataId(CARD);
        card.setLockedDataMasterId(CARD);
        card.setLockedDataNum("L2-CARD");
        FromHoldLockBill from = new FromHoldLockBill();
        from.setFromHoldLockEntityName(fromEntity);
        from.setFromHoldLockDataId(fromId);
        return PcLockUtils.createParentLock("fa_card_real", "L2", "bizstatus", Collections.singleton(card), from, to, true, true);
    }

    /**
     * One detail bill of fa_change_dept numbered "CHG-" plus the id. The init entity is
     * fa_noentityname.
     */
    private static PcChildLock childLock(long billId) {
        PcChildLockParameter p = new PcChildLockParameter();
        p.setLockedEntityName("fa_card_real");
        p.setUsePurpose("L2");
        p.setLockedDataMasterId(CARD);
        p.setLockedDataNum("L2-CARD");
        p.setInitEntityName("fa_noentityname");
        DetailHoldLockBill bill = new DetailHoldLockBill();
        bill.setHoldLockEntityName("fa_change_dept");
        bill.setHoldLockDataId(billId);
        bill.setHoldLockDataNum("CHG-" + billId);
        p.getDetailHoldLockBillSet().add(bill);
        return PcLockUtils.createChildLock(p);
    }

    /**
     * Renders each lock row on CARD as "type holder-entity holder-id", ordered by holder id and
     * joined with ';'. Returns an empty string when there are no rows.
     */
    private static String locks() {
        DynamicObjectCollection rows = QueryServiceHelper.query("fa_pc_lock_n", "locktype,holdentityname,holddataid",
                new QFilter[]{new QFilter("lockeddatamasterid", "=", CARD)}, "holddataid");
        StringBuilder sb = new StringBuilder();
        rows.forEach(r -> sb.append(sb.length() == 0 ? "" : ";").append(r.getString("locktype")).append(' ')
                .append(r.getString("holdentityname")).append(' ').append(r.getLong("holddataid")));
        return sb.toString();
    }
}
