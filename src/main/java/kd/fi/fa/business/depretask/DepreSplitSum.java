/*
 * Re-runs depreciation split tasks for an org and depreciation use, for one or more periods and
 * optionally only for a set of real-asset master ids. Public entry points load the asset book from
 * cache, and the repair ones first refuse when vouchers exist. They then run a fresh
 * DepreSplitTask inside FunctionMutexHelper.lockWithBook under the "fa_depresplitsetup" name; the
 * unlocked path and the change-bill path skip the lock. deduct and deductForFinCard group cards by
 * org and depreciation use, then re-split every period from a start period onward in DELEINCOUCHER
 * mode.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.SplitMode;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.common.util.Fa;

public class DepreSplitSum {

    protected  static DBRoute FA_DBROUTE = new DBRoute("fa");
    protected  static final BigDecimal HUNDRED = new BigDecimal(100);
    protected  static final String SYSISUSERDEPRESUM = "isuse_depredetail";
    private static final Log logger = LogFactory.getLog(DepreSplitSum.class);

    /**
     * 恢复当前期间到参数配置中的起始期间，在此期间内调用拆分任务 <br>
     * realcardIds为null时全量更新，不为空时局部更新
     *
     * @param genDepreSum 更新后是否重新生成汇总明细
     * @param realCardIds 受影响的实物资产
     */
    private void updateDepreSplit4SetUp(Long orgId, Long depreuseId, Long beginPeriodId, Long endPeriodId, boolean genDepreSum, Set<Long> realCardIds,
                                        boolean needLock, SplitMode splitMode) {

        // Builds period bounds. When endPeriodId is null or not positive, no upper-bound filter is
        // built.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter depreuseFilter = new QFilter("depreuse", "=", depreuseId);
        QFilter begeinPeriodFilter = new QFilter("period", ">=", beginPeriodId);
        QFilter endPeriodFilter = null;
        if (endPeriodId != null && endPeriodId > 0L) {
            endPeriodFilter = new QFilter("period", "<=", endPeriodId);
        }

        // Collects the distinct periods that already have fa_depre_sum rows; repeated rows for a
        // period collapse to one entry. Because this is a HashSet, the loop below does not follow
        // the "period desc" query order.
        Set<Long> periodSet = new HashSet<>(5);
        DataSet ds = QueryServiceHelper
                .queryDataSet("depre_setup_resplit", "fa_depre_sum", "period,createtime",
                        new QFilter[]{orgFilter, depreuseFilter, begeinPeriodFilter, endPeriodFilter}, "period desc");

        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet closing = ds) {
            Row row = null;
            while (ds.hasNext()) {
                row = ds.next();
                periodSet.add(row.getLong("period"));
            }
        }

        // Each period is split separately. The locked path reloads the asset book and takes the
        // book lock once per period.
        for (Long periodId : periodSet) {
            if (needLock) {
                updateDepreSplit(orgId, depreuseId, periodId, genDepreSum, realCardIds, splitMode);
                continue;
            }
            updateDepreSplitnoLock(orgId, depreuseId, periodId, genDepreSum, realCardIds, splitMode);
        }

    }

    /**
     * Public form always locks and uses DETAILADDREVERSE.
     */
    public void updateDepreSplit4SetUp(Long orgId, Long depreuseId, Long beginPeriodId, Long endPeriodId, boolean genDepreSum, Set<Long> realCardIds) {
        updateDepreSplit4SetUp(orgId, depreuseId, beginPeriodId, endPeriodId, genDepreSum, realCardIds, true, SplitMode.DETAILADDREVERSE);
    }

    /**
     * 拆分任务 realcardIds为null时全量更新，不为空时局部更新
     *
     * @param genDepreSum 更新后是否重新生成汇总明细
     * @param realCardIds 受影响的实物资产
     */
    public void updateDepreSplit(Long orgId, Long depreuseId, Long curperiodId, boolean genDepreSum, Set<Long> realCardIds, SplitMode splitMode) {
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfDepreuse = new QFilter("depreuse", "=", depreuseId);
        // The book is looked up only by org and depreciation use and is what the lock is taken on.
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache(
                "fa_assetbook",
                "id,curperiod.id,basecurrency",
                new QFilter[]{qfOrg, qfDepreuse});

        FunctionMutexHelper
                .lockWithBook("fa_depresplitsetup", assetBook, () -> innerExcuteDepreSplit(orgId,
                        depreuseId, curperiodId, genDepreSum, realCardIds, splitMode));
    }

    private void updateDepreSplitnoLock(Long orgId, Long depreuseId, Long curperiodId, boolean genDepreSum, Set<Long> realCardIds, SplitMode splitMode) {
        innerExcuteDepreSplit(orgId, depreuseId, curperiodId, genDepreSum, realCardIds, splitMode);
    }

    /**
     * Change bills run without the book lock and pass a null period to the task, always
     * regenerating the summary.
     */
    public void updateDepreSplit4ChangeBill(Long orgId, Long depreuseId, Set<Long> realCardIds) {
        innerExcuteDepreSplit(orgId, depreuseId, null, true, realCardIds, SplitMode.DETAILADDREVERSE);
    }

    /**
     * 修复当期的分配目录、补全全量折旧明细数据
     */
    public void repairDepreSplit(Long orgId, Long depreuseId, Long curperiodId) {

        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfDepreuse = new QFilter("depreuse", "=", depreuseId);
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache(
                "fa_assetbook",
                "id,curperiod.id,basecurrency",
                new QFilter[]{qfOrg, qfDepreuse});
        // The voucher check uses the book's current period with true, covering the current period
        // as well as later ones. The repair itself runs for the curperiodId argument.
        Long periodId = (Long) assetBook.get("curperiod.id");
        //拦截需要校验当期
        if (FaDepreUtil.hasVoucher(orgId, depreuseId, periodId, true)) {
            throw new KDBizException(ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "DepreSplitSum_0", "fi-fa-business"));
        }

        FunctionMutexHelper
                .lockWithBook("fa_depresplitsetup", assetBook, () -> innerRepairDepreSplit(orgId,
                        depreuseId, curperiodId));
    }

    public void repairDepreSplit4Multi(Long orgId, Long depreuseId, Long curperiodId) {

        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfDepreuse = new QFilter("depreuse", "=", depreuseId);
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache(
                "fa_assetbook",
                "id,curperiod.id,basecurrency",
                new QFilter[]{qfOrg, qfDepreuse});
        // false limits the voucher check to periods after the book's current period.
        Long periodId = (Long) assetBook.get("curperiod.id");
        //拦截只校验后续期间
        if (FaDepreUtil.hasVoucher(orgId, depreuseId, periodId, false)) {
            throw new KDBizException(ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "DepreSplitSum_1", "fi-fa-business"));
        }

        FunctionMutexHelper
                .lockWithBook("fa_depresplitsetup", assetBook, () -> {
                    // Same task settings as innerRepairDepreSplit, but the multi-period repair
                    // entry is used.
                    DepreSplitTask task = new DepreSplitTask(orgId, depreuseId,
                            curperiodId, true, false, SplitMode.DETAILADDREVERSE);
                    task.setBeginDate(new Date());
                    task.executeRepair4Muti();
                });
    }

    private void innerRepairDepreSplit(Long orgId, Long depreuseId, Long curperiodId) {
        DepreSplitTask task = new DepreSplitTask(orgId, depreuseId, curperiodId, true, false, SplitMode.DETAILADDREVERSE);
        task.setBeginDate(new Date());
        task.execute4Repair();
    }

    /**
     * Shared by the locked and unlocked paths: builds a task with the given mode, stamps its start
     * time, runs it for realCardIds and then closes it.
     */
    private void innerExcuteDepreSplit(Long orgId, Long depreuseId, Long curperiodId, boolean genDepreSum, Set<Long> realCardIds, SplitMode splitMode) {
        DepreSplitTask task = new DepreSplitTask(orgId, depreuseId, curperiodId, genDepreSum, false, splitMode);
        task.setBeginDate(new Date());
        task.execute(realCardIds);
        task.close();
    }

    /**
     * 撤回期间的卡片需要清理后续期间折旧汇总的数据
     *
     * @param finCards         撤回的卡片
     * @param includeCurPeriod 是否包含当期
     * @param needLock         是否加锁
     */
    public void deduct(DynamicObject[] finCards, boolean includeCurPeriod, boolean needLock) {

        // Groups master ids by an "org-depreuse" key such as "100-200". The key is split on "-"
        // later, which works because both parts are numeric ids.
        Map<String, Set<Long>> dataMap = new HashMap<>(finCards.length);
        for (DynamicObject fincard : finCards) {
            String key = Fa.join("-", fincard.getString("org.id"), fincard.getString("depreuse.id"));
            Set<Long> cardIds = dataMap.get(key);
            if (cardIds == null) {
                cardIds = new HashSet<>(finCards.length);
                dataMap.put(key, cardIds);
            }
            cardIds.add(fincard.getLong("realcardmasterid"));
        }

        Map<String, Long[]> nextPeriodMap = new HashMap<>(dataMap.size());
        for (String asset : dataMap.keySet()) {

            String[] assets = asset.split("-");
            // Looks up the following periods once per group with the argument 1. Index 0 is used
            // when the current period is included, and index 1 otherwise.
            Long[] periodIds = FaBizUtils.getNextPeriodByDepre(Long.parseLong(assets[0]), Long.parseLong(assets[1]), 1);
            nextPeriodMap.put(asset, periodIds);
        }

        for (Map.Entry<String, Set<Long>> entry : dataMap.entrySet()) {
            String[] key = entry.getKey().split("-");

            Long[] periodIds = nextPeriodMap.get(Fa.join("-", key[0], key[1]));
            Long nextPeriod = includeCurPeriod ? periodIds[0] : periodIds[1];
            // A zero period id means there is no period to start from, so that group is skipped.
            if (nextPeriod == 0L) {
                continue;
            }
            // No end period, so re-splitting covers every summarised period from nextPeriod on.
            // The summary is regenerated in DELEINCOUCHER mode.
            updateDepreSplit4SetUp(Long.valueOf(key[0]), Long.valueOf(key[1]), nextPeriod, null, true, entry.getValue(), needLock, SplitMode.DELEINCOUCHER);
        }
    }

    public void deductForFinCard(DynamicObject[] finCards, boolean needLock) {
        Map<String, Set<Long>> dataMap = new HashMap<>(16);

        for (DynamicObject finCard : finCards) {
            // Start period is the card's own period, falling back to the book's start period when
            // the card has none (id 0).
            long beginPeriodId = finCard.getLong(Fa.id("period"));
            if (beginPeriodId == 0L) {
                DynamicObject assetBook = finCard.getDynamicObject("assetbook");
                beginPeriodId = assetBook.getLong(Fa.id("startperiod"));
            }
            long orgId = finCard.getLong(Fa.id("org"));
            long depreUseId = finCard.getLong(Fa.id("depreuse"));

            // Key also carries the start period, e.g. "100-200-300", so cards of one book with
            // different start periods are re-split separately.
            String key = orgId + "-" + depreUseId + "-" + beginPeriodId;
            Set<Long> cardIds = dataMap.computeIfAbsent(key, k -> new HashSet<>(finCards.length));
            long masterId = finCard.getLong(Fa.dot("realcard", "masterid"));
            cardIds.add(masterId);
        }

        for (Map.Entry<String, Set<Long>> entry : dataMap.entrySet()) {
            String[] key = entry.getKey().split("-");
            long orgId = Long.parseLong(key[0]);
            long depreUseId = Long.parseLong(key[1]);
            long beginPeriodId = Long.parseLong(key[2]);
            // Each group is re-split from its own start period with no upper bound, in
            // DELEINCOUCHER mode.
            updateDepreSplit4SetUp(Long.valueOf(orgId), Long.valueOf(depreUseId), Long.valueOf(beginPeriodId), null, true,
                    entry.getValue(), needLock, SplitMode.DELEINCOUCHER);
        }
    }
}
