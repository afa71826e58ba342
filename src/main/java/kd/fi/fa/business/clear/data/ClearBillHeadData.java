/*
 * Mutable holder of a clear bill's head values, set and read field by field without checks. billNo
 * has a setter but no getter, so it can be written here but not read back through this class.
 */
package kd.fi.fa.business.clear.data;

import java.util.Date;

import kd.bos.entity.validate.BillStatus;
import kd.fi.fa.business.constants.FaClearSourceEnum;

/**
 * Head values of a clear bill. The change mode is kept as an Object, because the convertors hand in
 * a primary key, a long or a fixed id.
 */
public class ClearBillHeadData {

    private String billNo;
    private String reason;
    private Object orgID;
    /**
     * Readers must not cast this to one fixed type, since convertors store different kinds of ids
     * here.
     */
    private Object changeModeID;
    private Object sourceBillID;
    private BillStatus billStatus;
    /**
     * Where the clear bill came from. It is null if never set.
     */
    private FaClearSourceEnum clearSource;
    /**
     * Both Date fields hold the caller's instance, because neither the setters nor the getters
     * take a copy.
     */
    private Date clearDate;
    private Date createTime;
    /**
     * A primitive long, so an unset period reads as 0 rather than null, unlike the Object keys
     * above.
     */
    private long clearPeriod;
    /**
     * Also primitive, so it reads as 0 when no creator was set.
     */
    private long creatorId;

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
    public String getReason() {
        return reason;
    }
    public void setReason(String reason) {
        this.reason = reason;
    }
    public Object getOrgID() {
        return orgID;
    }
    public void setOrgID(Object orgID) {
        this.orgID = orgID;
    }
    public Object getChangeModeID() {
        return changeModeID;
    }
    public void setChangeModeID(Object changeModeID) {
        this.changeModeID = changeModeID;
    }
    public Object getSourceBillID() {
        return sourceBillID;
    }
    public void setSourceBillID(Object sourceBillID) {
        this.sourceBillID = sourceBillID;
    }
    public BillStatus getBillStatus() {
        return billStatus;
    }
    public void setBillStatus(BillStatus billStatus) {
        this.billStatus = billStatus;
    }
    public FaClearSourceEnum getClearSource() {
        return clearSource;
    }
    public void setClearSource(FaClearSourceEnum clearSource) {
        this.clearSource = clearSource;
    }
    public Date getClearDate() {
        return clearDate;
    }
    public void setClearDate(Date clearDate) {
        this.clearDate = clearDate;
    }
    public Date getCreateTime() {
        return createTime;
    }
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
    public long getClearPeriod() {
        return clearPeriod;
    }
    public void setClearPeriod(long clearPeriod) {
        this.clearPeriod = clearPeriod;
    }
    public long getCreatorId() {
        return creatorId;
    }
    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }
}
