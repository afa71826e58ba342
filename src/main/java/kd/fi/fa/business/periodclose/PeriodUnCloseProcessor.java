/*
 * Rolls a fixed-asset book's current period back by one period. The constructor runs init, which
 * loads the book, refuses a book still on its start period and resolves the target period. process
 * then writes that period as the book's current period and resets the period-close sub-status to
 * INIT, both inside one transaction. Both steps use the same bookId, and process relies on
 * prevPeriodId having been set by init during construction.
 */
package kd.fi.fa.business.periodclose;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.constants.PCSubStatusEnum;
import kd.fi.fa.business.dao.IFaAssetBookDao;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.utils.FaBizUtils;

public class PeriodUnCloseProcessor {
    // 资产账簿ID
    protected Object bookId = null;

    // 当前期间ID
    protected Object currentPeriodId;

    // 待结至期间Id
    private Object prevPeriodId = null;

    /**
     * The constructor is protected, so instances come from subclasses or this package. It fails
     * with KDBizException if init rejects the book.
     */
    protected PeriodUnCloseProcessor(Long bookId) {
        this.bookId = bookId;
        this.init();
    }

    /**
     * 初始化内容
     * 1、资产账簿当前期间
     * 2、资产账簿待结期间
     */
    protected final void init() {
        // 查询资产账簿当前期间ID
        DynamicObject assetBook = FaAssetBookDaoFactory.getInstance().queryOne(this.bookId);
        // Only the period reference is read from the book row here; the next line reloads the full
        // bd_period record, whose number is used in the error message below.
        DynamicObject currentPeriod = assetBook.getDynamicObject("curperiod");
        currentPeriod = FaBaseDaoFactory.getInstance("bd_period").queryOne(currentPeriod.getPkValue());
        currentPeriodId = currentPeriod.getPkValue();
        // If the current period is still the book's start period, no close has ever moved it
        // forward, so there is nothing to roll back.
        if (currentPeriodId.equals(assetBook.get("startperiod.id"))) {
            throw new KDBizException(ResManager.loadKDString("资产账簿从未结过账，不允许反结账。", "PeriodUnCloseProcessor_0", "fi-fa-business",
                    new Object[0]));
        }

        // 查询当前期间的前一期间id,即是待结期间Id
        DynamicObject prevPeriod = FaBizUtils.queryNeighborPeriod(this.currentPeriodId, 0);
        // If no neighbouring period is found, the error quotes the current period's number, for
        // example a message naming the current period's code.
        if (prevPeriod == null) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("期间“%s”的前一个期间数据不存在。", "PeriodUnCloseProcessor_1", "fi-fa-business",
                            new Object[0]), currentPeriod.get("number")));
        }
        // This id becomes the value written as the book's current period in process.
        prevPeriodId = prevPeriod.get("id");
    }

    /**
     * 期间反结
     */
    protected void process() {
        IFaAssetBookDao bookDao = FaAssetBookDaoFactory.getInstance();
        // 事务控制
        try (TXHandle txHandle = TX.required("fi-fa-periodunclose")) {
            try {
                // 期间反结
                bookDao.updateCurrentPeriod(this.bookId, this.prevPeriodId);
                // 期末状态更新为未处理
                bookDao.updatePCSubStatus(this.bookId, PCSubStatusEnum.INIT);
            } catch (Exception ex) {
                // 只要发生异常，将事务标记为回滚。
                txHandle.markRollback();
                throw ex;
            }
        }
    }
}
