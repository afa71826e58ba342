/*
 * Restores chosen backup versions of lease contracts into the live contract table. restore loads
 * the backups by id, and preRestore then loads the live contracts whose id equals each backup's
 * masterid, failing if any of them is itself flagged isbak. deleteCurVersion removes those live
 * contracts with their rent settlements and interest details. Each backup is cloned, switched back
 * to its master ids and saved, the listed backups are deleted, and settlements and interest
 * details are rebuilt against the master id. preRestore fills curContractList and
 * masterid2CurContractMap, which deleteCurVersion and the subclass hook read afterwards.
 */
package kd.fi.fa.business.lease.backup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.backup.inter.ILeaseContractRestore;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaCommonUtils;

/**
 * <h1>恢复备份版</h1>
 * 数据恢复到合同表中
 */
public class LeaseContractRestore implements ILeaseContractRestore {

    // 恢复的备份合同数据
    List<DynamicObject> curContractList;

    /**
     * Live contracts as loaded before deletion, keyed by their masterid string; the subclass hook
     * looks up a restored contract's masterid here to copy values back from the deleted live
     * version.
     */
    Map<String, DynamicObject> masterid2CurContractMap;

    // 根据前端传入的（某个合同下）id列表，查询到的合同
    List<DynamicObject> backupContractList;

    // 前置处理：查询合同时，需要查询的字段
    static final String preRestoreFields = "id,masterid,isbak";

    /**
     * 恢复备份版数据
     * 此方法供界面调用
     *
     * @param toRestoreBackupedContrIds 需要回复的合同备份版id列表
     * @param toDeleteBackupedContrId   删除的合同版本，一般从当前主版本跟踪的备份版合同列表中删除
     */
    @Override
    public void restore(List<Long> toRestoreBackupedContrIds, List<Long> toDeleteBackupedContrId) {
        // Backups and live contracts share the fa_lease_contract entity, so this loads rows of
        // that entity by the ids passed in.
        backupContractList = select(toRestoreBackupedContrIds);//查询备份版
        // Stops before anything is deleted when none of the ids load.
        if (null == backupContractList || backupContractList.size() == 0)// 备份版中，没有对应的合同
            throw new KDBizException(ResManager.loadKDString("\u6062\u590dID\u6ca1\u6709\u5bf9\u5e94\u7684\u5408\u540c\uff0c\u6062\u590d\u5931\u8d25", "LeaseContractRestore_0",
                    "fi-fa-business", new Object[]{}));

        // Must run before deleteCurVersion, because it captures the live contracts that deletion
        // removes and the hook needs their old values.
        preRestore();//数据恢复前置处理

        // Removes the live rows whose ids the clones take over in resetBackupInfo, together with
        // their settlements and interest details.
        deleteCurVersion();//删除当前合同版

        // 直接覆盖
        // 待恢复合同：需要将id字段，设值成现合同的id(即masterid值)；并将isbak置成0
        List<DynamicObject> newCurContractList = new ArrayList<>(toRestoreBackupedContrIds.size());
        for (DynamicObject backupContract : backupContractList) {
            // Works on a clone so the loaded backups keep their own ids, which handleRentSettle
            // and handleInterestDetail still read after the save.
            DynamicObject newCurContract = (DynamicObject) new CloneUtils(true, true).clone(backupContract);
            resetBackupInfo(newCurContract);
            newCurContractList.add(newCurContract);

        }
        //将重新设置好的合同数据save
        SaveServiceHelper.save(newCurContractList.toArray(new DynamicObject[1]));

        // The delete list is separate from the restore list, so the caller decides which backups
        // disappear.
        LeaseContractBackupInnerUtils.deleteBackupVersion(toDeleteBackupedContrId);

        // Runs after the save so the rebuilt settlements point at a contract id that now exists
        // again.
        handleRentSettle(backupContractList);

        handleInterestDetail(backupContractList);
    }

    /**
     * 根据合同备份版的id查询备份版
     */
    List<DynamicObject> select(List<Long> contractIds) {
        // Ids that match no row are not reported here; restore only fails when the whole result is
        // empty.
        DynamicObject[] contractList = BusinessDataServiceHelper.load(contractIds.toArray(),
                EntityMetadataCache.getDataEntityType("fa_lease_contract"));
        return Arrays.asList(contractList);
    }

    /**
     * 预处理逻辑：
     * 给定的备份合同中，如果根据masterid查到的当前合同的isbak字段值为1，则恢复失败
     */
    private void preRestore() {
        // 要恢复的同一个合同的不同版本，如何处理，应该在界面上控制，进入备份编辑界面，最好控制只出现同一个合同的不同备份版本，至少不同合同的备份版本同时进入可以更好

        List<Long> masterIdList = new ArrayList<>(backupContractList.size());
        for (DynamicObject backupContract : backupContractList) {
            // The live version of a backup is the row whose id equals the backup's masterid.
            masterIdList.add(backupContract.getLong("masterid"));
        }
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", masterIdList)};
        // Primary keys are queried first and then fully loaded; a masterid with no live row just
        // yields nothing, which covers a contract backed up for the first time.
        List<Object> curContrIds = QueryServiceHelper.queryPrimaryKeys("fa_lease_contract",
                filters, null, 1000000);
        DynamicObject[] curContrList = BusinessDataServiceHelper.load(curContrIds.toArray(),
                EntityMetadataCache.getDataEntityType("fa_lease_contract"));

        // 控制恢复不能，回错对象
        List<Long> curContrMasterIDList = new ArrayList<>(curContrList.length);
        for (DynamicObject curContr : curContrList) {
            boolean isbak = curContr.getBoolean("isbak");
            // Only live rows flagged as backups are collected, and any one of them aborts the
            // restore with all offending ids listed.
            if (!isbak) continue;
            Long id = curContr.getLong("id");
            curContrMasterIDList.add(id);
        }
        // 当前合同为备份状态，恢复失败
        if (curContrMasterIDList.size() > 0)
            throw new KDBizException(String.format(ResManager.loadKDString(
                            "\u4f9d\u636emasterID=id\u627e\u5230\u5f53\u524d\u5408\u540c\u4e3a\u5907\u4efd\u72b6\u6001\uff0c\u6570\u636e\u6062\u590d\u5931\u8d25\uff0cid%s", "LeaseContractRestore_1",
                            "fi-fa-business", new Object[]{}),
                    curContrMasterIDList.toString()));
        // 经过校验后，将查询结果赋值，后期需要用来赋值==》以防当前版不存在情况
        this.curContractList = Arrays.asList(curContrList);
        this.masterid2CurContractMap = new HashMap<>(curContrList.length);
        for (DynamicObject curContr : curContrList) {
            // Keyed by the live row's own masterid string, which the hook matches against the
            // restored contract's masterid.
            masterid2CurContractMap.put(curContr.getString("masterid"), curContr);
        }
    }

    /**
     * 删除前版数据
     */
    private void deleteCurVersion() {
        // With no live version there is nothing to delete, and the restore acts as a plain insert.
        if (curContractList == null || curContractList.size() == 0)//第一次备份，无当前版
            return;
        List<Long> curIdList = new ArrayList<>(curContractList.size());
        for (DynamicObject cur : curContractList) {
            curIdList.add(cur.getLong("id"));
        }
        // The contract rows go first; settlements and interest details are then removed by their
        // leasecontract link to the same ids.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fa_lease_contract"), curIdList.toArray());

        QFilter[] settleFilters = new QFilter[]{new QFilter("leasecontract", "in", curIdList.toArray())};
        LeaseUtil.deleteRentSettle(settleFilters, true);

        QFilter[] interestFilters = new QFilter[]{new QFilter("leasecontract", "in", curIdList.toArray())};
        DeleteServiceHelper.delete("fa_interest_detail", interestFilters);
    }

    /**
     * 恢复时，重新设置备份版中某些字段值
     *
     * @param curContract 备份版合同对象
     */
    private void resetBackupInfo(DynamicObject curContract) {
        // isbak is set to 0 and the backup time cleared so the saved clone counts as a live
        // contract.
        curContract.set("isbak", "0");//将备份标识置0
        curContract.set("backtime", null);//清空备份时间
        // Cleared because the restored row is live again; handleRentSettle reads the value from
        // the untouched backup, not from this clone.
        curContract.set("settlesharesrcid", 0L);
        // For example, a backup with id 2001 and masterid 1001 is saved as contract 1001,
        // replacing the row deleted earlier.
        curContract.set("id", curContract.getLong("masterid"));//将id设置为主版本主id
        DynamicObjectCollection ruleList = curContract.getDynamicObjectCollection("payruleentryentity");
        for (DynamicObject ruleDo : ruleList) {
            // Entry ids go back to the ids stored in the source-id fields, so pay rules and pay
            // plans get their live entry ids again.
            ruleDo.set("id", ruleDo.getLong("ruleentrysrcid"));
        }
        DynamicObjectCollection planList = curContract.getDynamicObjectCollection("payplanentryentity");
        for (DynamicObject planDo : planList) {
            planDo.set("id", planDo.getLong("planentrysrcid"));
        }

        // Called after the ids are reset and before the save, so a subclass can change the clone
        // that is about to be stored.
        handleInsertContractFor2Code(curContract);
    }

    /**
     * 由子类实现
     */
    protected void handleInsertContractFor2Code(DynamicObject insertedCurContract) {
    }

    // 处理租金分摊信息
    // 主要就是反向查询一把租金分摊
    // 创建一个新的租金分摊数据到库
    // fa_lease_rent_settle
    private void handleRentSettle(List<DynamicObject> backupContrList) {
        List<Long> backContrIdList = new ArrayList<>(backupContrList.size());
        // String keys are used because the lookup later reads the settlement's contract link with
        // getString.
        Map<String, Long> backContrId2MasterIdMap = new HashMap<>(backupContrList.size(), 1f);//备份版Id和合同主版Id对应关系
        for (DynamicObject backupContract : backupContractList) {
            Long settlesharesrcid = backupContract.getLong("settlesharesrcid");
            // A nonzero settlesharesrcid means the settlements belong to another contract id; e.g.
            // settlesharesrcid 3005 with masterid 1001 queries settlements of 3005 and maps "3005"
            // to 1001, otherwise the backup's own id is used.
            if (settlesharesrcid != 0L) {//历史备份分摊
                backContrIdList.add(settlesharesrcid);
                backContrId2MasterIdMap.put(settlesharesrcid + "", backupContract.getLong("masterid"));
            } else {//当前备份分摊
                Long contrid = backupContract.getLong("id");
                backContrIdList.add(contrid);
                backContrId2MasterIdMap.put(contrid + "", backupContract.getLong("masterid"));
            }
        }
        List<DynamicObject> newCurSettleList = selectAndResetSettle(backContrIdList, backContrId2MasterIdMap);
        if (null == newCurSettleList || newCurSettleList.size() == 0)
            return;//分摊没有值
        // The rebuilt settlements are stored through LeaseUtil rather than a plain save.
        LeaseUtil.saveRentSettle(newCurSettleList.toArray(new DynamicObject[]{}), true);
    }

    /**
     * 查询租金分摊单
     *
     * @param fromContractIdList       查询条件：租赁合同id
     * @param contractId2MasterIdMap 备份版Id和合同主版Id对应关系
     */
    private List<DynamicObject> selectAndResetSettle(List<Long> fromContractIdList,
                                                     Map<String, Long> contractId2MasterIdMap) {
        QFilter[] filters = new QFilter[]{new QFilter("leasecontract", "in", fromContractIdList.toArray())};
        List<Object> settleIdList = QueryServiceHelper.queryPrimaryKeys("fa_lease_rent_settle",
                filters, null, 1000000);
        // Settlements are loaded fully by the ids found for the backup contracts.
        DynamicObject[] settleList = BusinessDataReader
                .load(settleIdList.toArray(), EntityMetadataCache.getDataEntityType("fa_lease_rent_settle"), true);
        if (null == settleList || settleList.length == 0) // 不足以恢复合同为新版
            return null;
        List<DynamicObject> curSettleList = new ArrayList<>(settleList.length);
        for (DynamicObject settleDo : settleList) {
            DynamicObject curSettle = (DynamicObject) new CloneUtils(true, true).clone(settleDo);//租金分摊备份版
            // The clone takes the id stored in srcid, and srcid is cleared afterwards, so the
            // settlement returns to its source id as a live row.
            curSettle.set("id", settleDo.get("srcid"));// 设置id
            String bakContractId = settleDo.getString("leasecontract.id");
            // The contract link is moved from the backup id to the master id through the map built
            // by the caller.
            curSettle.set("leasecontract_id", contractId2MasterIdMap.get(bakContractId));// " 即有值，直接会为租赁合同主版的id值，即masterId" 业务逻辑
            curSettle.set("srcid", 0L);
            curSettleList.add(curSettle);
        }
        return curSettleList;
    }

    /**
     * 处理利息
     */
    private void handleInterestDetail(List<DynamicObject> backupContractList) {
        List<Long> backContrIdList = new ArrayList<>(backupContractList.size());
        // The same backup-to-master mapping as in handleRentSettle is rebuilt here for the
        // interest details.
        Map<String, Long> backContrId2MasterIdMap = new HashMap<>(backContrIdList.size(), 1f);//备份版Id和合同主版Id对应关系
        for (DynamicObject backupContract : backupContractList) {
            Long settlesharesrcid = backupContract.getLong("settlesharesrcid");
            if (settlesharesrcid != 0L) {//历史备份分摊
                backContrIdList.add(settlesharesrcid);
                backContrId2MasterIdMap.put(settlesharesrcid + "", backupContract.getLong("masterid"));
            } else {//当前备份分摊
                Long contrid = backupContract.getLong("id");
                backContrIdList.add(contrid);
                backContrId2MasterIdMap.put(contrid + "", backupContract.getLong("masterid"));
            }
        }
        QFilter[] filters = new QFilter[]{new QFilter("leasecontract", "in", backContrIdList.toArray())};
        List<Object> interestIdList = QueryServiceHelper.queryPrimaryKeys("fa_interest_detail",
                filters, null, 1000000);
        DynamicObject[] interestList = BusinessDataReader
                .load(interestIdList.toArray(), EntityMetadataCache.getDataEntityType("fa_interest_detail"), true);
        if (null == interestList || interestList.length == 0) // 不足以恢复合同为新版
            return;
        List<DynamicObject> curInterestList = new ArrayList<>(interestList.length);
        for (DynamicObject interestDo : interestList) {
            // Unlike settlements, the cloned interest detail keeps its id and srcid; only its
            // contract link is changed.
            DynamicObject curInterest = (DynamicObject) new CloneUtils(true, true).clone(interestDo);
            String bakContractId = interestDo.getString("leasecontract.id");
            curInterest.set("leasecontract_id", backContrId2MasterIdMap.get(bakContractId));// " 即有值，直接会为租赁合同主版的id值，即masterId" 业务逻辑
            curInterestList.add(curInterest);
        }
        if (null == curInterestList || curInterestList.size() == 0) // 不足以恢复合同为新版
            return;
        // Saved through the save operation of fa_interest_detail, and the result goes to
        // FaCommonUtils.handleOperationResult.
        OperationResult result = OperationServiceHelper.executeOperate("save", "fa_interest_detail",
                curInterestList.toArray(new DynamicObject[]{}), OperateOption.create());
        FaCommonUtils.handleOperationResult(result);
    }

}
