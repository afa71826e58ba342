/*
 * Pairs the backup to restore with the later backup to delete; both IDs stay null until they are
 * set.
 */
package kd.fi.fa.business.lease.backup;

/**
 * 恢复租赁合同的参数：恢复到哪个备份，删除哪个（之后的）备份
 */
public class RestoreLeaseContractInfo {

    // 需要恢复的备份合同ID
    private Long beforeBackupedContrId;

    // 需要删除的备份合同ID，其上次备份ID须为beforeBackupedContrId
    private Long afterBackupedContrId;

    public RestoreLeaseContractInfo() {
    }

    /**
     * The restore target comes first and the backup to delete second; swapping them would restore
     * the wrong version.
     */
    public RestoreLeaseContractInfo(Long beforeBackupedContrId, Long afterBackupedContrId) {
        this.beforeBackupedContrId = beforeBackupedContrId;
        this.afterBackupedContrId = afterBackupedContrId;
    }

    public Long getBeforeBackupedContrId() {
        return beforeBackupedContrId;
    }

    public void setBeforeBackupedContrId(Long beforeBackupedContrId) {
        this.beforeBackupedContrId = beforeBackupedContrId;
    }

    public Long getAfterBackupedContrId() {
        return afterBackupedContrId;
    }

    public void setAfterBackupedContrId(Long afterBackupedContrId) {
        this.afterBackupedContrId = afterBackupedContrId;
    }

    @Override
    public String toString() {
        // An ID that was never set prints as null.
        return "RestoreLeaseContractInfo{beforeBackupedContrId=" + beforeBackupedContrId
                + ", afterBackupedContrId=" + afterBackupedContrId + "}";
    }
}
