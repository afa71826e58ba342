/*
 * Carries one parent-lock move: the locked records of one entity and use purpose, the bill
 * expected to hold them now, and the bill that should hold them next. The expected holder comes
 * with the business statuses it may be in. Both collections start empty and can be filled in place
 * or replaced through their setters. The two flags default to false.
 */
package kd.fi.fa.business.pclock.po;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 总锁参数：被锁数据、来源持锁单据（应为当前持锁者）、目标持锁单据。目标为 fa_noentityname 时即解锁。
 */
public class PcParentLockParameter {

    private String lockedEntityName;
    private String usePurpose;
    private String statusCode;
    /**
     * The set removes duplicate records only as far as LockedBaseData defines equals and hashCode.
     */
    private Set<LockedBaseData> lockedData = new HashSet<>(16);
    private String fromHoldLockEntityName;
    private Long fromHoldLockDataId;
    /**
     * The business statuses the current holder may be in. It is empty unless filled or replaced.
     */
    private List<String> fromBizStatusList = new ArrayList<>(2);
    private HoldLockBill toHoldLockBill;
    private boolean updateBaseData;
    /**
     * Primitive, unlike the Boolean in PcChildLockParameter, so it is false unless set and never
     * null.
     */
    private boolean requiresNew;

    public String getLockedEntityName() {
        return lockedEntityName;
    }
    public void setLockedEntityName(String lockedEntityName) {
        this.lockedEntityName = lockedEntityName;
    }
    public String getUsePurpose() {
        return usePurpose;
    }
    public void setUsePurpose(String usePurpose) {
        this.usePurpose = usePurpose;
    }
    public String getStatusCode() {
        return statusCode;
    }
    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }
    public Set<LockedBaseData> getLockedData() {
        return lockedData;
    }
    /**
     * Keeps the given set by reference without copying, so later changes by the caller show up
     * here, and passing null replaces the empty default.
     */
    public void setLockedData(Set<LockedBaseData> lockedData) {
        this.lockedData = lockedData;
    }
    public String getFromHoldLockEntityName() {
        return fromHoldLockEntityName;
    }
    public void setFromHoldLockEntityName(String fromHoldLockEntityName) {
        this.fromHoldLockEntityName = fromHoldLockEntityName;
    }
    public Long getFromHoldLockDataId() {
        return fromHoldLockDataId;
    }
    public void setFromHoldLockDataId(Long fromHoldLockDataId) {
        this.fromHoldLockDataId = fromHoldLockDataId;
    }
    public List<String> getFromBizStatusList() {
        return fromBizStatusList;
    }
    /**
     * Like setLockedData, this keeps the caller's list by reference.
     */
    public void setFromBizStatusList(List<String> fromBizStatusList) {
        this.fromBizStatusList = fromBizStatusList;
    }
    public HoldLockBill getToHoldLockBill() {
        return toHoldLockBill;
    }
    public void setToHoldLockBill(HoldLockBill toHoldLockBill) {
        this.toHoldLockBill = toHoldLockBill;
    }
    public boolean isUpdateBaseData() {
        return updateBaseData;
    }
    public void setUpdateBaseData(boolean updateBaseData) {
        this.updateBaseData = updateBaseData;
    }
    public boolean isRequiresNew() {
        return requiresNew;
    }
    public void setRequiresNew(boolean requiresNew) {
        this.requiresNew = requiresNew;
    }
}
