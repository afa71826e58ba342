/*
 * Builds and applies one parent lock on base data for a bill under a single lock configuration. It
 * collects the base data to lock from the bill, and for the UNSUPPORTED relation type it also adds
 * the data supplied by the caller. It then fills a source holder and a target holder from the
 * configuration's from and to business statuses. A side that should not hold the lock is reset to
 * the placeholder entity "fa_noentityname" with id 0. Only the parent lock type P is handled; any
 * other type throws.
 */
package kd.fi.fa.business.pclock;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.pclock.enums.PcLockType;
import kd.fi.fa.business.pclock.enums.PcRelBaseType;
import kd.fi.fa.business.pclock.inter.PcParentLock;
import kd.fi.fa.business.pclock.po.FromHoldLockBill;
import kd.fi.fa.business.pclock.po.HoldLockBill;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcLockConfigParameter;

public class AbPcLockServiceUtils {
    /**
     * isFromDB marks the copy of the bill loaded from the database before a save or submit.
     * lockedDataSet is extra base data supplied by the plugin subclass and may be null or empty.
     */
    protected static void handleBillParameterToPclockService(DynamicObject bill, boolean isFromDB,
                                                             PcLockConfigParameter configPara,
                                                             Set<LockedBaseData> lockedDataSet,
                                                             boolean isUpdateBaseData,
                                                             String curBillentityname) {

        Set<LockedBaseData> lockedBaseDataSet = PcLockConfigUtils.getLockedBaseData(bill, configPara);

        PcLockType lockType = configPara.getLockType();
        // The relation base type is read from the parent setting for lock type P and from the
        // child setting for any other type.
        String relBaseType = lockType.name().equals(PcLockType.P.name()) ?
                configPara.getpRelBaseType() : configPara.getcRelBaseType();

        // Caller-supplied data is used only for the UNSUPPORTED type. Every item must belong to
        // the configured locked entity; the first mismatch throws, naming that item's number and
        // the expected entity code, before any lock is created.
        if (relBaseType.equals(PcRelBaseType.UNSUPPORTED.name())) {
            if (lockedDataSet == null || lockedDataSet.size() == 0) {
                return;
            }
            String lockedEntityCode = configPara.getLockedEntityCode();
            for (LockedBaseData lockedBaseData : lockedDataSet) {
                if (!lockedBaseData.getLockedEntityName().equals(lockedEntityCode)) {
                    throw new KDBizException(String.format(ResManager.loadKDString
                                    ("创建锁失败，编码为[%1$s]基础资料的单据类型不是[%2$s]", "AbPcLockServiceUtils_0", "fi-fa-business", new Object[0]),
                            lockedBaseData.getLockedDataNum(), lockedEntityCode));
                }
            }
            // 校验通过，添加到集合里
            lockedBaseDataSet.addAll(lockedDataSet);
        }

        // set FromHoldLockBill parameters
        FromHoldLockBill fromHoldLockBill = new FromHoldLockBill();
        fromHoldLockBill.setFromHoldLockEntityName(curBillentityname);
        // The bill's primary key must be a Long for this cast to succeed.
        fromHoldLockBill.setFromHoldLockDataId((Long) bill.getPkValue());

        // set HoldLockBill parameters
        HoldLockBill toHoldLockBill = new HoldLockBill();
        toHoldLockBill.setHoldLockEntityName(curBillentityname);
        toHoldLockBill.setHoldLockDataId((Long) bill.getPkValue());
        toHoldLockBill.setHoldLockDataNum(bill.getString("billno"));

        // bill loaded from the database on save or submit: from and to statuses are swapped
        if (isFromDB && (configPara.getOperationKey().contains("save") || configPara.getOperationKey().contains("submit"))) {
            fromHoldLockBill.getFromBizStatusList().add(configPara.getToBizStatus());
            toHoldLockBill.setLockedDataBizStatus(configPara.getFromBizStatus());
        } else {
            // 配置参数中获取的源单据的状态
            fromHoldLockBill.getFromBizStatusList().add(configPara.getFromBizStatus());
            // 配置参数中获取目标单据的状态
            toHoldLockBill.setLockedDataBizStatus(configPara.getToBizStatus());
        }

        // 单据状态为合法或临界状态的单据，视为未占用锁
        if (configPara.isControlStatus()) {
            boolean isFromReadStatusNotEmpty = fromHoldLockBill.getFromBizStatusList().size() != 0 &&
                    !StringUtils.isEmpty(configPara.getBizNormalStatus());
            boolean isFromFinalStatusNotEmpty = fromHoldLockBill.getFromBizStatusList().size() != 0 &&
                    !StringUtils.isEmpty(configPara.getBizFinalStatus());

            // Example: if the normal status is "B" and the source status list contains "B", the
            // source side is reset to the placeholder with id 0.
            if ((isFromReadStatusNotEmpty && fromHoldLockBill.getFromBizStatusList().contains(configPara.getBizNormalStatus())) ||
                    (isFromFinalStatusNotEmpty && fromHoldLockBill.getFromBizStatusList().contains(configPara.getBizFinalStatus()))) {
                fromHoldLockBill.setFromHoldLockEntityName("fa_noentityname");
                fromHoldLockBill.setFromHoldLockDataId(0L);
            }

            boolean isToNormalStatus = (!StringUtils.isEmpty(toHoldLockBill.getLockedDataBizStatus()) &&
                    !StringUtils.isEmpty(configPara.getBizNormalStatus()));
            boolean isToFinalStatus = (!StringUtils.isEmpty(toHoldLockBill.getLockedDataBizStatus()) &&
                    !StringUtils.isEmpty(configPara.getBizFinalStatus()));

            // The same test is made on the target status; when it matches, the target number is
            // also set to "0".
            if ((isToNormalStatus && toHoldLockBill.getLockedDataBizStatus().equals(configPara.getBizNormalStatus())) ||
                    (isToFinalStatus && toHoldLockBill.getLockedDataBizStatus().equals(configPara.getBizFinalStatus()))) {
                toHoldLockBill.setHoldLockEntityName("fa_noentityname");
                toHoldLockBill.setHoldLockDataId(0L);
                toHoldLockBill.setHoldLockDataNum("0");
            }
        } else {
            // fromBizStatus not init use operation judge
            boolean fromInitStatus = (!isFromDB && configPara.getOperationKey().equals("save")) ||
                    configPara.getOperationKey().equals("unaudit");
            if (fromInitStatus) {
                fromHoldLockBill.setFromHoldLockEntityName("fa_noentityname");
                fromHoldLockBill.setFromHoldLockDataId(0L);
            }

            // toBizStatus not init use operation judge
            boolean toInitStatus = (isFromDB && configPara.getOperationKey().equals("save"))
                    || configPara.getOperationKey().equals("audit") || configPara.getOperationKey().equals("delete");
            if (toInitStatus) {
                toHoldLockBill.setHoldLockEntityName("fa_noentityname");
                toHoldLockBill.setHoldLockDataId(0L);
                toHoldLockBill.setHoldLockDataNum(" ");
            }
        }

        // Lock types are compared by enum name.
        if (lockType.name().equals(PcLockType.P.name())) {
            PcParentLock lock = PcLockUtils.createParentLock(
                    configPara.getLockedEntityCode(),
                    configPara.getUsePurpose(),
                    configPara.getStatusCode(),
                    lockedBaseDataSet,
                    fromHoldLockBill,
                    toHoldLockBill,
                    isUpdateBaseData, false);
            lock.lock();
        } else {
            throw new KDBizException(ResManager.loadKDString("暂未实现子锁在父类调用", "AbPcLockServiceUtils_1", "fi-fa-business", new Object[0]));
        }
    }
}
