/*
 * Seeds a lock config and clear bills into the tables behind Store.connection(), then runs the
 * plugin's beginOperationTransaction for "submit" on one bill at a time. It then checks the card's
 * status and the lock row that results. submit builds a new anonymous plugin on each call and
 * registers config bill number L1-CFG. It initializes the plugin with the fa_clearbill entity type
 * and a new OperationResult, and passes the loaded bill as the only data entity. State passes
 * between calls only through the tables, so the order of the three submits matters: the first
 * takes the lock that refuses the second.
 */
package kd.fi.fa.business.pclock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

class AbstractPcLockOperationServicePlugInTest {

    // L1: under an audited lock config (clear bills lock the real cards of their detail rows, submit moves them
    // READY -> CLEAR_PART), submitting a clear bill takes the parent lock and sets the card's status; a second
    // bill submitting the same card is refused, and so is a bill submitting a card already cleared (no lock, not READY).
    @Test
    void submitLocksTheCardsOfTheBill() throws SQLException {
        // The try-with-resources closes the statement before any submit runs. The header, parent
        // entry and status detail rows are chained by fid 9419001 and fentryid 9419002.
        try (Statement st = Store.connection().createStatement()) {
            // Config header in status 'C': it locks fa_card_real for purpose L1, keeps the status
            // in field bizstatus and treats READY as the normal status.
            st.execute("insert into t_fa_pc_lock_config_n (fid, fbillno, fbillstatus, flockedentitycode, fusepurpose, fstatuscode, fbiznormalstatus)"
                    + " values (9419001, 'L1-CFG', 'C', 'fa_card_real', 'L1', 'bizstatus', 'READY')");
            // A ONEENTITY parent entry: each row of a clear bill's detail_entry names the card to
            // lock through its realcard field.
            st.execute("insert into t_fa_pc_lock_config_p (fentryid, fid, fseq, fparentbillentitycode, fprelbasetype, fpentrycode, fpentrybasecode)"
                    + " values (9419002, 9419001, 1, 'fa_clearbill', 'ONEENTITY', 'detail_entry', 'realcard')");
            // The save and submit operations move a card from READY to CLEAR_PART.
            st.execute("insert into t_fa_pc_lock_config_s (fdetailid, fentryid, fseq, ffrombizstatus, ftobizstatus, foperations)"
                    + " values (9419003, 9419002, 1, 'READY', 'CLEAR_PART', 'save,submit')");
            // Two cards: one READY card shared by bills A and B, and one CLEAR card that the
            // config's READY transition cannot start from.
            st.execute("insert into t_fa_card_real (fid, fnumber, fmasterid, fbizstatus) values (9419010, 'L1-CARD', 9419010, 'READY'),"
                    + " (9419011, 'L1-DONE', 9419011, 'CLEAR')");
            // Three clear bills in status 'A'. The detail rows below tie A and B to card 9419010
            // and C to card 9419011.
            st.execute("insert into t_fa_clrbill (fid, fbillno, fbillstatus) values (9419020, 'L1-A', 'A'), (9419030, 'L1-B', 'A'), (9419040, 'L1-C', 'A')");
            st.execute("insert into t_fa_clrbillentry_d (fentrysid, fid, fseq, frealcardid) values (9419021, 9419020, 1, 9419010), (9419031, 9419030, 1, 9419010),"
                    + " (9419041, 9419040, 1, 9419011)");
        }

        // The card is free and READY, so this submit locks it and moves it to CLEAR_PART.
        submit(9419020L);
        assertEquals("CLEAR_PART", BusinessDataServiceHelper.loadSingle(9419010L, "fa_card_real").getString("bizstatus"));
        // The lock row is looked up by locked entity name and master id. The card's fid equals its
        // fmasterid, so 9419010 matches.
        DynamicObject lock = QueryServiceHelper.queryOne("fa_pc_lock_n", "locktype,holdentityname,holddataid,lockeddatabizstatus",
                new QFilter[]{new QFilter("lockedentityname", "=", "fa_card_real"), new QFilter("lockeddatamasterid", "=", 9419010L)});
        // The four fields are joined into one string so that one assert checks them all. "P" is
        // the parent lock type.
        assertEquals("P fa_clearbill 9419020 CLEAR_PART", lock.getString("locktype") + " " + lock.getString("holdentityname") + " "
                + lock.getLong("holddataid") + " " + lock.getString("lockeddatabizstatus"));
        // Bill B reaches the same card while A holds it. The message names the card number L1-CARD
        // and the holder's bill number L1-A.
        assertEquals("编码为[L1-CARD]的数据已被编码为[L1-A]的单据锁定，请稍后再试。",
                assertThrows(KDBizException.class, () -> submit(9419030L)).getMessage());
        // Bill C's card has no lock and is in CLEAR, not READY. It is refused with the message
        // that the data is not locked by the current bill.
        assertEquals("编码为[L1-DONE]的数据未被当前单据锁定，不能变更锁。", assertThrows(KDBizException.class, () -> submit(9419040L)).getMessage());
        // The refused submit left the card's status at CLEAR.
        assertEquals("CLEAR", BusinessDataServiceHelper.loadSingle(9419011L, "fa_card_real").getString("bizstatus"));
    }

    private static void submit(long billId) {
        // Overriding setPcLockCofig and adding a bill number is how the plugin is told which
        // config to read, here the seeded L1-CFG.
        AbstractPcLockOperationServicePlugIn plugIn = new AbstractPcLockOperationServicePlugIn() {
            @Override
            protected void setPcLockCofig() {
                pcLockCofigBillNoList.add("L1-CFG");
            }
        };
        // The plugin gets the clear bill's entity type and an empty result before the operation
        // runs.
        plugIn.initialize(EntityMetadataCache.getDataEntityType("fa_clearbill"), new OperationResult());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "fa_clearbill");
        plugIn.beginOperationTransaction(new BeginOperationTransactionArgs("submit", new DynamicObject[]{bill}));
    }
}
