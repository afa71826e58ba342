/*
 * Handles future-dated business changes for one asset book when moving to the next period.
 * genCurPeriodFins4futurebus loads the book, finds the next non-adjustment period of its period
 * type, and reads the change-relation rows for that org, depreciation use and period that are
 * neither generated nor deleted. Their distinct card numbers are processed in batches of at most
 * DATA_SIZE. Each batch passes the numbers to the finance card DAO's copy routine with a handler
 * that sets isneeddepre to "1", then marks the matching relation rows as generated, both inside
 * one TX.required scope.
 */
package kd.fi.fa.business.utils;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.common.util.Fa;

/**
 * 未来期间获取卡片使用
 */
public class FaFutureChgFinRelUtils {

    /**
     * Fields read from fa_future_chg_fin_rel; id and number are the ones used later.
     */
    private static String selectChgFinFields = Fa.comma("id", "org", "depreuse", "chgdateperiod", "number");
    /**
     * Upper bound on card numbers per batch.
     */
    private final static int DATA_SIZE = 999;

    /**
     * 查找下一期间所有未生成财务卡片的未来业务变动关系数据，拷贝财务卡片到下一期间
     */
    public static void genCurPeriodFins4futurebus(Long assetBookId) {
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingle(assetBookId, "fa_assetbook");
        Long orgId = assetBook.getLong("org.id");
        Long depreUseId = assetBook.getLong("depreuse.id");
        Long curPeriodId = assetBook.getLong("curperiod.id");
        Long periodtypeId = assetBook.getLong("periodtype.id");
        Long nextPeriodId = 0L;

        // 查询出下一个非调整期
        QFilter[] bdPeriodFilters = {new QFilter("periodtype", "=", periodtypeId),
                new QFilter("isadjustperiod", "=", false),
                new QFilter("id", ">", curPeriodId)};
        // Filtering on id greater than the current period, ordered by id ascending with a limit of
        // 1, picks the lowest-id non-adjustment period after the current one.
        DynamicObjectCollection nextPeriods = QueryServiceHelper.query("bd_period", "id", bdPeriodFilters, "id asc", 1);
        if (nextPeriods.size() == 1) {
            DynamicObject nextPeriod = nextPeriods.get(0);
            nextPeriodId = nextPeriod.getLong("id");
        }
        // nextPeriodId keeps its initial 0 when the query returned no row.
        if (nextPeriodId.intValue() == 0) {
            throw new KDBizException(ResManager.loadKDString("未找到当前会计期间的下一个期间数据，请先初始化会计期间数据。", "FaFutureChgFinRelUtils_0", "fi-fa-business", new Object[0]));
        }
        // 获取下一期间所有未生成财务卡片的关系数据
        QFilter[] chgFinfilters = {new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreUseId),
                new QFilter("chgdateperiod", "=", nextPeriodId),
                new QFilter("isgenfin", "=", "0"),
                new QFilter("isdeleted", "=", "0")
        };
        DynamicObjectCollection futureChgFinList = QueryServiceHelper.query("fa_future_chg_fin_rel", selectChgFinFields, chgFinfilters);

        // A load factor of 1 with the expected size avoids rehashing while the set is filled.
        // Duplicate card numbers collapse into one entry.
        Set<String> numberSet = new HashSet<String>(futureChgFinList.size(), 1);
        for (DynamicObject futureChgFin : futureChgFinList) {
            numberSet.add(futureChgFin.getString("number"));
        }
        // No pending relation rows means there is nothing to copy.
        if (numberSet.size() == 0) {
            return;
        }
        //DATA_SIZE条数据处理
        int i = 0;
        Set<String> numSetTemp = new HashSet<String>(DATA_SIZE, 1);
        Iterator<String> ite = numberSet.iterator();
        while (ite.hasNext()) {
            // The flush branch consumes no element, so the loop runs once more to add the next
            // number. Example: 2000 numbers give batches of 999 and 999 inside the loop and 2
            // after it; exactly 999 numbers are all flushed after the loop.
            if (i == DATA_SIZE) {
                handleFutureChgFin(assetBook, nextPeriodId, numSetTemp, relIdsOf(futureChgFinList, numSetTemp));
                numSetTemp = new HashSet<String>(DATA_SIZE, 1);
                i = 0;
            } else {
                String number = ite.next();
                numSetTemp.add(number);
                i++;
            }
        }
        if (!numSetTemp.isEmpty()) {
            handleFutureChgFin(assetBook, nextPeriodId, numSetTemp, relIdsOf(futureChgFinList, numSetTemp));
        }
    }

    /**
     * 获取关系数据处理数据
     */
    private static void handleFutureChgFin(DynamicObject assetBook, Long nextPeriodId, Set<String> numSet, Set<Long> chgFinRelIdSet) {
        if (numSet.size() == 0) {
            return;
        }
        Long orgId = assetBook.getLong("org.id");
        Long depreUseId = assetBook.getLong("depreuse.id");
        Long assetBookId = assetBook.getLong("id");
        IFaFinCardDao fCardDao = FaFinCardDaoFactory.getInstance();
        // updateFin4chg sets isneeddepre on each card the handler receives, and selector names
        // that same field.
        IBizSetCardDataHandler handler = (DynamicObject card) -> updateFin4chg(card);
        String[] selector = new String[]{"isneeddepre"};
        try (TXHandle txHandle = TX.required("handleFutureChgFin")) {
            try {
                fCardDao.copyFinCards(orgId, assetBookId, depreUseId, nextPeriodId, numSet, handler, selector, null);

                SqlBuilder sb = new SqlBuilder();
                // Relation rows are marked generated only after the copy call returns, in the same
                // transaction, so a failure leaves them at "0" and the query above finds them
                // again on a later run.
                sb.append("update t_fa_future_chg_fin_rel set ", new Object[0])
                        .append("fisgenfin = ?,", new Object[]{'1'}).append("fmodifytime = ?", new Object[]{new Date()})
                        .append(" where ", new Object[0]).appendIn("fid", chgFinRelIdSet.toArray());
                DB.update(FaConstants.faDBRoute, sb);
                txHandle.commit();

            } catch (Throwable f) {
                // Any Throwable, including errors, marks the transaction for rollback before it is
                // rethrown.
                txHandle.markRollback();
                throw f;
            }
        }
    }

    /**
     * Collects every relation id whose card number is in the batch, so when several relation rows
     * share one number all of them are marked with that batch.
     */
    private static Set<Long> relIdsOf(DynamicObjectCollection relList, Set<String> numSet) {
        Set<Long> ids = new HashSet<Long>();
        for (DynamicObject rel : relList) {
            if (numSet.contains(rel.getString("number"))) {
                ids.add(rel.getLong("id"));
            }
        }
        return ids;
    }

    private static void updateFin4chg(DynamicObject card) {
        card.set("isneeddepre", "1");
    }
}
