package kd.fi.fa.business.validator.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

class UndoTerminationValidatorTest {

    // R6: a termination cannot be undone once its clear bill has a voucher or its renewal contract has been
    // carried on (card pushed, rent settled, no longer staged); each reason is reported on the contract's row.
    @Test
    void renewedAndVoucheredTerminationCannotBeUndone() {
        DBRoute fa = DBRoute.of("fa");
        long free = 9_829_001L;
        long terminated = 9_829_002L;
        long renewal = 9_829_003L;
        String contract = "insert into t_fa_lease_contract_new (fid, fnumber, fclearbillid, frenewalcontractid, fstatus) values (?, ?, ?, ?, ?)";
        DB.execute(fa, contract, new Object[]{free, "R6-0", 0L, 0L, "C"});
        DB.execute(fa, contract, new Object[]{terminated, "R6-1", 9_829_010L, renewal, "C"});
        DB.execute(fa, contract, new Object[]{renewal, "R6-2", 0L, 0L, "B"});
        DB.execute(fa, "insert into t_ai_daptracker (fid, fbilltype, fsourcebillid) values (?, ?, ?)", new Object[]{9_829_020L, "fa_clearbill", 9_829_010L});
        DB.execute(fa, "insert into t_fa_lease_rent_settle (fid, fleasecontractid) values (?, ?)", new Object[]{9_829_030L, renewal});
        DB.execute(fa, "insert into t_fa_card_real (fid, fmasterid, fnumber, fsrcbillid) values (?, ?, ?, ?)", new Object[]{9_829_040L, 9_829_040L, "R6", renewal});
        DB.execute(fa, "insert into t_botp_billtracker (fid, fstableid, fsbillid, fttableid, ftbillid) values (?, ?, ?, ?, ?)",
                new Object[]{9_829_050L, EntityMetadataCache.loadTableDefine("fa_lease_contract", "fa_lease_contract").getTableId(), renewal,
                        EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId(), 9_829_040L});

        assertEquals(Arrays.asList("第2行：清理单已经生成凭证，不允许撤销终止。", "第2行：续租合同已经下推卡片，不允许撤销终止。",
                        "第2行：续租合同已经生成摊销与计息，不允许撤销终止。", "第2行：续租合同不是暂存状态，不允许撤销终止。"),
                new UndoTerminationValidator(Arrays.asList(free, terminated)).validate());
        assertEquals(Collections.singletonList("无符合条件的合同。"), new UndoTerminationValidator(Collections.emptyList()).validate());
    }

    // R6: a termination cannot be undone once one of its reversal (B) rent settles has a voucher; a voucher on an
    // ordinary (A) settle does not count. Contracts that do not exist are all named, and alone.
    @Test
    void voucheredReversalSettleBlocksTheUndo() {
        DBRoute fa = DBRoute.of("fa");
        long reversed = 9_829_101L;
        long plain = 9_829_102L;
        String contract = "insert into t_fa_lease_contract_new (fid, fnumber, fclearbillid, frenewalcontractid) values (?, ?, 0, 0)";
        DB.execute(fa, contract, new Object[]{reversed, "R6-3"});
        DB.execute(fa, contract, new Object[]{plain, "R6-4"});
        String settle = "insert into t_fa_lease_rent_settle (fid, fleasecontractid, fsourcetype) values (?, ?, ?)";
        DB.execute(fa, settle, new Object[]{9_829_110L, reversed, "A"});
        DB.execute(fa, settle, new Object[]{9_829_111L, reversed, "B"});
        DB.execute(fa, settle, new Object[]{9_829_112L, plain, "A"});
        DB.execute(fa, settle, new Object[]{9_829_113L, plain, "B"});
        String voucher = "insert into t_ai_daptracker (fid, fbilltype, fsourcebillid) values (?, 'fa_lease_rent_settle', ?)";
        DB.execute(fa, voucher, new Object[]{9_829_120L, 9_829_111L});
        DB.execute(fa, voucher, new Object[]{9_829_121L, 9_829_112L});

        assertEquals(Collections.singletonList("第2行：冲销的摊销与计息记录已经生成凭证，不允许撤销终止。"),
                new UndoTerminationValidator(Arrays.asList(plain, reversed)).validate());
        assertEquals(Collections.singletonList("根据合同id找不到对应的合同数据：[9829198, 9829199]。"),
                new UndoTerminationValidator(new ArrayList<>(Arrays.asList(9_829_198L, plain, 9_829_199L))).validate());
    }
}
