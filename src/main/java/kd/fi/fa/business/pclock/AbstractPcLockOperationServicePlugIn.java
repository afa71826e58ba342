/*
 * Operation plugin that, at the start of the operation transaction, applies every matching lock
 * configuration to each bill in the operation. Subclasses must fill pcLockCofigBillNoList in
 * setPcLockCofig and may fill the per-bill locked-data maps in setlockedEntityNameAndData. If the
 * list is empty, or no configuration matches this entity and operation, nothing is locked. For
 * save and submit, each configuration is applied first to the stored copy of the bill and then to
 * the bill from the form.
 */
package kd.fi.fa.business.pclock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcLockConfigParameter;

public abstract class AbstractPcLockOperationServicePlugIn extends AbstractBusyRecordServicePlugin {

    /**
     * Configuration bill numbers set by setPcLockCofig; when the list is empty, locking is
     * skipped.
     */
    protected List<String> pcLockCofigBillNoList = new ArrayList<>(2);

    /**
     * Both maps are keyed by bill primary key: the first is used with stored copies, the second
     * with form bills. A missing key passes null, which means no extra data.
     */
    protected Map<Object, Set<LockedBaseData>> oldLockedDataSetMap = new HashMap<>(2000);
    protected Map<Object, Set<LockedBaseData>> lockedDataSetMap = new HashMap<>(2000);

    /**
     * Keys are the primary key followed by ".", the same format used when the map is built and
     * when it is read.
     */
    protected Map<String, DynamicObject> billId2DbBillMap = null;

    @Deprecated
    protected Set<LockedBaseData> lockedDataSet;
    protected boolean isUpdateBaseData;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 获取配置参数
        setPcLockCofig();
        // Runs before the empty-list return, so isUpdateBaseData is always set, whether or not any
        // lock is applied.
        setUpdateLockedBaseBizStatus();
        if (pcLockCofigBillNoList.size() == 0) {
            return;
        }

        // 从数据库读取配置参数
        String entityName = super.billEntityType.getName();
        String operationKey = e.getOperationKey();
        List<PcLockConfigParameter> configParameterList =
                PcLockConfigUtils.handleConfigBaseData(entityName, operationKey, pcLockCofigBillNoList);
        if (configParameterList == null || configParameterList.size() == 0) {
            return;
        }

        DynamicObject[] bills = e.getDataEntities();
        // 保存/提交时，读取数据库中的单据
        if (operationKey.equalsIgnoreCase("save") || operationKey.equalsIgnoreCase("submit")) {
            // Only save and submit load the stored bills; for other operations this map stays as
            // it was, and the loop below skips it.
            this.billId2DbBillMap = getInDbBillForSaveSubmit(entityName, bills);
        }

        // Called after the configurations are resolved and before the loop, so subclasses can fill
        // both locked-data maps for these bills.
        setlockedEntityNameAndData(e.getDataEntities());

        // 循环处理单据
        for (DynamicObject bill : e.getDataEntities()) {
            // 循环处理单据参数配置项
            for (PcLockConfigParameter configParameter : configParameterList) {
                // 保存/提交操作要先处理数据库中的单据
                if ((operationKey.equalsIgnoreCase("save") || operationKey.equalsIgnoreCase("submit"))
                        && this.billId2DbBillMap != null && this.billId2DbBillMap.size() != 0) {
                    DynamicObject oldBill = this.billId2DbBillMap.get(bill.getPkValue() + ".");
                    if (oldBill != null) {
                        AbPcLockServiceUtils.handleBillParameterToPclockService(oldBill, true, configParameter,
                                oldLockedDataSetMap.get(bill.getPkValue()), this.isUpdateBaseData, super.billEntityType.getName());
                    }
                }

                // 再处理界面上的单据
                AbPcLockServiceUtils.handleBillParameterToPclockService(bill, false, configParameter,
                        lockedDataSetMap.get(bill.getPkValue()), this.isUpdateBaseData, super.billEntityType.getName());
            }
        }
    }

    protected abstract void setPcLockCofig();

    /**
     * 子类可重写本方法，设置锁定的基础资料数据
     **/
    protected void setlockedEntityNameAndData(DynamicObject[] bills) {
    }

    /**
     * The default is true; the value is passed unchanged to every lock this plugin creates.
     */
    protected void setUpdateLockedBaseBizStatus() {
        this.isUpdateBaseData = true;
    }

    /**
     * Returns null when there are no bills; otherwise it loads all stored copies in one call.
     * Bills not yet saved are absent from the map, so their stored-copy step is skipped.
     */
    private Map<String, DynamicObject> getInDbBillForSaveSubmit(String entityName, DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return null;
        }
        Map<String, DynamicObject> billId2DbBillMap = new HashMap<>(bills.length, 1.0f);
        Object[] pkArray = Stream.of(bills).map(v -> v.getPkValue()).toArray(Object[]::new);
        DynamicObject[] oldBills = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType(entityName));

        for (DynamicObject oldBill : oldBills) {
            billId2DbBillMap.put(oldBill.getPkValue() + ".", oldBill);
        }
        return billId2DbBillMap;
    }

}
