/*
 * A mutable identity for one locked base data record. Equality uses entity name and master ID, so
 * two versions with different lockedDataId values but the same master ID count as one entry.
 */
package kd.fi.fa.business.pclock.po;

import java.util.Objects;

/**
 * 被锁基础资料。同一实体、同一主版本ID视为同一数据。
 */
public class LockedBaseData {

    private String lockedEntityName;
    /**
     * ID of the record loaded to read and write its status, while lock rows are keyed by
     * lockedDataMasterId instead.
     */
    private Long lockedDataId;
    private Long lockedDataMasterId;
    /**
     * Used only in lock error messages; equals and hashCode ignore it.
     */
    private String lockedDataNum;

    public String getLockedEntityName() {
        return lockedEntityName;
    }
    public void setLockedEntityName(String lockedEntityName) {
        this.lockedEntityName = lockedEntityName;
    }
    public Long getLockedDataId() {
        return lockedDataId;
    }
    public void setLockedDataId(Long lockedDataId) {
        this.lockedDataId = lockedDataId;
    }
    public Long getLockedDataMasterId() {
        return lockedDataMasterId;
    }
    public void setLockedDataMasterId(Long lockedDataMasterId) {
        this.lockedDataMasterId = lockedDataMasterId;
    }
    public String getLockedDataNum() {
        return lockedDataNum;
    }
    public void setLockedDataNum(String lockedDataNum) {
        this.lockedDataNum = lockedDataNum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LockedBaseData)) {
            return false;
        }
        LockedBaseData other = (LockedBaseData) o;
        // lockedDataId and lockedDataNum are left out, matching how lock rows are keyed; a null
        // field matches another null.
        return Objects.equals(lockedEntityName, other.lockedEntityName)
                && Objects.equals(lockedDataMasterId, other.lockedDataMasterId);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so changing either while the object is in a
        // HashSet breaks lookups for it.
        return Objects.hash(lockedEntityName, lockedDataMasterId);
    }
}
