/*
 * Keeps fixed-asset operations on the same asset books from running at the same time. lockWithOrg
 * takes a DLock keyed "fi/fa/<bookId>" on every book of an org and then runs the task in a
 * transaction. lockWithBook takes a pclock parent lock on one book and releases it by rebuilding
 * the same parameter as an unlock transition. The child-lock methods record which bills hold a
 * book. readLock and readlockWithOrg only test for an existing DLock and throw a business
 * exception if one is found.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.pclock.PcLockUtils;
import kd.fi.fa.business.pclock.inter.PcChildLock;
import kd.fi.fa.business.pclock.inter.PcParentLock;
import kd.fi.fa.business.pclock.po.DetailHoldLockBill;
import kd.fi.fa.business.pclock.po.HoldLockBill;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcChildLockParameter;
import kd.fi.fa.business.pclock.po.PcParentLockParameter;

public final class FunctionMutexHelper {
    /**
     * ALGO names the logger and tags the asset-book query.
     */
    private static final String ALGO = "kd.fi.fa.business.utils.FunctionMutexHelper";
    private static final Log logger = LogFactory.getLog(ALGO);

    /**
     *
     * 利用DLOCK进行多个fa财务账簿的加锁处理
     *
     * @param orgId 多个fa财务账簿使用key，财务组织
     * @param runnable 加锁内执行的代码
     */
    public static void lockWithOrg(Object orgId, Runnable runnable) {

        List<Object> assetBookPKs = FunctionMutexHelper.queryAssetBookIds(orgId);
        List<DLock> dLocks = new ArrayList<>();
        try {
            DLock dLock = null;
            // One DLock is taken per book of the org, in query order. If any tryToLock fails, the
            // KDBizException leaves the loop, and the finally block closes the locks already
            // added.
            for (Object assetBookPK : assetBookPKs) {
                String key = key(assetBookPK);
                dLock = DLock.create(key).fastMode();
                tryToLock(dLock, key);
                dLocks.add(dLock);
            }
            // 申请事务
            String key = "fi/fa/org/" + orgId;
            // The task runs in a transaction keyed "fi/fa/org/<orgId>". An exception marks the
            // transaction for rollback and is rethrown, and the locks are still released
            // afterwards.
            try (final TXHandle h = TX.required(key)) {
                try {
                    runnable.run();
                } catch (Exception e) {
                    h.markRollback();
                    throw e;
                }
            }
        } finally {
            for (DLock dLock : dLocks) {
                dLock.close();
            }
        }
    }

    public static void lockWithBook(String holdLockDataName, DynamicObject assetbook, Runnable runnable){
        lockWithBook(holdLockDataName, assetbook, true, runnable);
    }

    /**
     *
     * @param holdLockDataName 单据名称
     * @param assetbook 财务账簿
     * @param runnable 加锁内执行的代码
     */
    public static void lockWithBook(String holdLockDataName, DynamicObject assetbook,boolean releaseLockInSuccess, Runnable runnable) {
        PcParentLock pcParentLock = null;
        PcParentLockParameter parentLockParameter = new PcParentLockParameter();
        getPcParentLockParameter(parentLockParameter, holdLockDataName, assetbook);
        boolean runnableSuccess = false;
        try {
            final String key = key(assetbook.getLong("id"));
            // 申请父锁，使用离散锁pclock
            pcParentLock = PcLockUtils.createParentLock(parentLockParameter);
            pcParentLock.init(parentLockParameter);
            pcParentLock.lock();


            // 申请事务
            try (final TXHandle h = TX.required(key)) {
                try {
                    runnable.run();
                    runnableSuccess = true;
                } catch (Exception e) {
                    runnableSuccess = false;
                    h.markRollback();
                    throw e;
                }
            }
        } finally {
            try {
                // The lock is released after a failure, and after a success unless the caller
                // asked to keep it.
                boolean toRealseLock = true;
                if(!releaseLockInSuccess && runnableSuccess){
                    toRealseLock = false;
                }
                if (pcParentLock != null && toRealseLock) {
                    // getPcParentUnLockParameter rewrites the lock parameter in place: the bill
                    // that held the lock becomes the "from" side. A fresh parent lock built from
                    // it performs the unlock.
                    PcParentLockParameter parentunLockParameter = getPcParentUnLockParameter(parentLockParameter);
                    PcParentLock pcParentUnLock = PcLockUtils.createParentLock(parentunLockParameter);
                    pcParentUnLock.unlock();
                }
            }catch (Exception e){
                logger.error("FunctionMutexHelper.lockWithBook.unlock", e);
            }
        }
    }

    /**
     * 释放父锁
     *
     * @param holdLockDataName 单据名称
     * @param assetbook 财务账簿
     */
    public static void releaseLockWithBook(String holdLockDataName, DynamicObject assetbook){
        // The parameter is rebuilt exactly as lockWithBook builds it. The unlock then starts from
        // the same holding bill that the lock recorded.
        PcParentLockParameter parentLockParameter = new PcParentLockParameter();
        getPcParentLockParameter(parentLockParameter, holdLockDataName, assetbook);
        PcParentLockParameter parentunLockParameter = getPcParentUnLockParameter(parentLockParameter);
        PcParentLock pcParentUnLock = PcLockUtils.createParentLock(parentunLockParameter);
        pcParentUnLock.unlock();
    }

    /**
     * 申请子锁
     *
     * @param assetbook 财务账簿
     * @param holdLockbillName 待加锁对象名字
     * @param holdLockData 加锁数据
     */
    public static PcChildLock childLockWithBook(DynamicObject assetbook, String holdLockbillName, DynamicObject holdLockData){

        // The child lock is taken immediately with requiresNew set to true. The caller owns the
        // returned lock.
        PcChildLockParameter pcChildLockParameter = getPcChildLockParameter(assetbook, holdLockbillName, holdLockData);

        PcChildLock pcChildLock = PcLockUtils.createChildLock(pcChildLockParameter);
        pcChildLock.lock();
        return pcChildLock;
    }

    /**
     * Like childLockWithBook, but one child lock covers a whole list of bills, and the caller
     * chooses requiresNew.
     */
    public static PcChildLock childLockWithBookV2(DynamicObject assetbook, String holdLockbillName, List<DynamicObject> holdLockDataList, Boolean isRequiresNew){
        PcChildLockParameter pcChildLockParameter = getPcChildLockParameterV2(assetbook, holdLockbillName,
            holdLockDataList, isRequiresNew);

        PcChildLock pcChildLock = PcLockUtils.createChildLock(pcChildLockParameter);
        pcChildLock.lock();
        return pcChildLock;
    }

    /**
     * Every asset book of the org gets its own child lock for the same bill. An org with no books
     * yields an empty list.
     */
    public static List<PcChildLock> childLockWithOrg(Object orgId, String holdLockbillName, DynamicObject holdLockData){
        QFilter qorg = new QFilter("org","=",orgId);
        DynamicObject[] assetbooks = BusinessDataServiceHelper.load("fa_assetbook",
            "id,masterid,number", qorg.toArray());
        List<PcChildLock> childLockParameterLockList = new ArrayList<>(assetbooks.length);
        for (DynamicObject assetbook:assetbooks){
            PcChildLock pcChildLock = childLockWithBook(assetbook,holdLockbillName,holdLockData);
            childLockParameterLockList.add(pcChildLock);
        }
        return childLockParameterLockList;
    }

    /**
     * 检查分布式锁是否存在
     *
     * @param bookId
     *            fa_assetbook_id
     */
    public static void readLock(Object bookId) {
        // This only tests for lock info under the book key; it never acquires anything. For
        // example, book 1001 is checked under "fi/fa/1001".
        DLockInfo lockInfo = DLock.getLockInfo(FunctionMutexHelper.key(bookId));
        if (null != lockInfo) {
            logger.info("被锁住的fa分布式锁key: " + FunctionMutexHelper.key(bookId));
            throw new KDBizException(
                    ResManager.loadKDString("当前正在初始化、计提折旧、月结或者反月结，请稍后再执行此操作。",
                            "FunctionMutexHelper_0", "fi-fa-business", new Object[0]));
        }
    }

    /**
     * 检查分布式锁是否存在
     * 
     * @param orgId
     *            财务组织Id
     */
    public static void readlockWithOrg(Object orgId) {
        List<Object> assetBookPKs = FunctionMutexHelper.queryAssetBookIds(orgId);
        // Stops at the first locked book by throwing.
        for (Object assetBookPK : assetBookPKs) {
            FunctionMutexHelper.readLock(assetBookPK);
        }
    }

    private static List<Object> queryAssetBookIds(Object assetUnitPK) {
        final String sql = "SELECT FID FROM t_fa_assetbook WHERE FORGID = ?";
        List<Object> assetBookPks = new ArrayList<>();
        // The org id is bound to the single placeholder. Each FID row adds one book id, so an org
        // without books gives an empty list.
        FaDB.queryDataSet(ds -> {
                for (Row row : ds) {
                    assetBookPks.add(row.get("FID"));
                }
        }, FunctionMutexHelper.ALGO, DBRoute.of("fa"), sql, new Object[] {assetUnitPK});
        return assetBookPks;
    }

    private static void tryToLock(DLock dLock, String key) {
        // Waits at most 1000 on the DLock before reporting the book as busy.
        boolean success = dLock.tryLock(1000);
        if (!success) {
            logger.info("被锁住的fa分布式锁key: " + key);
            throw new KDBizException(ResManager.loadKDString("当前正在初始化、计提折旧、月结或者反月结，请稍后再执行此操作。",
                    "FunctionMutexHelper_0", "fi-fa-business", new Object[0]));
        }
    }

    /**
     * lockWithOrg and readLock use this key for the DLock, and lockWithBook uses it as the
     * transaction key.
     */
    public static String key(Object assetBookPk) {
        return "fi/fa/" + assetBookPk.toString();
    }


    /**
     * Removes the DLock under the given key no matter who holds it.
     */
    public static void forceUnlock(String key) {
        DLock.forceUnlock(new String[]{key});
    }


    /**
     * Fills the caller's parameter object and returns that same instance. Each call adds another
     * locked-data entry, so it should be called once per object. The locked data is the asset
     * book, with its id doubling as its number. The "from" side is the placeholder
     * "fa_noentityname", and the "to" side is holdLockDataName with the book id.
     */
    public static PcParentLockParameter getPcParentLockParameter(PcParentLockParameter parentLockParameter, String holdLockDataName, DynamicObject assetbook) {
        parentLockParameter.setLockedEntityName("fa_assetbook");
        parentLockParameter.setUsePurpose("default");

        LockedBaseData lockedBaseData = new LockedBaseData();
        lockedBaseData.setLockedDataId(assetbook.getLong("id"));
        lockedBaseData.setLockedDataMasterId(assetbook.getLong("masterid"));
        lockedBaseData.setLockedDataNum(assetbook.getString("id"));
        String name = assetbook.getDynamicObjectType().getName();
        lockedBaseData.setLockedEntityName(name);
        parentLockParameter.getLockedData().add(lockedBaseData);

        parentLockParameter.setFromHoldLockEntityName("fa_noentityname");

        HoldLockBill toHoldLockBill = new HoldLockBill();
        toHoldLockBill.setHoldLockEntityName(holdLockDataName);
        toHoldLockBill.setHoldLockDataId(assetbook.getLong("id"));
        toHoldLockBill.setHoldLockDataNum(assetbook.getString("id"));
        parentLockParameter.setToHoldLockBill(toHoldLockBill);
        parentLockParameter.setUpdateBaseData(true);
        parentLockParameter.setRequiresNew(true);
        return parentLockParameter;
    }

    /**
     * The book's id, not its masterid, is used as the locked master id and number.
     */
    private static PcChildLockParameter getPcChildLockParameter(DynamicObject assetbook, String holdLockbillName, DynamicObject holdLockData) {
        PcChildLockParameter pcChildLockParameter = new PcChildLockParameter();
        String lockedEntityName = assetbook.getDynamicObjectType().getName();
        pcChildLockParameter.setLockedEntityName(lockedEntityName);
        pcChildLockParameter.setUsePurpose("default");

        pcChildLockParameter.setLockedDataMasterId(assetbook.getLong("id"));
        pcChildLockParameter.setLockedDataNum(assetbook.getString("id"));
        pcChildLockParameter.setInitEntityName("fa_noentityname");
        pcChildLockParameter.setRequiresNew(Boolean.TRUE);
        DetailHoldLockBill detailHoldLockBill = new DetailHoldLockBill();
        detailHoldLockBill.setHoldLockDataId(holdLockData.getLong("id"));
        String number;
        // The bill type decides which field supplies the holding number. For example,
        // "fa_card_fin" uses number, the three bill types listed use billno, and any other type
        // uses the id as a string.
        switch (holdLockbillName) {
            case "fa_card_fin":
                number = holdLockData.getString("number");
                break;
            case "fa_change_dept":
                number = holdLockData.getString("billno");
                break;
            case "fa_clearbill":
                number = holdLockData.getString("billno");
                break;
            case "fa_dispatch_in":
                number = holdLockData.getString("billno");
                break;
            default:
                number = holdLockData.getString("id");
                break;
        }
        detailHoldLockBill.setHoldLockDataNum(number);
        detailHoldLockBill.setHoldLockEntityName(holdLockbillName);
        pcChildLockParameter.getDetailHoldLockBillSet().add(detailHoldLockBill);
        return pcChildLockParameter;
    }

    private static PcChildLockParameter getPcChildLockParameterV2(DynamicObject assetbook, String holdLockbillName,
        List<DynamicObject> holdLockDataList, Boolean isRequiresNew) {
        PcChildLockParameter pcChildLockParameter = new PcChildLockParameter();
        String lockedEntityName = assetbook.getDynamicObjectType().getName();
        pcChildLockParameter.setLockedEntityName(lockedEntityName);
        pcChildLockParameter.setUsePurpose("default");

        pcChildLockParameter.setLockedDataMasterId(assetbook.getLong("id"));
        pcChildLockParameter.setLockedDataNum(assetbook.getString("id"));
        pcChildLockParameter.setInitEntityName("fa_noentityname");
        pcChildLockParameter.setRequiresNew(isRequiresNew);
        // Adds one detail entry per bill in the list, so an empty list adds none. This switch also
        // maps asset devaluation and split bills to billno and "fa_card_real" to number.
        for (DynamicObject holdLockData : holdLockDataList){
            DetailHoldLockBill detailHoldLockBill = new DetailHoldLockBill();
            detailHoldLockBill.setHoldLockDataId(holdLockData.getLong("id"));
            String number;
            switch (holdLockbillName) {
                case "fa_card_fin":
                    number = holdLockData.getString("number");
                    break;
                case "fa_change_dept":
                case "fa_clearbill":
                case "fa_dispatch_in":
                case "fa_asset_devalue":
                case "fa_assetsplitbill":
                    number = holdLockData.getString("billno");
                    break;
                case "fa_card_real":
                    number = holdLockData.getString("number");
                    break;
                default:
                    number = holdLockData.getString("id");
                    break;
            }
            detailHoldLockBill.setHoldLockDataNum(number);
            detailHoldLockBill.setHoldLockEntityName(holdLockbillName);
            pcChildLockParameter.getDetailHoldLockBillSet().add(detailHoldLockBill);
        }

        return pcChildLockParameter;
    }


    /**
     * Mutates and returns the given instance. It clears the "from" business statuses and sets the
     * "to" side to a placeholder bill with id 0 and number " ".
     */
    public static PcParentLockParameter getPcParentUnLockParameter(PcParentLockParameter pcParentLockParameter) {
        HoldLockBill preToHoldLockBill = pcParentLockParameter.getToHoldLockBill();
        pcParentLockParameter.setFromHoldLockEntityName(preToHoldLockBill.getHoldLockEntityName());
        pcParentLockParameter.setFromHoldLockDataId(preToHoldLockBill.getHoldLockDataId());
        pcParentLockParameter.getFromBizStatusList().clear();
        HoldLockBill toHoldLockBill = new HoldLockBill();
        toHoldLockBill.setHoldLockDataId(0L);
        toHoldLockBill.setHoldLockDataNum(" ");
        toHoldLockBill.setHoldLockEntityName("fa_noentityname");
        pcParentLockParameter.setToHoldLockBill(toHoldLockBill);

        return pcParentLockParameter;
    }

}
