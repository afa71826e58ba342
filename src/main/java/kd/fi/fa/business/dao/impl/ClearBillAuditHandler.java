package kd.fi.fa.business.dao.impl;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.model.FaClearAjustField;
import kd.fi.fa.business.model.FaPartClearValue;

/**
 * Applies an audited clear bill to the current-period fin cards; both maps are keyed by fin card
 * id. A full clear sets the card's clear period. A partial clear takes the cleared original value,
 * accumulated depreciation, impairment and residual value off the card, recomputes net worth
 * (originalval - accumdepre) and net amount (networth - decval), and books the change in the
 * month and year original-value changes and the month depreciation change. In both cases a
 * current-period depreciation adjustment goes into the month depreciation change.
 */
public class ClearBillAuditHandler implements IBizSetCardDataHandler {

    private final long periodId;
    private final Map<Long, FaPartClearValue> partClearObjs;
    private final Map<Long, FaClearAjustField> clearAllObjs;

    public ClearBillAuditHandler(long periodId, Map<Long, FaPartClearValue> partClearObjs,
            Map<Long, FaClearAjustField> clearAllObjs) {
        this.periodId = periodId;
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
            finCard.set("clearperiod", periodId);
            adjustDepre(finCard, Boolean.TRUE.equals(clearAll.getIsadjustdepre()), clearAll.getMonthadjustdepreforcur(), BigDecimal.ONE);
            return;
        }
        FaPartClearValue partClear = partClearObjs.get(finCardId);
        if (partClear != null) {
            applyPartClear(finCard, partClear, BigDecimal.ONE.negate());
            adjustDepre(finCard, partClear.getIsadjustdepre(), partClear.getMonthadjustdepreforcur(), BigDecimal.ONE);
        }
    }

    /**
     * Adds sign times the cleared amounts to the card: -1 clears, +1 gives them back.
     */
    static void applyPartClear(DynamicObject finCard, FaPartClearValue partClear, BigDecimal sign) {
        BigDecimal assetValue = nz(partClear.getAssetvalue()).multiply(sign);
        BigDecimal addupDepre = nz(partClear.getAddupdepre()).multiply(sign);
        BigDecimal originalVal = nz(finCard.getBigDecimal("originalval")).add(assetValue);
        BigDecimal accumDepre = nz(finCard.getBigDecimal("accumdepre")).add(addupDepre);
        BigDecimal decVal = nz(finCard.getBigDecimal("decval")).add(nz(partClear.getDecval()).multiply(sign));
        BigDecimal netWorth = originalVal.subtract(accumDepre);
        finCard.set("originalval", originalVal);
        finCard.set("accumdepre", accumDepre);
        finCard.set("decval", decVal);
        finCard.set("preresidualval", nz(finCard.getBigDecimal("preresidualval")).add(nz(partClear.getPreresidualval()).multiply(sign)));
        finCard.set("networth", netWorth);
        finCard.set("netamount", netWorth.subtract(decVal));
        finCard.set("monthorigvalchg", nz(finCard.getBigDecimal("monthorigvalchg")).add(assetValue));
        finCard.set("yearorigvalchg", nz(finCard.getBigDecimal("yearorigvalchg")).add(assetValue));
        finCard.set("monthdeprechg", nz(finCard.getBigDecimal("monthdeprechg")).add(addupDepre));
    }

    static void adjustDepre(DynamicObject finCard, boolean isAdjustDepre, BigDecimal monthAdjustDepre, BigDecimal sign) {
        if (isAdjustDepre && monthAdjustDepre != null) {
            finCard.set("monthdeprechg", nz(finCard.getBigDecimal("monthdeprechg")).add(monthAdjustDepre.multiply(sign)));
        }
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
