package kd.fi.fa.business.validator.lease;

import static kd.fi.fa.business.lease.LeaseSeed.FA;
import static kd.fi.fa.business.lease.LeaseSeed.day;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.fa.business.lease.LeaseSeed;
import kd.fi.fa.business.model.LeaseTerminationParam;

class TerminationValidatorTest {

    private static final String CONTRACT = "insert into t_fa_lease_contract_new (fid, fnumber, forgid, fsourcetype, ftransitionplan, fisexempt,"
            + " fassetqtycreate, finitconfirmdate, fleasetermstartdate, fsysswitchdate, fleaseenddate) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    // R6: the termination date may not precede the initial confirmation date (the term start under plan C), pass the
    // main book's current period end (2024-02-29), or precede the switch date of an initial (B) contract; a renewal end
    // date is refused on an early termination and must follow the date of one at expiry. Missing inputs are reported
    // alone, as is a contract that does not exist.
    @Test
    void refusesTerminationDatesOutsideTheTerm() {
        long org = 9_530_000L, c = org + 100;
        LeaseSeed.org(org, 2);
        book(org);
        contract(c + 1, org, "A", "", "2024-01-10", "2024-01-10", null, "2024-12-31");
        contract(c + 2, org, "A", "C", "2024-01-01", "2024-01-10", null, "2024-12-31");
        contract(c + 3, org, "A", "", "2024-01-01", "2024-01-01", null, "2024-12-31");
        contract(c + 4, org, "B", "", "2024-01-01", "2024-01-01", "2024-02-01", "2024-12-31");
        contract(c + 5, org, "A", "", "2024-01-01", "2024-01-01", null, "2024-12-31");
        contract(c + 6, org, "A", "", "2024-01-01", "2024-01-01", null, "2024-02-10");
        contract(c + 7, org, "A", "", "2024-01-01", "2024-01-01", null, "2024-02-10");

        assertEquals(Arrays.asList("第1行：“租赁终止日”必须在初始确认日[2024-01-10]之后。", "第2行：“租赁终止日”必须在租赁期开始日[2024-01-10]之后。",
                "第3行：“租赁终止日”不能大于主账簿当前期间结束日[2024-02-29]。", "第4行：初始化合同的“租赁终止日”不能早于系统切换日[2024-02-01]。",
                "第5行：提前终止的合同不能录入“续租结束日”。", "第6行：“续租结束日”必须大于“租赁终止日”。"),
                new TerminationValidator(Arrays.asList(param(c + 1, "2024-01-05", null), param(c + 2, "2024-01-05", null),
                        param(c + 3, "2024-03-01", null), param(c + 4, "2024-01-20", null), param(c + 5, "2024-02-10", "2025-06-30"),
                        param(c + 6, "2024-02-10", "2024-02-10"), param(c + 7, "2024-02-10", "2025-02-10"))).validate());
        assertEquals(Arrays.asList("第1行：租赁合同不能为空。", "第1行：租赁终止日不能为空。", "第1行：减少方式不能为空。"),
                new TerminationValidator(Collections.singletonList(new LeaseTerminationParam(0L, null, 0L, null))).validate());
        assertEquals(Collections.singletonList("根据合同id找不到对应的合同数据：[" + (c + 99) + "]。"),
                new TerminationValidator(Collections.singletonList(param(c + 99, "2024-02-10", null))).validate());
    }

    // R6: a termination is refused while the contract's card is not pushed, a later change bill touches the discount
    // rate (a later one of another item does not count), a change bill waits to be pushed, a rent settle has no
    // amortisation period, or a pushed card is not ready.
    @Test
    void refusesTerminationOfContractsStillInMotion() {
        long org = 9_531_000L, c = org + 100, rateItem = org + 50, otherItem = org + 51, card = org + 60;
        LeaseSeed.org(org, 2);
        book(org);
        for (int i = 1; i <= 5; i++) {
            DB.execute(FA, CONTRACT, new Object[]{c + i, "R6T" + i, org, "A", "", "0", i == 1 ? 1 : 0, day("2024-01-01"), day("2024-01-01"), null,
                day("2024-12-31")});
        }
        DB.execute(FA, "insert into t_fa_change_item (fid, fnumber, ftopic) values (?, 'discountrate', 'fa_lease_contract'), (?, ?, 'fa_lease_contract')",
                new Object[]{rateItem, otherItem, "R6T-OTHER"});
        changeBill(org + 41, c + 2, "2024-02-20", rateItem, null);
        changeBill(org + 42, c + 3, "2024-02-20", otherItem, "A");
        DB.execute(FA, "insert into t_fa_lease_rent_settle (fid, fbillno, fleasecontractid, famortizationperiodid) values (?, 'R6T', ?, 0)",
                new Object[]{org + 70, c + 4});
        DB.execute(FA, "insert into t_fa_card_real (fid, fmasterid, fnumber, fsrcbillid, fbizstatus) values (?, ?, 'R6T', ?, 'CHG')",
                new Object[]{card, card, c + 5});
        DB.execute(FA, "insert into t_botp_billtracker (fid, fstableid, fsbillid, fttableid, ftbillid) values (?, ?, ?, ?, ?)",
                new Object[]{org + 80, EntityMetadataCache.loadTableDefine("fa_lease_contract", "fa_lease_contract").getTableId(), c + 5,
                        EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId(), card});

        assertEquals(Arrays.asList("第1行：合同未下推生成卡片，不允许终止租赁。", "第2行：合同存在后续影响财务信息的租赁变更单，不允许终止租赁。",
                "第3行：合同存在未下推的租赁变更单，请先下推。", "第4行：存在摊销与计息的“摊销期间”为空，请先维护会计期间并升级数据。",
                "第5行：合同下推的卡片为非就绪状态，不允许终止租赁。"),
                new TerminationValidator(Arrays.asList(param(c + 1, "2024-02-15", null), param(c + 2, "2024-02-15", null),
                        param(c + 3, "2024-02-15", null), param(c + 4, "2024-02-15", null), param(c + 5, "2024-02-15", null))).validate());
    }

    /** The org's main book, in February (periods of {@link LeaseSeed#org}). */
    private static void book(long org) {
        DB.execute(FA, "insert into t_fa_assetbook (fid, fnumber, fmasterid, forgid, fcurrentperiodid, fismainbook) values (?, ?, ?, ?, ?, '1')",
                new Object[]{org + 6, "B" + org, org + 6, org, org + 12});
    }

    private static void contract(long id, long org, String sourceType, String plan, String initConfirm, String termStart, String switchDate,
            String end) {
        DB.execute(FA, CONTRACT, new Object[]{id, "R6T" + id, org, sourceType, plan, "1", 0, day(initConfirm), day(termStart),
            switchDate == null ? null : day(switchDate), day(end)});
    }

    private static void changeBill(long id, long contract, String effective, long item, String pushStatus) {
        DB.execute(FA, "insert into t_fa_lease_change_bill (fid, fbillno, fleasecontractid, feffectivedate, fpushstatus) values (?, ?, ?, ?, ?)",
                new Object[]{id, "R6T" + id, contract, day(effective), pushStatus});
        DB.execute(FA, "insert into t_fa_lease_chg_items (fpkid, fid, fbasedataid) values (?, ?, ?)", new Object[]{id + 100, id, item});
    }

    private static LeaseTerminationParam param(long contract, String date, String renewalEnd) {
        return new LeaseTerminationParam(contract, day(date), 1L, renewalEnd == null ? null : day(renewalEnd));
    }
}
