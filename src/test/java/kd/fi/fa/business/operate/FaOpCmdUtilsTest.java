package kd.fi.fa.business.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class FaOpCmdUtilsTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // H2: an audited bill may be unaudited, an unaudited one not; once the main book's current depreciation
    // has a voucher, neither audit nor unaudit is allowed.
    @Test
    void undoNeedsAuditedBillAndNoDepreciationVoucher() {
        long org = 9_307_001L;
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?,?)", new Object[]{org, "H2"});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber) values (?,?)", new Object[]{9_307_002L, "H2-P"});
        DB.execute(FA, "insert into t_fa_assetbook (fid, forgid, fdepreuse, fcurrentperiodid, fismainbook) values (?,?,?,?,?)",
                new Object[]{9_307_004L, org, 9_307_003L, 9_307_002L, "1"});
        String bill = "insert into t_fa_changebill (fid, fbillno, fbillstatus, forgid) values (?,?,?,?)";
        DB.execute(FA, bill, new Object[]{9_307_101L, "H2-C", "C", org});
        DB.execute(FA, bill, new Object[]{9_307_102L, "H2-A", "A", org});

        List<String> errors = new ArrayList<>();
        assertTrue(FaOpCmdUtils.isUndoOperable(9_307_101L, "fa_change_dept", errors));
        assertFalse(FaOpCmdUtils.isUndoOperable(9_307_102L, "fa_change_dept", errors));
        assertEquals(Collections.singletonList("审核且未生成凭证的单据才能进行反操作"), errors);

        DB.execute(FA, "insert into t_fa_depre (fid, forgid, fdepreuseid, fperiodid) values (?,?,?,?)",
                new Object[]{9_307_201L, org, 9_307_003L, 9_307_002L});
        DB.execute(FA, "insert into t_ai_daptracker (fid, fbilltype, fsourcebillid) values (?,?,?)",
                new Object[]{9_307_301L, "fa_depre_sum", 9_307_201L});
        errors.clear();
        assertFalse(FaOpCmdUtils.isUndoOperable(9_307_101L, "fa_change_dept", errors));
        assertFalse(FaOpCmdUtils.isDoOperable(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(9_307_102L, "fa_change_dept"), new Object[0], errors));
        assertEquals(2, errors.size());
        assertEquals("折旧已审核或已生成凭证，不能进行当前操作", errors.get(0));
    }
}
