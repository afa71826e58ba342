/*
 * Runs a fixed-asset operation while holding child locks on asset books, so that conflicting
 * functions on the same books stay apart. Each of the three entry points works the same way. It
 * groups the incoming bills by org (or by org plus depreciation use in the book-level variant),
 * loads the asset books for those orgs, and takes one lock per book inside its own new
 * transaction. It then runs the operation group by group and, in a finally block, releases the
 * collected locks in another new transaction. Two variants hand the work to a caller-supplied
 * IFaOpHandler; the Cmd variant builds one command per bill and accepts only audit, sign and
 * unaudit.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.operate.FaOpCmdFactory;
import kd.fi.fa.business.operate.IFaOpCmd;
import kd.fi.fa.business.operate.IFaOpHandler;
import kd.fi.fa.business.pclock.inter.PcChildLock;
import kd.fi.fa.common.util.ThrowableHelper;

/**
 * 函数互斥二期，针对原函数互斥的重载
 */
public final class FunctionMutexHelperV2Utils {

    /**
     * Only used to record failures while releasing locks, which are logged instead of thrown.
     */
    private static final Log logger = LogFactory.getLog(FunctionMutexHelperV2Utils.class);

    /**
     * 按账簿级进行加锁的函数互斥
     */
    public static void doFaOpWithWithBookPcChildLock(String operationKey,
                                                     String entityName,
                                                     DynamicObject[] dataEntities,
                                                     Map<String, Object> otherParams,
                                                     IFaOpHandler handler) {

        // 按单据所属组织和折旧用途分组，并记录组织id
        Set<Long> orgIdSet = new HashSet<>(16);
        // Groups are keyed by org id and depreciation-use id joined with an underscore, so org 100
        // with use 7 gives "100_7"; each key later gets exactly one book lock and one handler
        // call.
        Map<String, List<DynamicObject>> orgDepreUseId2ListMap = new HashMap<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            String key = dataEntity.getString("org.id") + "_" + dataEntity.getString("depreuse.id");
            List<DynamicObject> orgDepreUseId2List = orgDepreUseId2ListMap.get(key);
            if (orgDepreUseId2List == null) {
                // Sized for the worst case where every bill falls into this one group.
                orgDepreUseId2List = new ArrayList<>(dataEntities.length);
                orgDepreUseId2ListMap.put(key, orgDepreUseId2List);
            }
            orgDepreUseId2List.add(dataEntity);
            // Distinct org ids feed the single book query below, so books are fetched once for all
            // groups.
            orgIdSet.add(dataEntity.getLong("org.id"));
        }

        // 按所属组织加载账簿
        QFilter qorg = new QFilter("org", "in", orgIdSet);
        // Only the values of the cached map are used; its keys play no part in the matching.
        Map<Object, DynamicObject> assetBooksMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook",
                "id,masterid,number,org,depreuse", qorg.toArray());
        DynamicObject[] assetbooks = assetBooksMap.values().toArray(new DynamicObject[0]);
        Map<String, DynamicObject> orgDepreUseId2BookMap = new HashMap<>(16);
        for (DynamicObject assetbook : assetbooks) {
            // Built with the same key format as the bill groups so the lookup below lines up; if
            // two books share org and use, the one iterated last wins.
            String key = assetbook.getString("org.id") + "_" + assetbook.getString("depreuse.id");
            orgDepreUseId2BookMap.put(key, assetbook);
        }

        // Filled as locks are taken; the finally block below releases exactly the locks held in
        // this list.
        List<PcChildLock> pcChildLockList = new ArrayList<>(16);
        // Lock acquisition gets its own new transaction and commits before the operation starts,
        // independent of any transaction the caller has open.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                for (Map.Entry<String, List<DynamicObject>> entry : orgDepreUseId2ListMap.entrySet()) {
                    DynamicObject assetbook = orgDepreUseId2BookMap.get(entry.getKey());
                    // A group with no matching book aborts the whole call before any operation
                    // runs, and the lock transaction is rolled back.
                    if (assetbook == null) {
                        throw new KDBizException(ResManager.loadKDString("当前组织不存在资产账簿",
                                "FunctionMutexHelperV2Utils_1", "fi-fa-business", new Object[0]));
                    }
                    PcChildLock pcChildLock = FunctionMutexHelper.childLockWithBookV2(assetbook, entityName, entry.getValue(), false);
                    pcChildLockList.add(pcChildLock);
                }
                // Commit happens only after every group has been locked.
                txHandle.commit();
            } catch (Throwable error) {
                // The transaction is marked for rollback, and the original error is rethrown
                // unchanged.
                txHandle.markRollback();
                throw error;
            }
        }

        try {
            for (Map.Entry<String, List<DynamicObject>> entry : orgDepreUseId2ListMap.entrySet()) {
                // Every group holds at least one bill, so a one-slot array is either filled as is
                // or replaced by a correctly sized one.
                handler.doFaOp(operationKey, entityName, entry.getValue().toArray(new DynamicObject[1]), otherParams);
            }
        } catch (Exception error) {
            // Rethrown as is; the finally block still releases the locks.
            throw error;
        } finally {
            // Unlocking uses yet another new transaction, so it runs whether the operation
            // succeeded or threw.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    for (PcChildLock pcChildLock : pcChildLockList) {
                        pcChildLock.unlock();
                    }
                    txHandle.commit();
                } catch (Throwable error) {
                    txHandle.markRollback();
                    // Only logged, so an unlock failure never replaces the operation's own result
                    // or exception.
                    logger.error("finally unlock", ThrowableHelper.toString(error));
                }
            }
        }

    }

    /**
     * 按组织级进行加锁的函数互斥
     */
    public static void doFaOpWithWithOrgPcChildLock(String operationKey,
                                                    String entityName,
                                                    DynamicObject[] dataEntities,
                                                    Map<String, Object> otherParams,
                                                    IFaOpHandler handler) {

        // 按单据所属组织分组，并记录组织id
        Set<Long> orgIdSet = new HashSet<>(16);
        // Unlike the book-level variant, bills are grouped by org alone, so one group can span
        // several depreciation uses.
        Map<String, List<DynamicObject>> orgId2ListMap = new HashMap<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            String key = dataEntity.getString("org.id");
            List<DynamicObject> orgId2List = orgId2ListMap.get(key);
            if (orgId2List == null) {
                orgId2List = new ArrayList<>(dataEntities.length);
                orgId2ListMap.put(key, orgId2List);
            }
            orgId2List.add(dataEntity);
            orgIdSet.add(dataEntity.getLong("org.id"));
        }

        QFilter qorg = new QFilter("org", "in", orgIdSet);
        DynamicObject[] assetbooks = BusinessDataServiceHelper.load("fa_assetbook",
                "id,masterid,number,org,depreuse", qorg.toArray());
        // Each org maps to all of its books, across every depreciation use.
        Map<String, List<DynamicObject>> orgId2BookMap = new HashMap<>(16);
        for (DynamicObject assetbook : assetbooks) {
            String key = assetbook.getString("org.id");
            List<DynamicObject> orgId2List = orgId2BookMap.get(key);
            if (orgId2List == null) {
                orgId2List = new ArrayList<>(assetbooks.length);
                orgId2BookMap.put(key, orgId2List);
            }

            orgId2List.add(assetbook);
        }

        List<PcChildLock> pcChildLockList = new ArrayList<>(16);
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                for (Map.Entry<String, List<DynamicObject>> entry : orgId2ListMap.entrySet()) {
                    List<DynamicObject> assetbookList = orgId2BookMap.get(entry.getKey());
                    if (assetbookList == null) {
                        throw new KDBizException(ResManager.loadKDString("当前组织不存在资产账簿",
                                "FunctionMutexHelperV2Utils_1", "fi-fa-business", new Object[0]));
                    }
                    // Every book of the org is locked against that org's full bill list; an org
                    // with two books yields two locks.
                    for (DynamicObject assetbook : assetbookList) {
                        PcChildLock pcChildLock = FunctionMutexHelper.childLockWithBookV2(assetbook, entityName, entry.getValue(), false);
                        pcChildLockList.add(pcChildLock);
                    }
                }
                txHandle.commit();
            } catch (Throwable error) {
                txHandle.markRollback();
                throw error;
            }
        }

        try {
            for (Map.Entry<String, List<DynamicObject>> entry : orgId2ListMap.entrySet()) {
                // The handler is called once per org group, with that org's bills only.
                handler.doFaOp(operationKey, entityName, entry.getValue().toArray(new DynamicObject[1]), otherParams);
            }
        } catch (Exception error) {
            throw error;
        } finally {
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    for (PcChildLock pcChildLock : pcChildLockList) {
                        pcChildLock.unlock();
                    }
                    txHandle.commit();
                } catch (Throwable error) {
                    txHandle.markRollback();
                    logger.error("finally unlock", ThrowableHelper.toString(error));
                }
            }
        }
    }

    /**
     * 针对以组织为级别加锁，处理函数互斥逻辑是通过Cmd
     *
     * @param operationKey      操作标识
     * @param entityName        单据实体标识
     * @param dataEntities      单据
     * @param otherParams       其他参数
     * @param entityName4getCmd 获取Cmd所用的实体标识，为空时使用entityName
     */
    public static void doFaOpWithWithOrgPcChildLock4Cmd(String operationKey,
                                                        String entityName,
                                                        DynamicObject[] dataEntities,
                                                        Map<String, Object> otherParams, String entityName4getCmd) {

        // 按单据所属组织分组，并记录组织id
        Set<Long> orgIdSet = new HashSet<>(16);
        // Same org-only grouping as the handler-based org variant.
        Map<String, List<DynamicObject>> orgId2ListMap = new HashMap<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            String key = dataEntity.getString("org.id");
            List<DynamicObject> orgId2List = orgId2ListMap.get(key);
            if (orgId2List == null) {
                orgId2List = new ArrayList<>(dataEntities.length);
                orgId2ListMap.put(key, orgId2List);
            }
            orgId2List.add(dataEntity);
            orgIdSet.add(dataEntity.getLong("org.id"));
        }

        QFilter qorg = new QFilter("org", "in", orgIdSet);
        DynamicObject[] assetbooks = BusinessDataServiceHelper.load("fa_assetbook",
                "id,masterid,number,org,depreuse", qorg.toArray());
        // Collects every book per org so that each one is locked below.
        Map<String, List<DynamicObject>> orgId2BookMap = new HashMap<>(16);
        for (DynamicObject assetbook : assetbooks) {
            String key = assetbook.getString("org.id");
            List<DynamicObject> orgId2List = orgId2BookMap.get(key);
            if (orgId2List == null) {
                orgId2List = new ArrayList<>(assetbooks.length);
                orgId2BookMap.put(key, orgId2List);
            }

            orgId2List.add(assetbook);
        }

        List<PcChildLock> pcChildLockList = new ArrayList<>(16);
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                for (Map.Entry<String, List<DynamicObject>> entry : orgId2ListMap.entrySet()) {
                    List<DynamicObject> assetbookList = orgId2BookMap.get(entry.getKey());
                    if (assetbookList == null) {
                        throw new KDBizException(ResManager.loadKDString("当前组织不存在资产账簿",
                                "FunctionMutexHelperV2Utils_1", "fi-fa-business", new Object[0]));
                    }
                    for (DynamicObject assetbook : assetbookList) {
                        PcChildLock pcChildLock = FunctionMutexHelper.childLockWithBookV2(assetbook, entityName, entry.getValue(), false);
                        pcChildLockList.add(pcChildLock);
                    }
                }
                txHandle.commit();
            } catch (Throwable error) {
                txHandle.markRollback();
                throw error;
            }
        }

        try {
            for (Map.Entry<String, List<DynamicObject>> entry : orgId2ListMap.entrySet()) {

                for (DynamicObject dataEntity : entry.getValue()) {
                    // A command is built per bill from its primary key, so bills are processed one
                    // at a time rather than as a group.
                    IFaOpCmd cmd = null;
                    // A null or empty command entity name falls back to the bill's own entity
                    // name.
                    if (entityName4getCmd == null || entityName4getCmd.length() == 0 ) {
                        cmd = FaOpCmdFactory.getInstance(entityName, dataEntity.getPkValue());
                    } else {
                        cmd = FaOpCmdFactory.getInstance(entityName4getCmd, dataEntity.getPkValue());
                    }

                    // Audit and sign both run the audit path.
                    if (operationKey.equals("audit") || operationKey.equals("sign")) {
                        cmd.doAudit();
                    } else if (operationKey.equals("unaudit")) {
                        cmd.doUnaudit();
                    } else {
                        // An unrecognised key is only detected here, after the locks are taken;
                        // the finally block still releases them.
                        throw new KDBizException(String.format(ResManager.loadKDString("程序异常，无法识别的操作符",
                                "FunctionMutexHelperV2Utils_0", "fi-fa-business",
                                new Object[0])));
                    }
                }
            }
        } catch (Exception error) {
            throw error;
        } finally {
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    for (PcChildLock pcChildLock : pcChildLockList) {
                        pcChildLock.unlock();
                    }
                    txHandle.commit();
                } catch (Throwable error) {
                    txHandle.markRollback();
                    logger.error("finally unlock", ThrowableHelper.toString(error));
                }
            }
        }
    }
}
