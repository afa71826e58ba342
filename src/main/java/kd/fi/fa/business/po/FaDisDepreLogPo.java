/*
 * Describes one discrete depreciation log record: organization, depreciation scope, period, asset
 * book, card count, whether it was manual, the operating user, the source entity and whether it
 * came by message. Every field except result is given to the constructor. result is filled later
 * through setResult, and toString prints all ten fields for logging.
 */
package kd.fi.fa.business.po;

/**
 * 离散计提日志表
 * 
 */
public class FaDisDepreLogPo {
    /**
     * 折旧组织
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
     * 卡片数量
     */
    private Integer allCount;

    /**
     * 是否手工
     */
    private Boolean isManual;

    /**
     * 操作人
     */
    private Long userId;

    /**
     * 计提结果
     */
    private String result;

    /**
     * 来源实体类型
     */
    private String fromentityname;

    /**
     * 是否消息离散计提
     */
    private Boolean isMqDisdepre;

    /**
     * super() only runs Object's constructor. result is not a parameter and stays null until
     * setResult is called.
     */
    public FaDisDepreLogPo(Long orgId, Long depreUseId, Long periodId, Long assetbookId, Integer allCount,
                           Boolean isManual, Long userId, String fromentityname, Boolean isMqDisdepre) {
        super();
        this.orgId = orgId;
        this.depreUseId = depreUseId;
        this.periodId = periodId;
        this.assetbookId = assetbookId;
        this.allCount = allCount;
        this.isManual = isManual;
        this.userId = userId;
        this.fromentityname = fromentityname;
        this.isMqDisdepre = isMqDisdepre;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getDepreUseId() {
        return depreUseId;
    }

    public void setDepreUseId(Long depreUseId) {
        this.depreUseId = depreUseId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getAssetbookId() {
        return assetbookId;
    }

    public void setAssetbookId(Long assetbookId) {
        this.assetbookId = assetbookId;
    }

    /**
     * allCount is an Integer wrapper and is stored as given, so it may be null. Unboxing a null
     * into an int would throw NullPointerException.
     */
    public Integer getAllCount() {
        return allCount;
    }

    public void setAllCount(Integer allCount) {
        this.allCount = allCount;
    }

    /**
     * Returns the Boolean wrapper, so a null passed for isManual comes back as null. Using it
     * directly in a condition would throw NullPointerException on unboxing.
     */
    public Boolean getIsManual() {
        return isManual;
    }

    public void setIsManual(Boolean isManual) {
        this.isManual = isManual;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getResult() {
        return result;
    }

    /**
     * The only way to fill result, which toString prints as "null" until then.
     */
    public void setResult(String result) {
        this.result = result;
    }

    public String getFromentityname() {
        return fromentityname;
    }

    public void setFromentityname(String fromentityname) {
        this.fromentityname = fromentityname;
    }

    /**
     * Like getIsManual, this may return null, so test with Boolean.TRUE.equals rather than
     * unboxing.
     */
    public Boolean getIsMqDisdepre() {
        return isMqDisdepre;
    }

    public void setIsMqDisdepre(Boolean isMqDisdepre) {
        this.isMqDisdepre = isMqDisdepre;
    }

    /**
     * Prints every field, including the nullable result and the two Boolean flags, so a log line
     * shows the whole record as it stood.
     */
    @Override
    public String toString() {
        return "FaDisDepreLogPo [orgId=" + orgId + ", depreUseId=" + depreUseId
            + ", periodId=" + periodId + ", assetbookId=" + assetbookId
            + ", allCount=" + allCount + ", isManual=" + isManual + ", userId="
            + userId + ", result=" + result + ", fromentityname="
            + fromentityname + ", isMqDisdepre=" + isMqDisdepre + "]";
    }

}
