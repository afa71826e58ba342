/*
 * Caches lookups made during card import, per thread. Each method builds a key from its arguments,
 * and ThreadCache.get runs the query only when the current thread has no value for that key yet.
 * Repeated rows with the same year and period type, or the same asset book, therefore reuse the
 * first result.
 */
package kd.fi.fa.cache;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 卡片导入用的线程缓存
 */
public class FaBusinessImportCardThreadCacheUtil {

    /**
     * 获取该年度非调整期的会计期间数
     */
    public static int getYearPeriodType(int thisYear, long periodtypeId) {
        return (Integer) ThreadCache.get(FaBusinessThreadKey.getYearPeriodTypeKey(thisYear, periodtypeId), ()->{

            QFilter[] qfilters = {
                    new QFilter("periodyear", "=", thisYear),
                    new QFilter("isadjustperiod", "=", Boolean.FALSE),
                    new QFilter("periodtype", "=", periodtypeId)
            };

            DynamicObjectCollection bdPeriod = QueryServiceHelper.query("bd_period", "id", qfilters);
            // A null or empty result gives 0 instead of a count.
            if (bdPeriod != null && bdPeriod.size() >= 1) {
                return bdPeriod.size();
            }

            return 0;
        });

    }

    public static boolean getIsMainBook(long assetBookId){
        // A missing asset book is cached as not being the main book.
        return (Boolean)ThreadCache.get(FaBusinessThreadKey.getAssetBookId(assetBookId), () -> {
            DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "ismainbook", new QFilter[]{new QFilter("id", "=", assetBookId)});
            if (book != null) {
                return book.getBoolean("ismainbook");
            }
            return false;
        });
    }
}
