/*
 * Carries one child lock: which record of which entity is locked, for which use purpose, and the
 * set of bills holding it. It is a plain holder with no logic. The holder set starts empty and is
 * filled through its getter.
 */
package kd.fi.fa.business.pclock.po;

import java.util.HashSet;
import java.util.Set;

/**
 * 分锁参数：一条被锁数据，以及占用它的持锁单据集合
 */
public class PcChildLockParameter {

    private String lockedEntityName;
    private String usePurpose;
    private Long lockedDataMasterId;
    private String lockedDataNum;
    private String initEntityName;
    private Boolean requiresNew;
    /**
     * The set starts empty and has no setter, so it is never null and can't be replaced.
     */
    private Set<DetailHoldLockBill> detailHoldLockBillSet = new HashSet<>(16);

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
    public String getInitEntityName() {
        return initEntityName;
    }
    public void setInitEntityName(String initEntityName) {
        this.initEntityName = initEntityName;
    }
    /**
     * This flag is boxed, unlike the primitive flag in PcParentLockParameter, so it stays null
     * until set and must be set before anything unboxes it.
     */
    public Boolean getRequiresNew() {
        return requiresNew;
    }
    public void setRequiresNew(Boolean requiresNew) {
        this.requiresNew = requiresNew;
    }
    /**
     * Returns the live set, so adding to the result changes this parameter.
     */
    public Set<DetailHoldLockBill> getDetailHoldLockBillSet() {
        return detailHoldLockBillSet;
    }
}
