/*
 * Holds one holder of a card's business control detail: an asset book id and a source bill entity
 * type, both boxed and null until set.
 */
package kd.fi.fa.business.po;

/**
 * 卡片业务控制明细po：持有锁的单据（资产账簿及来源单据类型）
 */
public class FaCardBusCtrDetailPo {

    /**
     * 资产账簿Id
     */
    private Long assetBookId;

    /**
     * 来源单据类型
     */
    private String sourceEntityType;

    public Long getAssetBookId() {
        return assetBookId;
    }

    public void setAssetBookId(final Long assetBookId) {
        this.assetBookId = assetBookId;
    }

    public String getSourceEntityType() {
        return sourceEntityType;
    }

    public void setSourceEntityType(final String sourceEntityType) {
        this.sourceEntityType = sourceEntityType;
    }
}
