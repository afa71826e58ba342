/*
 * Carries what one depreciation message needs: the asset book id, a log record id, a batch number
 * and a DisDepreMsgCache of extra flags. It implements Serializable, and so does DisDepreMsgCache,
 * which lets the whole object, cache included, be serialized as one unit.
 */
package kd.fi.fa.business.po;

import java.io.Serializable;

public class DisDepreMessage implements Serializable {

    /**
     * A fixed serialVersionUID lets objects written by one build be read by another while the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -7814839217251438202L;
    private Long assetBookId;

    private Long disLogId;

    private Integer disBatchNo;

    private DisDepreMsgCache cache;

    public DisDepreMessage(Long assetBookId, Long disLogId,
        Integer disBatchNo) {
        this.assetBookId = assetBookId;
        this.disLogId = disLogId;
        this.disBatchNo = disBatchNo;
        // A fresh cache is created here with both flags false and a null card set, so getCache
        // returns null only after setCache(null).
        cache = new DisDepreMsgCache();
    }

    public Long getAssetBookId() {
        return assetBookId;
    }

    public void setAssetBookId(Long assetBookId) {
        this.assetBookId = assetBookId;
    }

    public Long getDisLogId() {
        return disLogId;
    }

    public void setDisLogId(Long disLogId) {
        this.disLogId = disLogId;
    }

    public Integer getDisBatchNo() {
        return disBatchNo;
    }

    public void setDisBatchNo(Integer disBatchNo) {
        this.disBatchNo = disBatchNo;
    }

    public DisDepreMsgCache getCache() {
        return cache;
    }

    public void setCache(
        DisDepreMsgCache cache) {
        this.cache = cache;
    }

    @Override
    public String toString() {
        // Appends the cache's own toString, so the output also shows its flags and card set.
        return "DisDepreMessage [assetBookId=" + assetBookId + ", disLogId="
            + disLogId + ", disBatchNo=" + disBatchNo + ", cache=" + cache
            + "]";
    }
}
