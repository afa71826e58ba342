/*
 * Names one entity, one use purpose and the master ids whose lock records a force unlock removes.
 * The id set starts empty, has no setter and is filled through its getter.
 */
package kd.fi.fa.business.pclock.po;

import java.util.HashSet;
import java.util.Set;

/**
 * 强制解锁参数：删除这些被锁数据在此用途下的全部锁记录
 */
public class PcForceUnLockParameter {

    private String lockedEntityName;
    private String usePurpose;
    private Set<Long> lockedMasterIds = new HashSet<>(16);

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
    public Set<Long> getLockedMasterIds() {
        return lockedMasterIds;
    }
}
