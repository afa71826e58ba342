/*
 * A mutable holder bill for a child lock, compared by entity name and bill ID only. A set of these
 * keeps one entry per bill even when the numbers differ.
 */
package kd.fi.fa.business.pclock.po;

import java.util.Objects;

/**
 * 分锁持锁单据。同一实体、同一单据ID视为同一持锁单据。
 */
public class DetailHoldLockBill {

    private String holdLockEntityName;
    private Long holdLockDataId;
    /**
     * Display number written into lock rows and shown in messages; equals and hashCode ignore it.
     */
    private String holdLockDataNum;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DetailHoldLockBill)) {
            return false;
        }
        DetailHoldLockBill other = (DetailHoldLockBill) o;
        // Objects.equals lets a null name or ID match another null.
        return Objects.equals(holdLockEntityName, other.holdLockEntityName)
                && Objects.equals(holdLockDataId, other.holdLockDataId);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so changing either while the object is in a HashSet
        // breaks lookups for it.
        return Objects.hash(holdLockEntityName, holdLockDataId);
    }
}
