/*
 * Marks a contract as a backup and copies its rent settlements and interest details so they point
 * at the new backup contract. addBackupInfo records the backup flag, the time, the source row IDs
 * and the share source. The two handle methods then read the IDs in newBackupContractList and copy
 * data only for backups whose share source is 0. handleInterestDetailForCopy also points each
 * current contract's previous-backup ID at its new backup, and subclasses change the share
 * decision by overriding getSettleShareSrcId.
 */
package kd.fi.fa.business.lease.backup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.utils.LeaseUtil;

/**
 * 全量备份：备份合同，并复制其租金结算与计息明细
 */
public class LeaseContractAllDataCopy extends AbstractLeaseContractCopy {

    @Override
    public void addBackupInfo(DynamicObject contract) {
        contract.set("isbak", Boolean.TRUE);
        contract.set("backtime", new Date());
        // 恢复时按来源分录ID还原分录ID
        for (DynamicObject ruleRow : contract.getDynamicObjectCollection("payruleentryentity")) {
            // Each row keeps its own ID as the source ID before being copied into the backup.
            ruleRow.set("ruleentrysrcid", ruleRow.getLong("id"));
        }
        for (DynamicObject planRow : contract.getDynamicObjectCollection("payplanentryentity")) {
            planRow.set("planentrysrcid", planRow.getLong("id"));
        }
        // With the default 0, the backup gets its own copy of the settlement data;
        // getOwnDataBackupIdMap selects these backups.
        contract.set("settlesharesrcid", getSettleShareSrcId(contract));
    }

    /**
     * 备份合同共用哪个合同的租金结算与计息明细，0表示复制一份自己的
     */
    long getSettleShareSrcId(DynamicObject contract) {
        return 0L;
    }

    /**
     * 未调用，备份版本的清理由 LeaseContractBackupInnerUtils.deleteBackupVersion 完成
     */
    @Override
    public void deleteOldBackupVersion() {
    }

    @Override
    void handleRentSettleForCopy() {
        Map<Long, Long> contractId2BackupId = getOwnDataBackupIdMap();
        // Returns early when every new backup shares another backup's data.
        if (contractId2BackupId.isEmpty()) {
            return;
        }
        DynamicObject[] rentSettles = load("fa_lease_rent_settle", contractId2BackupId);
        List<DynamicObject> backupSettles = new ArrayList<>(rentSettles.length);
        for (DynamicObject rentSettle : rentSettles) {
            DynamicObject backupSettle = (DynamicObject) new CloneUtils(true, true).clone(rentSettle);
            // 恢复时 id 取回 srcid
            backupSettle.set("srcid", rentSettle.getLong("id"));
            // The clone is moved from the current contract to its backup. For example, if contract
            // 100 is backed up as 205, the copied settlement's leasecontract_id becomes 205.
            backupSettle.set("leasecontract_id", contractId2BackupId.get(rentSettle.getLong("leasecontract_id")));
            backupSettles.add(backupSettle);
        }
        if (!backupSettles.isEmpty()) {
            LeaseUtil.saveRentSettle(backupSettles.toArray(new DynamicObject[0]), false);
        }
    }

    @Override
    void handleInterestDetailForCopy() {
        Map<Long, Long> contractId2BackupId = getOwnDataBackupIdMap();
        // Unlike handleRentSettleForCopy there is no early return, because the previous-backup
        // update below must run for every new backup, including the shared ones.
        if (!contractId2BackupId.isEmpty()) {
            DynamicObject[] interestDetails = load("fa_interest_detail", contractId2BackupId);
            List<DynamicObject> backupDetails = new ArrayList<>(interestDetails.length);
            for (DynamicObject interestDetail : interestDetails) {
                DynamicObject backupDetail = (DynamicObject) new CloneUtils(true, true).clone(interestDetail);
                backupDetail.set("leasecontract_id", contractId2BackupId.get(interestDetail.getLong("leasecontract_id")));
                backupDetails.add(backupDetail);
            }
            if (!backupDetails.isEmpty()) {
                SaveServiceHelper.save(backupDetails.toArray(new DynamicObject[0]));
            }
        }
        // 当前合同的上次备份ID指向本次备份，下次备份与恢复校验据此串成备份链
        List<Object[]> params = new ArrayList<>(newBackupContractList.size());
        for (DynamicObject backup : newBackupContractList) {
            // Each pair binds the backup ID to the SET clause and its masterid to the WHERE
            // clause. For example, backup 205 of contract 100 sets fpreviousbackid of row 100 to
            // 205.
            params.add(new Object[]{backup.getLong("id"), backup.getLong("masterid")});
        }
        DB.executeBatch(DBRoute.of("fa"), "update t_fa_lease_contract_new set fpreviousbackid = ? where fid = ?", params);
    }

    private static DynamicObject[] load(String entityName, Map<Long, Long> contractId2BackupId) {
        QFilter[] filters = new QFilter[]{new QFilter("leasecontract", "in", contractId2BackupId.keySet())};
        // At most 1,000,000 primary keys are read for each entity.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, 1000000);
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * 当前合同ID到备份合同ID的映射，只含需要复制自己租金结算与计息明细的备份
     */
    private Map<Long, Long> getOwnDataBackupIdMap() {
        Map<Long, Long> contractId2BackupId = new HashMap<>(newBackupContractList.size());
        for (DynamicObject backup : newBackupContractList) {
            if (backup.getLong("settlesharesrcid") == 0L) {
                // The key is the backup's masterid, the current contract's ID, which matches
                // leasecontract on the data being copied.
                contractId2BackupId.put(backup.getLong("masterid"), backup.getLong("id"));
            }
        }
        return contractId2BackupId;
    }
}
