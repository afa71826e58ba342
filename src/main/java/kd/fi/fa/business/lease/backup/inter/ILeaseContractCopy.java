package kd.fi.fa.business.lease.backup.inter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 租赁合同复制（备份）方案
 */
public interface ILeaseContractCopy {

    /**
     * 备份合同
     *
     * @param contractIds 当前合同ID（id = masterid）
     * @return 保存后的备份合同
     */
    List<DynamicObject> copy(List<Long> contractIds);
}
