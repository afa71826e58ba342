/*
 * Tests lease change bill checks at three stages: save, audit and push. Each test seeds the
 * contract, change items and bill rows directly, then loads the bill as fa_lease_change_bill. The
 * matching validate4 method returns a message list, which must equal a single expected message.
 */
package kd.fi.fa.business.validator.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class LeaseChangeBillValidatorTest {

    // R5: a saved lease-change bill may not drop a change item it was saved with.
    @Test
    void savedBillCannotDropAChangeItem() {
        DBRoute fa = DBRoute.of("fa");
        long bill = 9_831_001L;
        // The contract row has only a number and business status "B".
        DB.execute(fa, "insert into t_fa_lease_contract_new (fid, fnumber, fbizstatus) values (?, ?, ?)", new Object[]{9_831_002L, "R5", "B"});
        // The items' fname values, "rent" and "term", are what the message quotes.
        DB.execute(fa, "insert into t_fa_change_item (fid, fnumber, fname) values (?, ?, ?)", new Object[]{9_831_010L, "R5-1", "rent"});
        DB.execute(fa, "insert into t_fa_change_item (fid, fnumber, fname) values (?, ?, ?)", new Object[]{9_831_011L, "R5-2", "term"});
        DB.execute(fa, "insert into t_fa_lease_change_bill (fid, fbillno, fleasecontractid) values (?, ?, ?)", new Object[]{bill, "R5", 9_831_002L});
        // Bill-to-item links are rows of t_fa_lease_chg_items, with fbasedataid holding the change
        // item id.
        DB.execute(fa, "insert into t_fa_lease_chg_items (fpkid, fid, fbasedataid) values (?, ?, ?)", new Object[]{9_831_020L, bill, 9_831_010L});
        DB.execute(fa, "insert into t_fa_lease_chg_items (fpkid, fid, fbasedataid) values (?, ?, ?)", new Object[]{9_831_021L, bill, 9_831_011L});

        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(bill, "fa_lease_change_bill");
        DynamicObjectCollection items = loaded.getDynamicObjectCollection("changeitems");
        // Dropping the "term" item happens only in memory; the stored bill still holds both items.
        // The loss is found by comparing the loaded bill with what was saved.
        items.removeIf(item -> item.getDynamicObject("fbasedataid").getLong("id") == 9_831_011L);

        // One message names only the dropped item; "rent" is still present and raises nothing.
        assertEquals(Collections.singletonList("已保存的变更单不能删除变更项[term]。"), LeaseChangeBillValidator.validate4Save(loaded));
    }

    // R5: auditing a bill that changes a financial item (the lease end date) for an org without a lease init reports
    // the missing init.
    @Test
    void auditReportsTheMissingLeaseInit() {
        DBRoute fa = DBRoute.of("fa");
        long bill = 9_831_201L;
        // No lease init is seeded for org 9_831_203, which the contract names. Its fmasterid
        // equals its own id.
        DB.execute(fa, "insert into t_fa_lease_contract_new (fid, forgid, fmasterid) values (?, ?, ?)", new Object[]{9_831_202L, 9_831_203L, 9_831_202L});
        // Item number "leaseenddate" is the financial item the test comment refers to.
        DB.execute(fa, "insert into t_fa_change_item (fid, fnumber, fname) values (?, ?, ?)", new Object[]{9_831_210L, "leaseenddate", "end"});
        DB.execute(fa, "insert into t_fa_lease_change_bill (fid, fbillno, fleasecontractid) values (?, ?, ?)", new Object[]{bill, "R5-INIT", 9_831_202L});
        DB.execute(fa, "insert into t_fa_lease_chg_items (fpkid, fid, fbasedataid) values (?, ?, ?)", new Object[]{9_831_220L, bill, 9_831_210L});

        assertEquals(Collections.singletonList("请先创建核算组织对应的租赁初始化。"),
                LeaseChangeBillValidator.validate4Audit(BusinessDataServiceHelper.loadSingle(bill, "fa_lease_change_bill")));
    }

    // R5: an audited bill is not pushed while an earlier-audited bill of the same contract waits to be pushed.
    @Test
    void pushWaitsForTheEarlierAuditedBill() {
        DBRoute fa = DBRoute.of("fa");
        long org = 9_831_101L;
        // Two periods of one period type: March, ending 03-31, and April, ending 04-30.
        String period = "insert into t_bd_period (fid, ftypeid, fperiodyear, fperiodnumber, fenddate) values (?, ?, ?, ?, ?)";
        DB.execute(fa, period, new Object[]{9_831_111L, 9_831_110L, 2023, 3, Timestamp.valueOf("2023-03-31 00:00:00")});
        DB.execute(fa, period, new Object[]{9_831_112L, 9_831_110L, 2023, 4, Timestamp.valueOf("2023-04-30 00:00:00")});
        // The org's main book ("1", status "C") is in March.
        DB.execute(fa, "insert into t_fa_assetbook (fid, forgid, fcurrentperiodid, fismainbook, fstatus) values (?, ?, ?, ?, ?)",
                new Object[]{9_831_120L, org, 9_831_111L, "1", "C"});
        DB.execute(fa, "insert into t_fa_lease_contract_new (fid, forgid, fmasterid) values (?, ?, ?)", new Object[]{9_831_130L, org, 9_831_130L});
        // A real card whose fsrcbillid is the contract, so the contract has produced a card.
        DB.execute(fa, "insert into t_fa_card_real (fid, fmasterid, fsrcbillid) values (?, ?, ?)", new Object[]{9_831_140L, 9_831_140L, 9_831_130L});
        String bill = "insert into t_fa_lease_change_bill (fid, fbillno, fbillstatus, fleasecontractid, faftcontractid, fpushstatus, fauditdate,"
                + " feffectivedate) values (?, ?, ?, ?, ?, ?, ?, ?)";
        Timestamp effective = Timestamp.valueOf("2023-03-05 00:00:00");
        // Both bills are audited ("C") and carry push status "A", with the same contract before
        // and after and the same effective date, 03-05. EARLY was audited 03-10 and LATE on 03-20.
        DB.execute(fa, bill, new Object[]{9_831_150L, "R5-EARLY", "C", 9_831_130L, 9_831_130L, "A", Timestamp.valueOf("2023-03-10 00:00:00"), effective});
        DB.execute(fa, bill, new Object[]{9_831_160L, "R5-LATE", "C", 9_831_130L, 9_831_130L, "A", Timestamp.valueOf("2023-03-20 00:00:00"), effective});

        // Validating LATE finds EARLY, audited earlier and still at push status "A". The message
        // quotes LATE's own number, R5-LATE.
        assertEquals(Collections.singletonList("租赁变更单编号：R5-LATE 对应的合同存在历史变更生效的租赁变更单未下推。"),
                LeaseChangeBillValidator.validate4Push(BusinessDataServiceHelper.loadSingle(9_831_160L, "fa_lease_change_bill")));
    }
}
