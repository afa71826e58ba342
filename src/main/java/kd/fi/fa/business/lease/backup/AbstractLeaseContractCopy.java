/*
 * Template for backing up lease contracts. copy loads the contracts by id and runs the preCopy
 * checks. For each contract it lets the subclass stamp backup information through addBackupInfo,
 * then deep-clones the contract into a backup object. All backups are saved in one call, after
 * which the subclass hooks handle rent settlements and interest details. preCopy also fills
 * previousBackIdMap with each contract's earlier backup, so subclass hooks can read it. The list
 * fields are replaced on every copy call, while previousBackIdMap keeps entries added by earlier
 * calls on the same instance.
 */
package kd.fi.fa.business.lease.backup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.backup.inter.ILeaseContractCopy;

/**
 * 租赁合同复制抽象类
 */
public abstract class AbstractLeaseContractCopy implements ILeaseContractCopy {
    List<Long> curContrIdList;
    List<DynamicObject> curContractList;

    /**
     * Keys are ids in string form, as returned by getString("id") on the queried previous backups.
     */
    Map<String, DynamicObject> previousBackIdMap = new HashMap<>(16); // 当前合同的上次备份id到合同的映射
    
    List<DynamicObject> newBackupContractList;

    /**
     * Select list for the earlier-backup query in preCopy; only these three fields are available
     * on the entries of previousBackIdMap.
     */
    static final String preCopyFields = "id,PREVIOUSBACKID,SETTLESHARESRCID";

    @Override
    public List<DynamicObject> copy(final List<Long> contractIds) {
        this.curContrIdList = contractIds;
        // step 1: 查询数据
        this.curContractList = select(contractIds);
        // Also covers ids that load no contract at all; a partial load is caught later by the size
        // check in preCopy.
        if (this.curContractList == null || this.curContractList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("备份ID没有对应的合同，备份失败", "AbstractLeaseContractCopy_0", "fi-fa-business"));
        }

        // step 2: 复制前的操作
        preCopy();

        // step 3: 复制合同得到备份合同
        this.newBackupContractList = new ArrayList<>(contractIds.size());
        for (DynamicObject curContract : this.curContractList) {
            // 3.1 计算备份信息
            addBackupInfo(curContract);

            // 3.2 克隆（深拷贝）合同，得到一个备份合同
            CloneUtils cloneUtils = new CloneUtils(true, true);
            DynamicObject backupContract = (DynamicObject) cloneUtils.clone(curContract);

            // 3.3 将备份合同放入新备份合同列表，后面统一保存
            this.newBackupContractList.add(backupContract);
        }

        // step 4: 保存备份合同
        SaveServiceHelper.save(this.newBackupContractList.toArray(new DynamicObject[1]));

        // step 5: 处理租金结算
        handleRentSettleForCopy();

        // step 6: 处理利息明细
        handleInterestDetailForCopy();

        return this.newBackupContractList;
    }

    List<DynamicObject> select(List<Long> contractIds) {
        DynamicObject[] contractList = BusinessDataServiceHelper.load(contractIds.toArray(), EntityMetadataCache.getDataEntityType("fa_lease_contract"));
        // preCopy compares this list's size with the requested ids to detect ids that have no
        // contract.
        return Arrays.asList(contractList);
    }

    void preCopy() {
        if (this.curContractList == null || this.curContractList.size() == 0) {
            return;
        }
        if (this.curContrIdList.size() != this.curContractList.size()) {
            throw new KDBizException(String.format(ResManager.loadKDString("参数ID%s中存在没有对应合同,备份失败", "AbstractLeaseContractCopy_1", "fi-fa-business"), this.curContrIdList.toString()));
        }

        // 校验当前合同的id是master id
        List<String> numberList = new ArrayList<>(this.curContractList.size());

        // 校验是不是备份合同
        List<String> isbackNumList = new ArrayList<>(this.curContractList.size());
        for (DynamicObject curContract : this.curContractList) {
            final Long id = curContract.getLong("id");
            final Long masterId = curContract.getLong("masterid");
            // A contract to be backed up must be its own master; any contract whose id differs
            // from its master id is collected and rejected below.
            if (id.longValue() != masterId.longValue()) {
                numberList.add(curContract.getString("number"));
            }
            boolean isBack = curContract.getBoolean("isbak");
            if (isBack) {
                isbackNumList.add(curContract.getString("number"));
            }
        }

        // Backup contracts are reported before the master-id mismatch, so a list failing both
        // checks reports only the backup error.
        if (isbackNumList.size() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("参数%s的对应合同是备份合同,备份失败", "AbstractLeaseContractCopy_2", "fi-fa-business"), isbackNumList.toString()));
        }

        if (numberList.size() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前合同%s的ID不等于masterID,备份失败", "AbstractLeaseContractCopy_3", "fi-fa-business"), numberList.toString()));
        }

        // 查询之前备份过的合同
        List<Long> previousBackIdList = new ArrayList<>(curContractList.size());
        // 收集当前合同的上次备份id，用于查询
        for (DynamicObject curContract : this.curContractList) {
            previousBackIdList.add(curContract.getLong("previousbackid"));
        }
        // 查询当前合同的上次备份id对应的合同
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", previousBackIdList)
        };
        // Looks up the earlier backups by the collected previous-backup ids; ids matching no
        // contract simply produce no entry in the map.
        DynamicObjectCollection previousBackContrList = QueryServiceHelper.query("fa_lease_contract", preCopyFields, filters);
        // 构建当前合同的上次备份id到合同的映射
        for (DynamicObject previousBackContr : previousBackContrList) {
            previousBackIdMap.put(previousBackContr.getString("id"), previousBackContr);
        }
    }

    /**
     * 添加备份相关信息
     */
    public abstract void addBackupInfo(DynamicObject contract);

    public abstract void deleteOldBackupVersion();

    abstract void handleRentSettleForCopy();

    abstract void handleInterestDetailForCopy();
}
