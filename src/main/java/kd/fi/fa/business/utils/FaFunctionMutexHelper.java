/*
 * Runs a piece of work while holding an exclusive lock for one org and depreciation-use pair.
 * lockWithBook takes a distributed lock under a key built by key(), then opens a transaction,
 * touches the t_fa_transaction row for the same key and runs the work inside that transaction,
 * rolling it back if the work throws. The distributed lock is released afterwards.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/*
 * 各种功能需要加锁，防止同时操作同一账簿，导致数据写乱。
 * 获取分布式锁失败时每隔200毫秒重试，最多300次，仍失败则抛错。
 * */
public class FaFunctionMutexHelper {

    private static final String ALGO = FaFunctionMutexHelper.class.getName();
    private static final Log logger = LogFactory.getLog(ALGO);

    public static void lockWithBook(Long orgId, Long depreuseId, Runnable runnable) {

        DLock dLock = null;
        // Set only after tryToLock returns, so the finally block closes the lock only when it was
        // acquired.
        boolean success = false;
        try {
            String key = key(orgId, depreuseId);
            dLock = DLock.create(key).fastMode();

            tryToLock(dLock, key);
            success = true;

            try (TXHandle txHandle = TX.required(key)) {
                try {
                    // Writing the key's row inside the transaction ties the work to a database row
                    // for that key as well as to the distributed lock.
                    dbLock(key);
                    runnable.run();
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw e;
                }
            }
        } finally {
            if (dLock != null && success) {
                dLock.close();
            }
        }
    }

    private static void tryToLock(DLock dLock, String key) {
        boolean success = dLock.tryLock(1000);
        int index = 0;
        // At most 301 tryLock calls in total, one before the loop and one per retry; an
        // interrupted sleep still counts as an attempt.
        while (!success && index < 300) {
            logger.info("第" + index + "次获取锁失败，正在重试，被锁住的fa分布式锁key: " + key);
            try {
                Thread.sleep(200);
                index++;
            } catch (InterruptedException e) {
                logger.info("线程等待异常：" + e);
                index++;
            }
            success = dLock.tryLock(1000);
        }

        if (!success) {
            logger.info("多次尝试获取锁失败，被锁住的fa分布式锁key: " + key);
            throw new KDBizException(ResManager.loadKDString("当前正在进行分摊，请稍后再执行此操作。", "FaFunctionMutexHelper_0", "fi-fa-business", new Object[0]));
        }
    }

    private static void dbLock(String key) {
        DBRoute faRoute = DBRoute.of("fa");
        // When the update call returns false the row for this key is inserted, so the first use of
        // a key creates it.
        if (!DB.execute(faRoute, "update t_fa_transaction set fmodifytime = ? where fid= ?", new Object[]{new Date(), key})) {
            DB.execute(faRoute, "insert into t_fa_transaction(fid,fmodifytime) values(?,?)", new Object[]{key, new Date()});
        }
    }

    /**
     * Example: orgId 10 and depreuseId 20 give "fi/fa/10_20"; a null id throws
     * NullPointerException.
     */
    public static String key(Long orgId, Long depreuseId) {
        return "fi/fa/" + orgId.toString() + "_" + depreuseId.toString();
    }

    /**
     * Takes a key in the form produced by key().
     */
    public static void forceUnlock(String key) {
        DLock.forceUnlock(key);
    }
}
