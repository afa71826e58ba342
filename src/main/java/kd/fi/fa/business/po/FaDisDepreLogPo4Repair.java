/*
 * Holds one depreciation log record built for repair work: organization, scope, period, asset
 * book, user, source entity and entry status. It also has two text fields, result and comment,
 * which are filled by setters after construction.
 */
package kd.fi.fa.business.po;

import kd.fi.fa.business.depretask.DepreStatusEnum2;

/**
 * 离散日志计提表Po
 *
 */
public class FaDisDepreLogPo4Repair {

    /**
     * 组织
     */
    private Long orgId;

    /**
     * 使用范围
     */
    private Long depreUseId;

    /**
     * 会计期间
     */
    private Long periodId;

    /**
     * 资产账簿
     */
    private Long assetbookId;

    /**
     * 用户
     */
    private Long userId;

    /**
     * 条目状态
     */
    private DepreStatusEnum2 entryStatus;

    /**
     * 结果信息
     */
    private String result;

    /**
     * 来源实体编号
     */
    private String fromentityname;

    /**
     * 批注描述
     */
    private String comment;

    /**
     * Seven of the nine fields come from the constructor. result and comment stay null until
     * setResult and setComment are called.
     */
    public FaDisDepreLogPo4Repair(final Long orgId, final Long depreUseId, final Long periodId, final Long assetbookId,
        final Long userId, final String fromentityname, final DepreStatusEnum2 entryStatus) {
        this.orgId = orgId;
        this.depreUseId = depreUseId;
        this.periodId = periodId;
        this.assetbookId = assetbookId;
        this.userId = userId;
        this.fromentityname = fromentityname;
        this.entryStatus = entryStatus;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(final Long orgId) {
        this.orgId = orgId;
    }

    public Long getDepreUseId() {
        return depreUseId;
    }

    public void setDepreUseId(final Long depreUseId) {
        this.depreUseId = depreUseId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(final Long periodId) {
        this.periodId = periodId;
    }

    public Long getAssetbookId() {
        return assetbookId;
    }

    public void setAssetbookId(final Long assetbookId) {
        this.assetbookId = assetbookId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public String getResult() {
        return result;
    }

    public void setResult(final String result) {
        this.result = result;
    }

    public String getFromentityname() {
        return fromentityname;
    }

    public void setFromentityname(final String fromentityname) {
        this.fromentityname = fromentityname;
    }

    /**
     * Holds whatever status was given at construction or by the last setEntryStatus call. The
     * class itself never changes it.
     */
    public DepreStatusEnum2 getEntryStatus() {
        return entryStatus;
    }

    public void setEntryStatus(final DepreStatusEnum2 entryStatus) {
        this.entryStatus = entryStatus;
    }

    /**
     * comment is never set by the constructor, so this returns null unless setComment was called.
     */
    public String getComment() {
        return comment;
    }

    /**
     * Overwrites any earlier comment without combining it with the old one.
     */
    public void setComment(final String comment) {
        this.comment = comment;
    }

}
