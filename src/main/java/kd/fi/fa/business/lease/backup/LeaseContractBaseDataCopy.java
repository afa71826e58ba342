/*
 * Shares settlement data with the previous backup's owner: if backup 7 shares 3, the new backup
 * shares 3; if backup 3 owns its data, it shares 3.
 */
package kd.fi.fa.business.lease.backup;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 基础数据备份：只备份合同，租金结算与计息明细与上次备份共用；没有上次备份时同全量备份
 */
public class LeaseContractBaseDataCopy extends LeaseContractAllDataCopy {

    @Override
    long getSettleShareSrcId(DynamicObject contract) {
        DynamicObject previousBackup = previousBackIdMap.get(contract.getString("previousbackid"));
        // No previous backup found means 0, a full copy.
        if (previousBackup == null) {
            return 0L;
        }
        // 上次备份本身也是共用的，则沿用其来源
        long settleShareSrcId = previousBackup.getLong("settlesharesrcid");
        return settleShareSrcId != 0L ? settleShareSrcId : previousBackup.getLong("id");
    }
}
