/*
 * Records one data repair or upgrade run for an organization and depreciation scope. It keeps the
 * reason, any error text, the time of the operation and a status from the nested enum.
 */
package kd.fi.fa.business.po;

import java.util.Date;

/**
 * 资产账簿数据修复，升级日志Po
 *
 */
public class FaAssetBookDataUpgradeLogPo {

    /**
     * 组织
     */
    private Long orgId;

    /**
     * 折旧适用范围
     */
    private Long depreuseId;

    /**
     * 升级原因
     */
    private String purpose;

    /**
     * 错误信息
     */
    private String errorMsg;

    /**
     * 操作时间
     */
    private Date opDate;


    /**
     * 修复状态
     */
    private UpgradeStatusEnum status;

    /**
     * Sets opDate to the current time and status to DOING. errorMsg stays null until setErrorMsg
     * runs, and setStatus is the only way to reach SUCCESS or ERROR.
     */
    public FaAssetBookDataUpgradeLogPo(Long orgId, Long depreuseId, String purpose) {
        this.orgId = orgId;
        this.depreuseId = depreuseId;
        this.purpose = purpose;
        this.opDate = new Date();
        this.status = UpgradeStatusEnum.DOING;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getDepreuseId() {
        return depreuseId;
    }

    public void setDepreuseId(Long depreuseId) {
        this.depreuseId = depreuseId;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Date getOpDate() {
        return opDate;
    }

    public void setOpDate(Date opDate) {
        this.opDate = opDate;
    }

    public UpgradeStatusEnum getStatus() {
        return status;
    }

    public void setStatus(UpgradeStatusEnum status) {
        this.status = status;
    }

    /**
     * Three run states. The constructor only ever sets DOING, and every later change goes through
     * setStatus.
     */
    public enum UpgradeStatusEnum {
        DOING,

        SUCCESS,

        ERROR
    }

}
