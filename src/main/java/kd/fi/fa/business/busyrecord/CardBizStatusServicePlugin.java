package kd.fi.fa.business.busyrecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;

/**
 * Hands the real cards of a clear or change bill over to it when it is saved or submitted (READY to CLEAR_ALL or
 * CHG, held by the bill whatever bill held them before; cards it no longer lists go back), and back to READY when it
 * is deleted. Its audit command then finds them held by the bill.
 */
public class CardBizStatusServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        boolean isClearBill = "fa_clearbill".equals(super.billEntityType.getName());
        String entry = isClearBill ? "detail_entry" : "realentry";
        if ("delete".equals(e.getOperationKey())) {
            List<BizStatusEnum> held = isClearBill ? Arrays.asList(BizStatusEnum.CLEAR_ALL, BizStatusEnum.CLEAR_PART)
                    : Collections.singletonList(BizStatusEnum.CHG);
            for (DynamicObject bill : e.getDataEntities()) {
                FaModiRealStatsUtils.update_oneBill_bizStatus(bill, entry, "realcard", BizStatusEnum.READY, held);
            }
        } else if (isClearBill) {
            FaModiRealStatsUtils.saveUpdate_clearBill_bizStatus(e, entry, "realcard");
        } else {
            FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, entry, "realcard", BizStatusEnum.CHG, BizStatusEnum.READY);
        }
    }
}
