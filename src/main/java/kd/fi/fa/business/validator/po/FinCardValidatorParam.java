/*
 * Immutable pair of a fin card and its real card, handed to fin card validation as one argument;
 * both references are fixed at construction.
 */
package kd.fi.fa.business.validator.po;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 财务卡片校验参数：财务卡片及其实物卡片（实物卡片可能为空）
 */
public class FinCardValidatorParam {

    private final DynamicObject realCard;

    private final DynamicObject finCard;

    /**
     * Neither argument is checked, so getRealCard can return null and callers must handle that.
     */
    public FinCardValidatorParam(DynamicObject realCard, DynamicObject finCard) {
        this.realCard = realCard;
        this.finCard = finCard;
    }

    public DynamicObject getRealCard() {
        return realCard;
    }

    public DynamicObject getFinCard() {
        return finCard;
    }
}
