package kd.fi.fa.business.validator.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        DB.execute(fa, "insert into t_fa_lease_contract_new (fid, fnumber, fbizstatus) values (?, ?, ?)", new Object[]{9_831_002L, "R5", "B"});
        DB.execute(fa, "insert into t_fa_change_item (fid, fnumber, fname) values (?, ?, ?)", new Object[]{9_831_010L, "R5-1", "rent"});
        DB.execute(fa, "insert into t_fa_change_item (fid, fnumber, fname) values (?, ?, ?)", new Object[]{9_831_011L, "R5-2", "term"});
        DB.execute(fa, "insert into t_fa_lease_change_bill (fid, fbillno, fleasecontractid) values (?, ?, ?)", new Object[]{bill, "R5", 9_831_002L});
        DB.execute(fa, "insert into t_fa_lease_chg_items (fpkid, fid, fbasedataid) values (?, ?, ?)", new Object[]{9_831_020L, bill, 9_831_010L});
        DB.execute(fa, "insert into t_fa_lease_chg_items (fpkid, fid, fbasedataid) values (?, ?, ?)", new Object[]{9_831_021L, bill, 9_831_011L});

        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(bill, "fa_lease_change_bill");
        DynamicObjectCollection items = loaded.getDynamicObjectCollection("changeitems");
        items.removeIf(item -> item.getDynamicObject("fbasedataid").getLong("id") == 9_831_011L);

        assertEquals(Collections.singletonList("已保存的变更单不能删除变更项[term]。"), LeaseChangeBillValidator.validate4Save(loaded));
    }
}
