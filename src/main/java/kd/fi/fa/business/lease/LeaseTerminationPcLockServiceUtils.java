/*
 * Builds a parent-lock parameter over a batch of lease contracts, takes the lock, and returns the
 * parameter so the caller can release it later. Termination and undoing termination both go
 * through tryLock and differ only in the business status recorded for the holding bill: B for
 * termination and A for undoing it. The unlock methods pass the parameter returned by a lock
 * method to FunctionMutexHelper, so a caller locks first and then hands that same parameter to the
 * matching unlock method.
 */
package kd.fi.fa.business.lease;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.pclock.PcLockUtils;
import kd.fi.fa.business.pclock.inter.PcParentLock;
import kd.fi.fa.business.pclock.po.HoldLockBill;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcParentLockParameter;
import kd.fi.fa.business.utils.FunctionMutexHelper;

/**
 * 租赁合同终止及撤销终止时对合同加总锁、解总锁的参数
 */
public class LeaseTerminationPcLockServiceUtils {

    /**
     * This entity name is used both for the locked data and for the holding bill, so the contracts
     * are locked with one of themselves recorded as the holder.
     */
    private static final String LEASE_CONTRACT = "fa_lease_contract";

    private static final String NO_ENTITY_NAME = "fa_noentityname";

    /**
     * 终止：对合同加总锁，锁被占用时抛出异常
     */
    public static PcParentLockParameter getPcLockTryLock(Collection<DynamicObject> contracts) {
        return tryLock(contracts, LeaseContractBizStatus.B.name());
    }

    /**
     * Derives the release parameter from the one returned by getPcLockTryLock; its body is the
     * same as getPcParentUnLockParameterForNoTer.
     */
    public static PcParentLockParameter getPcParentUnLockParameter(PcParentLockParameter parentLockParameter) {
        return FunctionMutexHelper.getPcParentUnLockParameter(parentLockParameter);
    }

    /**
     * 撤销终止：对合同加总锁，锁被占用时抛出异常
     */
    public static PcParentLockParameter getPcLockTryLockForNoTer(Collection<DynamicObject> contracts) {
        return tryLock(contracts, LeaseContractBizStatus.A.name());
    }

    public static PcParentLockParameter getPcParentUnLockParameterForNoTer(PcParentLockParameter parentLockParameter) {
        return FunctionMutexHelper.getPcParentUnLockParameter(parentLockParameter);
    }

    private static PcParentLockParameter tryLock(Collection<DynamicObject> contracts, String toBizStatus) {
        PcParentLockParameter parameter = new PcParentLockParameter();
        parameter.setLockedEntityName(LEASE_CONTRACT);
        parameter.setUsePurpose("default");
        DynamicObject holder = null;
        for (DynamicObject contract : contracts) {
            LockedBaseData lockedBaseData = new LockedBaseData();
            lockedBaseData.setLockedEntityName(LEASE_CONTRACT);
            lockedBaseData.setLockedDataId(contract.getLong("id"));
            lockedBaseData.setLockedDataMasterId(contract.getLong("masterid"));
            lockedBaseData.setLockedDataNum(contract.getString("number"));
            parameter.getLockedData().add(lockedBaseData);
            // The holder is the first contract in iteration order. With an empty collection no
            // locked data is added and the holder's ID and number are never set.
            if (holder == null) {
                holder = contract;
            }
        }
        // 来源为初始单据：合同未被其他单据占用
        parameter.setFromHoldLockEntityName(NO_ENTITY_NAME);
        // 持锁单据：本批第一份合同代表本次终止（撤销终止）操作
        HoldLockBill toHoldLockBill = new HoldLockBill();
        toHoldLockBill.setHoldLockEntityName(LEASE_CONTRACT);
        if (holder != null) {
            toHoldLockBill.setHoldLockDataId(holder.getLong("id"));
            toHoldLockBill.setHoldLockDataNum(holder.getString("number"));
        }
        toHoldLockBill.setLockedDataBizStatus(toBizStatus);
        parameter.setToHoldLockBill(toHoldLockBill);
        // 合同业务状态由处理类自己保存
        parameter.setUpdateBaseData(false);
        parameter.setRequiresNew(true);
        PcParentLock lock = PcLockUtils.createParentLock(parameter);
        // lock() runs before the return, so a returned parameter means the lock was acquired.
        lock.lock();
        return parameter;
    }
}
