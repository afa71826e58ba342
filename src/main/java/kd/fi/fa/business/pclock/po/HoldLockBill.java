/*
 * A mutable target holder for a parent lock; all fields start null and have plain getters and
 * setters with no checks.
 */
package kd.fi.fa.business.pclock.po;

/**
 * 持锁单据：加锁后持有总锁的单据，以及被锁数据随之进入的业务状态
 */
public class HoldLockBill {

    /**
     * The no-holder entity name here means release: the parent row is dropped, not rewritten.
     */
    private String holdLockEntityName;
    private Long holdLockDataId;
    private String holdLockDataNum;
    /**
     * Written onto the new parent row; when empty, PcParentLockImpl also skips writing a status
     * into the base data.
     */
    private String lockedDataBizStatus;

    public String getHoldLockEntityName() {
        return holdLockEntityName;
    }
    public void setHoldLockEntityName(String holdLockEntityName) {
        this.holdLockEntityName = holdLockEntityName;
    }
    public Long getHoldLockDataId() {
        return holdLockDataId;
    }
    public void setHoldLockDataId(Long holdLockDataId) {
        this.holdLockDataId = holdLockDataId;
    }
    public String getHoldLockDataNum() {
        return holdLockDataNum;
    }
    public void setHoldLockDataNum(String holdLockDataNum) {
        this.holdLockDataNum = holdLockDataNum;
    }
    public String getLockedDataBizStatus() {
        return lockedDataBizStatus;
    }
    public void setLockedDataBizStatus(String lockedDataBizStatus) {
        this.lockedDataBizStatus = lockedDataBizStatus;
    }
}
