package kd.fi.fa.business.dao.impl;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.model.FaClearAjustField;
import kd.fi.fa.business.model.FaPartClearValue;

/**
 * Reverts ClearBillAuditHandler on unaudit: a fully cleared card gets clear period 0 again, a
 * partially cleared one gets the cleared amounts back, and the depreciation adjustment is taken
 * out of the month depreciation change. Both maps are keyed by fin card id.
 */
public class ClearBillUnAuditHandler implements IBizSetCardDataHandler {

    private final Map<Long, FaPartClearValue> partClearObjs;
    private final Map<Long, FaClearAjustField> clearAllObjs;

    public ClearBillUnAuditHandler(Map<Long, FaPartClearValue> partClearObjs, Map<Long, FaClearAjustField> clearAllObjs) {
        this.partClearObjs = partClearObjs;
        this.clearAllObjs = clearAllObjs;
    }

    public Map<Long, FaPartClearValue> getPartClearObjs() {
        return partClearObjs;
    }

    @Override
    public void handle(DynamicObject finCard) {
        Long finCardId = finCard.getLong("id");
        FaClearAjustField clearAll = clearAllObjs.get(finCardId);
        if (clearAll != null) {
            finCard.set("clearperiod", 0L);
            ClearBillAuditHandler.adjustDepre(finCard, Boolean.TRUE.equals(clearAll.getIsadjustdepre()),
                    clearAll.getMonthadjustdepreforcur(), BigDecimal.ONE.negate());
            return;
        }
        FaPartClearValue partClear = partClearObjs.get(finCardId);
        if (partClear != null) {
            ClearBillAuditHandler.applyPartClear(finCard, partClear, BigDecimal.ONE);
            ClearBillAuditHandler.adjustDepre(finCard, partClear.getIsadjustdepre(), partClear.getMonthadjustdepreforcur(),
                    BigDecimal.ONE.negate());
        }
    }
}
