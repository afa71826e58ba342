package kd.fi.fa.business.lease.backup.inter;

import java.util.List;

/**
 * 租赁合同恢复方案
 */
public interface ILeaseContractRestore {

    /**
     * @param toRestoreBackupedContrIds 需要恢复的备份合同ID
     * @param toDeleteBackupedContrIds  需要删除的备份合同ID
     */
    void restore(List<Long> toRestoreBackupedContrIds, List<Long> toDeleteBackupedContrIds);
}
