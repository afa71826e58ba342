/*
 * Entry points for backing up and restoring lease contracts, and for pruning first-version
 * backups. backup picks a copy scheme from the BackupMode, runs it, and returns the new backups
 * keyed by master id. restore validates pairs of an earlier and a later backup of the same
 * contract. It then hands the earlier ids (to restore) and the later ids (to delete) to
 * LeaseContractRestore2Code. deleteFirstBack removes only version-0 backups with no previous
 * backup that no other backup names as its previous backup. The single-id overloads wrap the id in
 * a one-element list and delegate.
 */
package kd.fi.fa.business.lease.backup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.lease.BackupMode;
import kd.fi.fa.business.lease.backup.inter.ILeaseContractCopy;
import kd.fi.fa.business.lease.backup.inter.ILeaseContractRestore;

/**
 * 租赁合同备份工具类
 */
public class LeaseContractBackupUtils {

    /**
     * Shared select list for the contract queries in restore and deleteFirstBack; only these
     * fields can be read from the query results.
     */
    static final String SELECT_CONTRACT_FIELDS = "id,previousbackid,masterid,version,isbak";

    /**
     * 备份
     * @param contractId 合同ID
     * @param backupMode 备份模式
     * @return 备份后的合同，没有备份结果时返回null
     */
    public static DynamicObject backup(Long contractId, BackupMode backupMode) {
        List<Long> contractIdList = new ArrayList<>(1);
        contractIdList.add(contractId);
        Map<String, DynamicObject> result = backup(contractIdList, backupMode);
        if (result != null && result.size() != 0) {
            // Looking up by contractId works because results are keyed by master id and the copy
            // rejects any contract whose id differs from its master id.
            return result.get(contractId + "");
        }
        return null;
    }
    /**
     * 备份
     * @param contractIds 合同ID
     * @param backupMode 备份模式
     * @return master id到备份后合同的映射，没有备份结果时返回null
     */
    public static Map<String, DynamicObject> backup(List<Long> contractIds, BackupMode backupMode) {
        if (contractIds == null || contractIds.size() == 0) {
            return null;
        }
        ILeaseContractCopy copyScheme = null;
        // Modes are compared by name; any mode other than BASICDATA or ALLDATA is rejected, and a
        // null mode fails on name().
        if (backupMode.name().equals(BackupMode.BASICDATA.name())) {
            copyScheme = new LeaseContractBaseDataCopy();
        } else if (backupMode.name().equals(BackupMode.ALLDATA.name())) {
            copyScheme = new LeaseContractAllDataCopy();
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的备份模式[%s]", "LeaseContractBackupUtils_0", "fi-fa-business"), backupMode.name()));
        }

        List<DynamicObject> newBackupContractList = copyScheme.copy(contractIds);
        if (newBackupContractList != null && newBackupContractList.size() != 0) {
            // Sized to the list with load factor 1.0, so the map holds every backup without
            // rehashing.
            Map<String, DynamicObject> result = new HashMap<>(newBackupContractList.size(), 1.0f);
            for (DynamicObject newBackupContract : newBackupContractList) {
                String masterID = newBackupContract.getLong("masterid") + "";
                result.put(masterID, newBackupContract);
            }
            return result;
        }
        return null;
    }

    /**
     * 从备份合同中恢复到之前备份的合同
     * @param contractInfo 合同信息
     */
    public static void restore(RestoreLeaseContractInfo contractInfo) {
        List<RestoreLeaseContractInfo> contractInfoList = new ArrayList<>(1);
        contractInfoList.add(contractInfo);
        restore(contractInfoList);
        return ;
    }
    /**
     * 从备份合同中恢复到之前备份的合同
     * @param contractInfoList 合同信息列表
     */
    public static void restore(List<RestoreLeaseContractInfo> contractInfoList) {
        //校验
        for (RestoreLeaseContractInfo contractInfo : contractInfoList) {
            if (contractInfo == null) {
                throw new KDBizException(ResManager.loadKDString("参数存在为空", "LeaseContractBackupUtils_1", "fi-fa-business"));
            }
            Long beforeBackupedContrId = contractInfo.getBeforeBackupedContrId();
            // A zero id is treated the same as a missing one.
            if (beforeBackupedContrId == null || beforeBackupedContrId == 0l) {
                throw new KDBizException(ResManager.loadKDString("参数存在为空", "LeaseContractBackupUtils_1", "fi-fa-business"));
            }
            Long afterBackupedContrId = contractInfo.getAfterBackupedContrId();
            if (afterBackupedContrId == null || afterBackupedContrId == 0l) {
                throw new KDBizException(ResManager.loadKDString("参数存在为空", "LeaseContractBackupUtils_1", "fi-fa-business"));
            }
        }
        // 构造映射：临时备份id到历史备份id的映射
        Map<String, String> afterBackupedContrId2BeforeIdMap = new HashMap<>(contractInfoList.size(), 1.0f);
        // Each pair contributes two ids, so the capacity is twice the number of pairs.
        List<Long> backContractIdList = new ArrayList<>(contractInfoList.size() * 2);
        for (RestoreLeaseContractInfo contractInfo : contractInfoList) {
            afterBackupedContrId2BeforeIdMap.put(contractInfo.getAfterBackupedContrId() + "", contractInfo.getBeforeBackupedContrId() + "");
            // 构造合同ID列表，append到该列表中
            backContractIdList.add(contractInfo.getBeforeBackupedContrId());
            backContractIdList.add(contractInfo.getAfterBackupedContrId());
        }
        // A repeated after-backup id collapses in the map and fails here. Example: pairs (1→5) and
        // (2→5) give map size 1 against list size 2.
        if (contractInfoList.size() != afterBackupedContrId2BeforeIdMap.size()) {
            throw new KDBizException(String.format(ResManager.loadKDString("输入参数[%s]存在重复ID,恢复失败", "LeaseContractBackupUtils_2", "fi-fa-business"), contractInfoList.toString()));
        }
        // 查询出合同，append到contrList中
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", backContractIdList)
        };
        DynamicObjectCollection contrList = QueryServiceHelper.query("fa_lease_contract", SELECT_CONTRACT_FIELDS, filters);
        // The query returns each contract once, so a repeated id also fails here. Example: pairs
        // (10, 20) and (10, 21) list four ids but return three contracts, so the restore is
        // rejected.
        if (contrList == null || contrList.size() == 0 || backContractIdList.size() != contrList.size()) {
            throw new KDBizException(String.format(ResManager.loadKDString("参数ID%s中存在没有对应合同,恢复失败", "LeaseContractBackupUtils_3", "fi-fa-business"), backContractIdList));
        }
        // 构造合同ID与合同对象的映射
        Map<String, DynamicObject> id2ContractMap = new HashMap<>();
        for (DynamicObject contract : contrList) {
            // String keys match the map built from Long + "", so afterContract and beforeContract
            // below are always found once the size check has passed.
            id2ContractMap.put(contract.getString("id"), contract);
        }

        // 校验参数是否合法
        for (Map.Entry<String, String> afterBackupedContrId2BeforeId : afterBackupedContrId2BeforeIdMap.entrySet()) {
            // 查询之前保存下来的信息
            DynamicObject afterContract = id2ContractMap.get(afterBackupedContrId2BeforeId.getKey());
            DynamicObject beforeContract = id2ContractMap.get(afterBackupedContrId2BeforeId.getValue());
            // 1. 校验合同master id一致性
            String masterIdAfter = afterContract.getString("masterid");
            String masterIdBefore = beforeContract.getString("masterid");
            if (!masterIdAfter.equals(masterIdBefore)) {
                throw new KDBizException(String.format(ResManager.loadKDString("参数beforeBackupedContrId[%1$s]与afterBackupedContrId[%2$s]的master不一致,恢复失败", "LeaseContractBackupUtils_4", "fi-fa-business"), afterBackupedContrId2BeforeId.getValue(), afterBackupedContrId2BeforeId.getKey()));
            }
            // 2. 校验afterBackupedContrId为备份合同
            boolean isBakAfter = afterContract.getBoolean("isbak");
            if (!isBakAfter) {
                throw new KDBizException(String.format(ResManager.loadKDString("参数afterBackupedContrId[%s]为非备份合同,恢复失败", "LeaseContractBackupUtils_5", "fi-fa-business"), afterBackupedContrId2BeforeId.getKey()));
            }
            // 3. 校验beforeBackupedContrId为备份合同
            boolean isBakBefore = beforeContract.getBoolean("isbak");
            if (!isBakBefore) {
                throw new KDBizException(String.format(ResManager.loadKDString("参数beforeBackupedContrId[%s]为非备份合同,恢复失败", "LeaseContractBackupUtils_6", "fi-fa-business"), afterBackupedContrId2BeforeId.getValue()));
            }
            // 4. 校验afterBackupedContrId上一次备份ID一致性, 查询到afterContract合同的上一次备份合同ID，与beforeBackupedContrId比较是否一致
            Long previousbackid = afterContract.getLong("previousbackid");
            Long beforeContractId = beforeContract.getLong("id");
            // The later backup must point directly at the earlier one; skipping an intermediate
            // backup in the chain is rejected.
            if (previousbackid.longValue() != beforeContractId.longValue()) {
                throw new KDBizException(String.format(ResManager.loadKDString("参数afterBackupedContrId[%1$s]的上一次备份ID与beforeBackupedContrId[%2$s]不一致,恢复失败", "LeaseContractBackupUtils_7", "fi-fa-business"), afterBackupedContrId2BeforeId.getKey(),afterBackupedContrId2BeforeId.getValue()));
            }
        }
        // 恢复方案
        ILeaseContractRestore restoreScheme = new LeaseContractRestore2Code();
        List<Long> toRestoreBackupedContrIds = new ArrayList<>(contractInfoList.size());
        List<Long> toDeleteBackupedContrId = new ArrayList<>(contractInfoList.size());
        for (RestoreLeaseContractInfo contractInfo : contractInfoList) {
            //需要还原的备份合同ID
            toRestoreBackupedContrIds.add(contractInfo.getBeforeBackupedContrId());
            //需要删除的备份合同ID
            toDeleteBackupedContrId.add(contractInfo.getAfterBackupedContrId());
        }
        // The lists are index-aligned with contractInfoList, so position i pairs the backup to
        // restore with the backup to delete.
        restoreScheme.restore(toRestoreBackupedContrIds, toDeleteBackupedContrId);
    }

    /**
     * 删除备份合同的第一版备份
     * @param backContractId 备份合同ID
     */
    public static void deleteFirstBack(Long backContractId) {
        if (backContractId == null) {
            return;
        }
        List<Long> backContractIdList = new ArrayList<>(1);
        backContractIdList.add(backContractId);
        deleteFirstBack(backContractIdList);
    }
    /**
     * 删除备份合同的第一版备份
     * @param backContractIds 备份合同ID列表
     */
    public static void deleteFirstBack(List<Long> backContractIds) {
        if (backContractIds == null || backContractIds.size() == 0) {
            return;
        }
        // 查询合同
        QFilter filter = new QFilter("id", "in", backContractIds.toArray());
        // Ids with no contract are ignored, and an empty result means there is nothing to delete.
        DynamicObjectCollection backContractList = QueryServiceHelper.query("fa_lease_contract", SELECT_CONTRACT_FIELDS, filter.toArray());
        if (backContractList == null || backContractList.size() == 0) {
            return;
        }
        List<DynamicObject> firstBackContracts = new ArrayList<>(backContractList.size());
        Set<String> firstBackContractIdSet = new HashSet<>(backContractList.size());
        // 过滤出第一版的备份合同的ID及合同
        for (DynamicObject backContract : backContractList) {
            String version = backContract.getString("version");
            String previousbackid = backContract.getString("previousbackid");
            boolean isbak = backContract.getBoolean("isbak");

            // 过滤出第一版的备份
            if (!version.equals("0") || !previousbackid.equals("0") || !isbak) {
                continue;
            }

            firstBackContracts.add(backContract);
            String id = backContract.getString("id");
            // 收集第一版的备份ID
            firstBackContractIdSet.add(id);
        }

        // 查询与第一版的备份存在关联关系的合同
        // 过滤条件：masterid一致、上次备份ID为第一版备份的ID、为备份合同
        QFilter filter_existRelation = null;
        // Builds one OR of (same master, previous backup equals this first backup, is a backup)
        // clauses, so a single query finds every backup that depends on any first version.
        for (DynamicObject contract : firstBackContracts) {
            Long masterId = contract.getLong("masterid");
            Long id = contract.getLong("id");
            QFilter filter1 = new QFilter("masterid", "=", masterId);
            QFilter filter2 = new QFilter("previousbackid", "=", id);
            QFilter filter3 = new QFilter("isbak", "=", "1");
            if (filter_existRelation == null) {
                filter_existRelation = filter1.and(filter2).and(filter3);
            } else {
                QFilter andfilter = filter1.and(filter2).and(filter3);
                filter_existRelation = filter_existRelation.or(andfilter);
            }
        }
        // Still null when no input contract qualified as a first-version backup.
        if (filter_existRelation == null) {
            return;
        }
        // 查询存在关联关系的合同，如果存在，则存在合同的上次备份ID为第一版的ID，那么第一版的备份不能删除
        DynamicObjectCollection existRelContrList = QueryServiceHelper.query("fa_lease_contract", SELECT_CONTRACT_FIELDS, filter_existRelation.toArray());
        if (existRelContrList == null || existRelContrList.size() == 0) {
            //无合同存在关联，可以直接删除
        } else {
            Set<String> existRelContrIdSet = new HashSet<>(existRelContrList.size());
            // 收集存在关联的数据的ID
            for (DynamicObject existRelationBackContra : existRelContrList) {
                String previousbackid = existRelationBackContra.getString("previousbackid");
                // Each dependent's previousbackid equals a first-backup id, so removing them keeps
                // only unreferenced first versions. Example: first backups 100 and 200, with a
                // later backup pointing at 100, leave only 200 to delete.
                existRelContrIdSet.add(previousbackid);
            }
            // 过滤出不存在数据关联的备份ID
            firstBackContractIdSet.removeAll(existRelContrIdSet);
        }
        // 删除不存在关联关系的第一版备份
        if (firstBackContractIdSet == null || firstBackContractIdSet.size() == 0) {
            return;
        }
        List<Long> para = new ArrayList<>(firstBackContractIdSet.size());
        for (String backContractId : firstBackContractIdSet) {
            // The ids were kept as strings for the set operations and are converted back to Long
            // for the delete operation.
            para.add(Long.parseLong(backContractId));
        }
        LeaseContractBackupInnerUtils.deleteBackupVersion(para);
    }

}
