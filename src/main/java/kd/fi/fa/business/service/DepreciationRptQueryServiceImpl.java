/*
 * Builds a fixed-asset depreciation report from financial card rows in batches, each batch
 * covering one organization, one period and optionally one asset category. A FaRptSortQueryService
 * plans the batches and sets the detail row order. getQueryBatchBy returns that plan and
 * queryBatchData turns each plan row into a call to getQueryData. getQueryData derives opening
 * balances from closing balances and period changes. It also keeps running subtotals in a cache
 * keyed by page id, then appends organization-period, organization and grand total rows when the
 * batch flags mark the last batch of each level. processRowData adds before- and after-adjustment
 * depreciation columns taken from depreciation adjustment bills.
 */
package kd.fi.fa.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.report.SumFlagEnum;
import kd.fi.fa.business.report.FaRptSortQueryService;
import kd.fi.fa.business.service.api.DepreciationCommQueryService;
import kd.fi.fa.business.service.api.DepreciationRptQueryService;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.Fa;

/**
 * One instance carries the whole report run: the filter values are read once in the constructor
 * and every batch call reuses them, so the subtotal cache keys stay the same across batches only
 * while pageId does not change.
 */
public class DepreciationRptQueryServiceImpl implements DepreciationRptQueryService, DepreciationCommQueryService {

    private static final Log logger = LogFactory.getLog(DepreciationRptQueryServiceImpl.class);

    /**
     * Custom report parameter that must carry the page id whenever batchQuery is true; initParam
     * throws without it.
     */
    private static final String PARAM_PAGE_ID = "pageId";

    /**
     * Passed to the card query and to the Algo builders that hold cached subtotal rows.
     */
    private final String algoKey;
    private final ReportQueryParam queryParam;
    /**
     * Chooses where running subtotals live: the shared "fa" app cache when true, the instance map
     * when false.
     */
    private final boolean batchQuery;
    /**
     * Extra select expressions merged into the card query; getQueryData casts it to Set<String>,
     * so it must be such a set or null.
     */
    private final Object select;

    /**
     * Becomes part of every cache key; it keeps this default unless batchQuery supplies a page id.
     */
    private String pageId = "DEFAULT_PAGE_ID";
    private FilterInfo filterInfo;
    private List<Object> orgIds;
    /**
     * Depreciation-use id from the "depreuse" filter; it restricts both the asset book lookup and
     * the card query.
     */
    private long depreUseId;
    private long startPeriodId;
    private long endPeriodId;
    /**
     * Set in initParam when "showexcept0" is unchecked; it switches getQueryData from
     * current-period cards with non-zero depreciation to every card version valid in the period.
     */
    private boolean isShowAllCard = false;

    /**
     * Holds subtotal cache ids when batchQuery is false, so they last only as long as this
     * instance.
     */
    private final Map<String, Object> localCache = new HashMap<>(16);
    /**
     * Used instead of localCache when batchQuery is true; keys are prefixed with the page id so
     * separate report pages do not read each other's sums.
     */
    private final IAppCache appCache = AppCache.get("fa");

    /**
     * When true, getQueryData returns detail rows only, and getQueryBatchBy passes false as the
     * first argument of the batch planner.
     */
    private boolean fromQingAnaly = false;

    /**
     * Configured with the report form and the filter keys for organizations and the period range;
     * it supplies the batch plan and the detail ORDER BY string.
     */
    private FaRptSortQueryService batchAndSortService;

    /**
     * Calls initParam first, which can throw KDBizException when batchQuery is set but no page id
     * was passed.
     */
    public DepreciationRptQueryServiceImpl(String algoKey, ReportQueryParam queryParam, boolean batchQuery,
        Object select) {
        this.algoKey = algoKey;
        this.queryParam = queryParam;
        this.batchQuery = batchQuery;
        this.select = select;
        initParam();
        this.batchAndSortService =
            new FaRptSortQueryService("fa_rpt_depreciation", queryParam, "q_org", "period_start", "period_end");
    }

    /**
     * Must run before the first batch of a run, and so before any queryBatchData call, so that
     * stale totals are cleared.
     */
    @Override
    public DataSet getQueryBatchBy() {
        // The same prefix is used by getQueryData, so keys removed here match the keys written
        // there.
        String cacheKeyPrefix = getCacheKeyPrefix();
        String cacheAllOrgSumIdKey = cacheKeyPrefix + ".all.org.sum";
        // 清除所有组织合计缓存，重新统计总计行
        removeCache(cacheAllOrgSumIdKey);
        // removeCache is handed to the planner so it can clear keys under the same prefix in
        // whichever cache this instance uses.
        return batchAndSortService.queryBatchBy(!fromQingAnaly, cacheKeyPrefix, this::removeCache);
    }

    /**
     * Reads the batch row written by the planner; the depreciation use always comes from the
     * report filter, not from the batch row.
     */
    @Override
    public DataSet queryBatchData(Row row, boolean totalLastBatch) {
        long curOrgId = row.getLong(FaRptSortQueryService.BATCH_ORG);
        long curPeriodId = row.getLong(FaRptSortQueryService.BATCH_PERIOD);
        boolean orgLastBatch = row.getBoolean(FaRptSortQueryService.BATCH_ORGLAST);
        boolean periodLastBatch = row.getBoolean(FaRptSortQueryService.BATCH_PERIODLAST);
        long curAssetType = row.getLong(FaRptSortQueryService.BATCH_ASSETCAT);
        return getQueryData(queryParam, select, curOrgId, depreUseId, curPeriodId, curAssetType, orgLastBatch,
            periodLastBatch, totalLastBatch);
    }

    /**
     * Returns detail rows for one org, period and optional category, and on the last batch of a
     * level also unions that level's subtotal rows. Batches must arrive in plan order, because
     * each level's sum is built from cache entries that earlier batches of the same org or period
     * left behind.
     */
    @Override
    public DataSet getQueryData(ReportQueryParam queryParam, Object select, long curOrgId, long depreUseId,
        long curPeriodId, long curAssetType, boolean orgLastBatch, boolean periodLastBatch, boolean totalLastBatch) {
        QFilter filters;
        // Default mode keeps only card versions whose business period is the current period, whose
        // end period is later, and whose monthly depreciation is non-zero; fperiod and fcurCard
        // hold the same condition.
        if (!isShowAllCard) {
            QFilter fend = new QFilter("endperiod", ">", curPeriodId);
            QFilter fperiod = new QFilter("bizperiod", "=", curPeriodId);
            QFilter fcurCard = new QFilter("bizperiod", "=", curPeriodId);
            QFilter fmonthdepre = new QFilter("monthdepre", "!=", 0);
            filters = fend.and(fperiod).and(fcurCard).and(fmonthdepre);
        } else {
            // Show-all mode keeps every card version that starts at or before the current period
            // and ends after it, so the current period falls inside its validity range.
            QFilter fperiod = new QFilter("bizperiod", "<=", curPeriodId);
            QFilter fendPeriod = new QFilter("endperiod", ">", curPeriodId);
            filters = fperiod.and(fendPeriod);
        }
        // 固定第一列为id
        Set<String> listFields = this.getQueryFileds();
        listFields.addAll(select == null ? new HashSet<>(0) : (Set<String>)select);
        String listFieldStrs = listFields.toString();
        // The set's toString gives "[a, b]", and the brackets are cut off. For example {number,
        // org org} becomes "id,number, org org", so id is always the first column while the order
        // of the rest follows HashSet order.
        String strFields = "id," + listFieldStrs.substring(1, listFieldStrs.length() - 1);
        // 本侧其他过滤条件
        QFilter forg = new QFilter("org", "=", curOrgId);
        QFilter fdepreUse = new QFilter("depreuse", "=", depreUseId);
        // Only cards whose billstatus equals "C" are queried.
        QFilter fbillstatus = new QFilter("billstatus", "=", "C");
        // 账簿启用期间
        DynamicObject assetBook = BusinessDataServiceHelper
            .loadSingleFromCache("fa_assetbook", "startperiod", new QFilter[] {forg, fdepreUse});
        // The large default is used when no asset book exists for this org and depreciation use.
        // With it, the bookStartId test in the year_depreciation expression is false, so cards
        // with business period 0 keep their yearly depreciation.
        long bookStartId = 99999999999L;

        if (assetBook != null) {
            // 账簿启用期间
            bookStartId = assetBook.getLong("startperiod.id");
        }
        // Used only for the debug timing log below.
        long queryStartTime = System.currentTimeMillis();

        // 查询资产分组
        DataSet rootLeafCategory = getRootCategorys();

        List<QFilter> filterList = new ArrayList<>();
        filterList.add(forg);
        filterList.add(fdepreUse);
        filterList.add(fbillstatus);
        filterList.add(filters);
        // Adds the report's common filter for the card entity when the filter panel supplies one.
        if (filterInfo.getCommFilter("fa_card_fin") != null) {
            filterList.add(filterInfo.getCommFilter("fa_card_fin"));
        }
        // 增加资产类别过滤
        if (curAssetType > 0) {
            filterList.add(new QFilter("assetcat", "=", curAssetType));
        }

        String selectPeriodFields = Fa.comma("periodtype", Fa.comma("periodyear", "number"));

        QFilter[] periodFilters = {new QFilter("id", "=", curPeriodId)};

        // The current period must exist in bd_period, because the year, period type and number are
        // read from this row without a null check.
        DynamicObject curPeriodDy = QueryServiceHelper.queryOne("bd_period", selectPeriodFields, periodFilters);
        Long curPeriodYear = curPeriodDy.getLong("periodyear");
        Long curPeriodTypeId = curPeriodDy.getLong("periodtype");
        // Smallest period id in the current period's fiscal year; it bounds both the clearing
        // window below and the year_depreciation reset.
        Long minPeriodIdInyear = FaPeriodUtils.getYearMinPeriodId(curPeriodId, curPeriodTypeId, curPeriodYear);

        // 未清理、本期清理或本年内清理且有本年累计折旧的卡片
        filterList.add(new QFilter("clearperiod", "=", 0L)
            .or(new QFilter("clearperiod", "=", curPeriodId))
            .or(new QFilter("clearperiod", ">=", minPeriodIdInyear)
                .and(new QFilter("clearperiod", "<", curPeriodId))
                .and(new QFilter("addupyeardepre", "!=", 0L))));

        DataSet querySet = QueryServiceHelper.queryDataSet(this.algoKey, "fa_card_fin", strFields,
            filterList.toArray(new QFilter[0]), null);

        // category is removed and later re-selected from the join, so the column keeps its name
        // but holds the root category id; cards whose category is missing from the map get null.
        List<String> fieldsByDataSet1 = getFieldsByDataSet(querySet);
        // 卡片资产类别替换为根类别
        fieldsByDataSet1.remove("category");
        querySet = querySet.leftJoin(rootLeafCategory).on("category", "astid")
            .select(fieldsByDataSet1.toArray(new String[0]), new String[] {"rootastid category"}).finish();

        // Argument true makes the planner's order string account for batches already split by
        // asset category.
        querySet = querySet.orderBy(this.batchAndSortService.getUsedDetailBatchOrderString(curAssetType > 0));

        long queryEndTime = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug("sql query const line 144 time={}", queryEndTime - queryStartTime);
        }

        if (querySet != null) {
            List<String> fields = getFieldsByDataSet(querySet);
            // For a version whose business and accounting periods both equal the current period
            // and is not cleared there, the change becomes the full reserve, which makes
            // depre_reserves_begin = depre_reserves_end - depre_adjust = 0. Versions from earlier
            // periods contribute no change.
            fields.remove("depre_adjust");
            fields.add("case when bizperiod = " + curPeriodId
                + " and bizperiod = accountperiod and accountperiod != 0 and clearperiod = accountperiod then 0 "
                + "      when bizperiod = " + curPeriodId
                + " and bizperiod = accountperiod and accountperiod != 0 then depre_reserves_end"
                + "      when bizperiod < " + curPeriodId
                + " and bizperiod != 0 then 0"
                + "      else depre_adjust end as depre_adjust");
            // In the same not-cleared case the change becomes accumulated_depre_end_1 -
            // actual_depreciation, so accumulated_depre_begin = end - actual - (end_1 - actual) =
            // 0. A card that is cleared in that period gets -actual_depreciation instead.
            fields.remove("accumulated_depre_adjust");
            fields.add("case when bizperiod = " + curPeriodId
                + " and bizperiod = accountperiod and accountperiod != 0 and clearperiod = accountperiod then 0 - actual_depreciation"
                + "\t\t when bizperiod = " + curPeriodId
                + " and bizperiod = accountperiod and accountperiod != 0 then accumulated_depre_end_1 - actual_depreciation"
                + "      when bizperiod < " + curPeriodId
                + " and bizperiod != 0 then 0"
                + "      else accumulated_depre_adjust end as accumulated_depre_adjust");
            // Changes on versions from earlier business periods are zeroed, because they do not
            // belong to the current period.
            fields.remove("original_adjust");
            fields.add("case when bizperiod < " + curPeriodId
                + " and bizperiod != 0 then 0"
                + "      else original_adjust end as original_adjust");
            fields.remove("actual_depreciation");
            fields.add("case when bizperiod < " + curPeriodId
                + " and bizperiod != 0 then 0"
                + "      else actual_depreciation end as actual_depreciation");
            // Yearly depreciation is zeroed for versions from a previous year, and for business
            // period 0 when the asset book started before this year's first period.
            fields.remove("year_depreciation");
            fields.add("case when bizperiod != 0 and bizperiod < " + minPeriodIdInyear + " "
                + " then 0"
                + "      when bizperiod = 0 and " + bookStartId + " < " + minPeriodIdInyear + " then 0"
                + "      else year_depreciation end as year_depreciation");
            // Adds the closing original value and accumulated depreciation from the "_1" query
            // aliases; those source columns stay in the row as well, and both become 0 once the
            // card is cleared at or before the current period.
            fields.add("case when clearperiod != 0 and clearperiod <= " + curPeriodId + " then 0 else original_value_end_1 end as original_value_end");
            fields.add("case when clearperiod != 0 and clearperiod <= " + curPeriodId + " then 0 else accumulated_depre_end_1 end as accumulated_depre_end");
            // Every closing amount is zeroed for cards cleared at or before the current period, so
            // cleared assets add nothing to closing subtotals.
            fields.remove("depre_reserves_end");
            fields.add("case when clearperiod != 0 and clearperiod <= " + curPeriodId + " then 0 else depre_reserves_end end as depre_reserves_end");
            fields.remove("net_value_end");
            fields.add("case when clearperiod != 0 and clearperiod <= " + curPeriodId + " then 0 else net_value_end end as net_value_end");
            fields.remove("net_amount_end");
            fields.add("case when clearperiod != 0 and clearperiod <= " + curPeriodId + " then 0 else net_amount_end end as net_amount_end");

            // The rate is multiplied by 100, and versions from earlier periods show 0.
            fields.remove("depreciation_rate");
            fields.add("case when bizperiod < " + curPeriodId
                    + " and bizperiod != 0 then 0 else " + "depreciation_rate" + " *100 end as " + "depreciation_rate");
            // 0 marks detail rows; subtotal rows get SumFlagEnum.TOTAL's index in
            // getCurrentBatchSum.
            fields.add("0 summarytype");
            // After this select, the addField chain computes opening balances as closing minus
            // change, using the aliases defined above. For example, original_value_begin =
            // original_value_end - original_adjust, and net_amount_begin = original_value_begin -
            // accumulated_depre_begin - depre_reserves_begin. It also stamps the period id and
            // number on every row.
            querySet = querySet.select(fields.toArray(new String[0]));


            // 期初原值
            querySet = querySet.addField("original_value_end-original_adjust", "original_value_begin")
                // 期初累计折旧
                .addField("case when bizperiod = " + curPeriodId
                    + " and bizperiod = accountperiod and accountperiod != 0 and clearperiod = accountperiod then 0"
                    + "      else accumulated_depre_end - actual_depreciation - accumulated_depre_adjust end",
                    "accumulated_depre_begin")
                // 期初净值
                .addField("original_value_begin-accumulated_depre_begin", "net_value_begin")
                // 期初折旧准备
                .addField("case when bizperiod = " + curPeriodId
                    + " and bizperiod = accountperiod and accountperiod != 0 and clearperiod = accountperiod then 0"
                    + "      else depre_reserves_end - depre_adjust end",
                    "depre_reserves_begin")
                // 期初净额
                .addField("original_value_begin-accumulated_depre_begin-depre_reserves_begin",
                    "net_amount_begin")
                .addField(curPeriodId + "", "period").addField(curPeriodDy.getLong("number") + "", "period_1_number");
            // Qing analysis gets detail rows only, and no subtotal cache entry is read or written.
            if (fromQingAnaly) {
                return querySet;
            }

            // 查分组合计
            Object enableSum = queryParam.getCustomParam().get("enableSum");
            if ("false".equals(enableSum)) {
                return querySet;
            }
            // Sums this batch by org, period and base currency; only the first group row is
            // carried into the running totals.
            DataSet curSumDataSet = getCurrentBatchSum(querySet, "orgPeriod");

            Row batchSumRow = null;
            if (curSumDataSet.hasNext()) {
                batchSumRow = curSumDataSet.next();
            }
            // Three keys hold cache ids of CachedDataSets: running rows for the org, for the org
            // and period, and the org subtotals collected for the grand total.
            String cacheKeyPrefix = getCacheKeyPrefix();
            String cacheCurOrgIdKey = cacheKeyPrefix + "." + curOrgId;
            String cacheOrgDataSetId = getFromCache(cacheCurOrgIdKey, String.class);
            String cacheCurOrgPeriodKey = cacheKeyPrefix + "." + curOrgId + "." + curPeriodId;
            String cacheOrgPeriodDataSetId = getFromCache(cacheCurOrgPeriodKey, String.class);
            String cacheAllOrgSumIdKey = cacheKeyPrefix + ".all.org.sum";
            String cacheAllOrgSumDataSetId = getFromCache(cacheAllOrgSumIdKey, String.class);
            // The org-period cache keeps one row per batch: each batch puts its sum row ahead of
            // the earlier rows and caches the result again. Nothing is stored when the batch
            // returned no rows.
            if (StringUtils.isEmpty(cacheOrgPeriodDataSetId)) {
                DataSetBuilder dataSetBuilder =
                    Algo.create(this.algoKey).createDataSetBuilder(curSumDataSet.getRowMeta());
                if (Objects.nonNull(batchSumRow)) {
                    dataSetBuilder.append(batchSumRow);
                    CachedDataSet cacheDataSet = dataSetBuilder.build().cache(CacheHint.getDefault());
                    cacheOrgPeriodDataSetId = cacheDataSet.getCacheId();
                    // 存入缓存
                    putCacheData(cacheCurOrgPeriodKey, cacheDataSet.getCacheId());
                }
            } else {
                CachedDataSet lastCacheDataSet = Algo.getCacheDataSet(cacheOrgPeriodDataSetId);
                List<Row> rowList = lastCacheDataSet.getList(0, lastCacheDataSet.getRowCount());
                DataSetBuilder sumDataSetBuilder =
                    Algo.create(this.algoKey).createDataSetBuilder(lastCacheDataSet.getRowMeta());
                if (Objects.nonNull(batchSumRow)) {
                    sumDataSetBuilder.append(batchSumRow);
                    rowList.forEach(sumDataSetBuilder::append);
                    DataSet build = sumDataSetBuilder.build();
                    CachedDataSet newCacheDataSet = build.cache(CacheHint.getDefault());
                    cacheOrgPeriodDataSetId = newCacheDataSet.getCacheId();
                    // 存入缓存
                    putCacheData(cacheCurOrgPeriodKey, newCacheDataSet.getCacheId());
                }
            }

            // Unlike the org-period cache, later org batches are regrouped through mergeDataSet,
            // so this entry holds summed rows rather than one row per batch.
            if (StringUtils.isEmpty(cacheOrgDataSetId)) {
                DataSetBuilder dataSetBuilder =
                    Algo.create(this.algoKey).createDataSetBuilder(curSumDataSet.getRowMeta());
                if (Objects.nonNull(batchSumRow)) {
                    dataSetBuilder.append(batchSumRow);
                    CachedDataSet cacheDataSet = dataSetBuilder.build().cache(CacheHint.getDefault());
                    cacheOrgDataSetId = cacheDataSet.getCacheId();
                    // 存入缓存
                    putCacheData(cacheCurOrgIdKey, cacheDataSet.getCacheId());
                }
            } else {
                if (Objects.nonNull(batchSumRow)) {
                    DataSet build = this.mergeDataSet(batchSumRow, cacheOrgDataSetId, "org");
                    CachedDataSet newCacheDataSet = build.cache(CacheHint.getDefault());
                    cacheOrgDataSetId = newCacheDataSet.getCacheId();
                    // 存入缓存
                    putCacheData(cacheCurOrgIdKey, newCacheDataSet.getCacheId());
                }
            }

            // On the period's last batch the collected rows are summed into the org-period
            // subtotal and appended. The key is then removed so the same org's next period starts
            // from zero.
            if (periodLastBatch && StringUtils.isNotEmpty(cacheOrgPeriodDataSetId)) {
                DataSet build = this.mergeDataSet(null, cacheOrgPeriodDataSetId, "orgPeriod");
                querySet = querySet.union(build);
                removeCache(cacheCurOrgPeriodKey);
            }

            // On the org's last batch the org subtotal keeps only the current-period change sums;
            // opening, closing and yearly amounts are set to 0.
            if (orgLastBatch && StringUtils.isNotEmpty(cacheOrgDataSetId)) {
                DataSet sumOrgDataSet = this.mergeDataSet(null, cacheOrgDataSetId, "org");
                sumOrgDataSet = sumOrgDataSet.select(querySet.getRowMeta().getFieldNames());
                List<String> begin = this.getAmountFields("begin");
                for (String s : begin) {
                    sumOrgDataSet = sumOrgDataSet.removeFields(s).addField("0", s);
                }
                List<String> end = this.getAmountFields("end");
                for (String s : end) {
                    sumOrgDataSet = sumOrgDataSet.removeFields(s).addField("0", s);
                }
                // Removing and re-adding fields moves them to the end, so the column order is
                // restored before the union and before caching.
                sumOrgDataSet = sumOrgDataSet.select(querySet.getRowMeta().getFieldNames());
                // The org subtotal row is added to the grand-total cache. copy() is read here so
                // sumOrgDataSet itself is still unread for the union below.
                if (StringUtils.isEmpty(cacheAllOrgSumDataSetId)) {
                    DataSetBuilder dataSetBuilder =
                        Algo.create(this.algoKey).createDataSetBuilder(curSumDataSet.getRowMeta());
                    if (sumOrgDataSet.hasNext()) {
                        dataSetBuilder.append(sumOrgDataSet.copy().next());
                    }
                    CachedDataSet cacheDataSet = dataSetBuilder.build().cache(CacheHint.getDefault());
                    // 存入缓存
                    putCacheData(cacheAllOrgSumIdKey, cacheDataSet.getCacheId());
                } else {
                    CachedDataSet lastCacheDataSet = Algo.getCacheDataSet(cacheAllOrgSumDataSetId);
                    List<Row> rowList = lastCacheDataSet.getList(0, lastCacheDataSet.getRowCount());
                    DataSetBuilder sumDataSetBuilder =
                        Algo.create(this.algoKey).createDataSetBuilder(lastCacheDataSet.getRowMeta());
                    if (sumOrgDataSet.hasNext()) {
                        sumDataSetBuilder.append(sumOrgDataSet.copy().next());
                    }
                    rowList.forEach(sumDataSetBuilder::append);
                    DataSet build = sumDataSetBuilder.build();
                    CachedDataSet newCacheDataSet = build.cache(CacheHint.getDefault());
                    // 存入缓存
                    putCacheData(cacheAllOrgSumIdKey, newCacheDataSet.getCacheId());
                }
                // The id is read back so that the total check below also sees the org stored in
                // this same batch, which matters when the last org batch is also the last batch
                // overall.
                cacheAllOrgSumDataSetId = getFromCache(cacheAllOrgSumIdKey, String.class);
                querySet = querySet.union(sumOrgDataSet);
                removeCache(cacheCurOrgIdKey);
            }

            // The grand total is summed from the cached org subtotal rows by base currency.
            // Because those rows have zero opening and closing amounts, the total carries only the
            // change columns. The key is removed afterwards.
            if (totalLastBatch && StringUtils.isNotEmpty(cacheAllOrgSumDataSetId)) {
                CachedDataSet lastCacheDataSet = Algo.getCacheDataSet(cacheAllOrgSumDataSetId);
                DataSetBuilder sumDataSetBuilder =
                    Algo.create(this.algoKey).createDataSetBuilder(lastCacheDataSet.getRowMeta());
                List<Row> rowList = lastCacheDataSet.getList(0, lastCacheDataSet.getRowCount());
                rowList.forEach(sumDataSetBuilder::append);
                DataSet build = sumDataSetBuilder.build();
                // 根据所有组织合计计算总计行
                DataSet total = this.getCurrentBatchSum(build, "total");
                total = total.select(querySet.getRowMeta().getFieldNames());
                querySet = querySet.union(total);
                removeCache(cacheAllOrgSumIdKey);
            }
        }
        return querySet;
    }

    /**
     * Builds a two-column dataset (id, assetBookStartPeriodYear) with one row per map entry, in
     * the map's iteration order.
     */
    public DataSet getAssetBookId2StartPeriodYearDataSet(Map<Long, Integer> assetBookId2StartPeriodYearMap) {
        RowMeta rowMeta = new RowMeta(
            new Field[] {new Field("id", DataType.LongType), new Field("assetBookStartPeriodYear", DataType.IntegerType)});

        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        assetBookId2StartPeriodYearMap
            .forEach((assetBookId, startPeriodYear) -> dataSetBuilder.append(new Object[] {assetBookId, startPeriodYear}));
        return dataSetBuilder.build();
    }

    @Override
    public DataSet processRowData(DataSet dataSet) {
        // Adjustment bills are loaded once for the whole filter range, not once per row.
        final Map<String, Map<String, BigDecimal>> finCardIdToDepreciation =
            getDepAdjustData(queryParam);
        return dataSet.map(new MapFunction() {
            @Override
            public Object[] map(final Row row) {
                final RowMeta rowMeta = getResultRowMeta();
                final String[] fieldNames = rowMeta.getFieldNames();
                final Map<String, Object> updateFieldMap = new HashMap<>(fieldNames.length);
                // The lookup key is "periodId_realCardId", for example period 1001 and card 55
                // give "1001_55". Subtotal rows have a null realcard, so they get keys like
                // "1001_0", and an org or total row with a null period gets "0_0".
                final long periodId = (row.get("period") == null ? 0L : row.getLong("period"));
                final long realCardId = (row.get("realcard") == null ? 0L : row.getLong("realcard"));
                String key = periodId + "_" + realCardId;
                Map<String, BigDecimal> depData = finCardIdToDepreciation.get(key);
                // A row without an adjustment bill entry shows its actual depreciation as both the
                // before and the after amount.
                if (depData == null) {
                    updateFieldMap.put("bef_adjust_depreciation", row.getBigDecimal("actual_depreciation"));
                    updateFieldMap.put("aft_adjust_depreciation", row.getBigDecimal("actual_depreciation"));
                } else {
                    updateFieldMap.put("bef_adjust_depreciation", depData.get("bef_adjust_depreciation"));
                    updateFieldMap.put("aft_adjust_depreciation", depData.get("aft_adjust_depreciation"));
                }
                // Values follow the result row layout: the source columns first, then the two
                // adjustment columns taken from updateFieldMap.
                List<Object> rowData = new ArrayList<>();
                for (final String fieldName : fieldNames) {
                    if (updateFieldMap.containsKey(fieldName)) {
                        rowData.add(updateFieldMap.get(fieldName));
                    } else {
                        rowData.add(row.get(fieldName));
                    }
                }
                return rowData.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                // The result layout is the source layout with two BigDecimal columns added at the
                // end.
                final Field[] sourceFields = dataSet.getRowMeta().getFields();
                List<Field> newFields = new ArrayList<>(sourceFields.length);
                newFields.addAll(Arrays.asList(sourceFields));
                newFields.add(new Field("bef_adjust_depreciation", DataType.BigDecimalType));
                newFields.add(new Field("aft_adjust_depreciation", DataType.BigDecimalType));
                return new RowMeta(newFields.toArray(new Field[0]));
            }
        });
    }

    /*
     * 初始化参数
     */
    private void initParam() {
        // Reads the filter values used by every later batch: depreciation use, period range and
        // the selected organizations.
        filterInfo = this.queryParam.getFilter();
        depreUseId = filterInfo.getLong("depreuse");
        startPeriodId = filterInfo.getLong("period_start");
        endPeriodId = filterInfo.getLong("period_end");
        orgIds = new LinkedList<>();
        // The "q_org" collection is iterated without a null check, so the filter must contain it.
        DynamicObjectCollection orgList = filterInfo.getDynamicObjectCollection("q_org");
        for (DynamicObject org : orgList) {
            orgIds.add(org.getPkValue());
        }
        if (!filterInfo.getBoolean("showexcept0")) {
            isShowAllCard = true;
        }
        
        // In batch mode the page id becomes part of the app-cache keys, so it is required; without
        // it a KDBizException is thrown.
        if (batchQuery) {
            // 启用分批查询，需要从报表参数传入pageId,建议使用页面id
            Map<String, Object> customParam = this.queryParam.getCustomParam();
            if (!customParam.containsKey(PARAM_PAGE_ID)) {
                throw new KDBizException(
                    ResManager.loadKDString("启用分批查询，请传入pageId。", "DepreciationRptQueryServiceImpl_0", "fi-fa-business"));
            }
            pageId = (String)customParam.get(PARAM_PAGE_ID);
        }
    }

    /**
     * 查询卡片使用的类别
     */
    private List<Long> queryCardUseAssetCat(String algoKey, Object orgPk) {
        // All category ids are loaded with no filter and used to limit the SQL IN list below.
        DynamicObjectCollection assetcategorycol =
                QueryServiceHelper.query("fa_assetcategory", "id", null);

        List<Object> assetcategoryIdList = new ArrayList<>(assetcategorycol.size());
        for (DynamicObject assetcategory : assetcategorycol) {
            assetcategoryIdList.add(assetcategory.get("id"));
        }

        // Returns the distinct categories used by the org's real cards whose category is among the
        // loaded ids; the org id is passed as a bound parameter.
        SqlBuilder queryRealCardSql = new SqlBuilder();
        queryRealCardSql
                .append("select distinct fassetcatid from t_fa_card_real where forgid = ? ", orgPk)
                .appendIn("and FAssetcatid", assetcategoryIdList.toArray());
        DataSet realCardDataSet = DB.queryDataSet(algoKey, DBRoute.of("fa"), queryRealCardSql);

        List<Long> assetCatList = new ArrayList<>(10);
        for (Row row : realCardDataSet) {
            assetCatList.add(row.getLong("fassetcatid"));
        }
        return assetCatList;
    }

    /**
     * Returns "path alias" select expressions for the financial card entity. getQueryData's CASE
     * expressions and getAmountFields depend on these aliases, for example originalval as
     * original_value_end_1 and monthdepre as actual_depreciation.
     */
    public Set<String> getQueryFileds() {
        Set<String> selFields = new HashSet<>(24);
        selFields.add("assetbook");
        selFields.add("assetbook.basecurrency basecurrency");
        selFields.add(Fa.dot("period", "number"));
        selFields.add("assetcat category");
        selFields.add(Fa.dot("assetcat", "level"));
        selFields.add(Fa.dot("assetcat", "number"));
        selFields.add("org.name orgname");
        selFields.add("org org");
        selFields.add("number");
        selFields.add("realcard realcard");
        selFields.add(Fa.dot("realcard", "assetname"));
        selFields.add(Fa.dot("realcard", "assetcat"));
        selFields.add("id fid");
        selFields.add("preusingamount prepare_use_amount");
        selFields.add("depredamount depreciation_amount");
        selFields.add("depremethod depreciation_method");
        selFields.add(Fa.dot("depremethod", "name") + " " + Fa.dot("depreciation_method", "name"));
        selFields.add("monthdeprerate depreciation_rate");
        selFields.add("monthorigvalchg original_adjust");
        selFields.add("monthaccumdeprechg accumulated_depre_adjust");
        selFields.add("monthdepre actual_depreciation");
        selFields.add("addupyeardepre year_depreciation");
        selFields.add("monthdeprechg depre_adjust");
        selFields.add("originalval original_value_end_1");
        selFields.add("accumdepre accumulated_depre_end_1");
        selFields.add("networth net_value_end");
        selFields.add("decval depre_reserves_end");
        selFields.add("netamount net_amount_end");
        selFields.add("realcard.masterid masterid");
        selFields.add("period accountperiod");
        selFields.add("bizperiod bizperiod");
        selFields.add("clearperiod clearperiod");
        selFields.add("endperiod endperiod");
        selFields.add("bizperiod.periodyear year");
        return selFields;
    }

    /**
     * 查询资产类别的根节点
     */
    private DataSet getRootCategorys() {
        Map<Long, LinkedList<Long>> rootLeafs = new HashMap<>(12);
        // Each category's parent is read; a null or 0 parent marks a root.
        Map<Object, DynamicObject> categroysMap =
            BusinessDataServiceHelper.loadFromCache("fa_assetcategory", "id,parent", null);
        DynamicObject[] categroys = categroysMap.values().toArray(new DynamicObject[0]);
        Map<Long, Long> tempMap = new HashMap<>(20);
        int length = categroys.length;
        for (int i = 0; i < length; i++) {
            Long id = categroys[i].getLong("id");
            Long parent = categroys[i].getLong("parent.id");
            if (parent == null || parent == 0L) {
                parent = null;
            }
            tempMap.put(id, parent);
        }

        Field[] fields = {new Field("astid", DataType.LongType), new Field("rootastid", DataType.LongType)};
        DataSetBuilder builder =
            Algo.create("fi.fa.FadeprecationQuery").createDataSetBuilder(new RowMeta(fields));

        // Emits one (astid, rootastid) row per category, and a root maps to itself. rootLeafs
        // groups the ids under each root but is not part of the returned dataset.
        for (Map.Entry<Long, Long> entry : tempMap.entrySet()) {
            Long key = entry.getKey();
            Long value = entry.getValue();
            Object[] row = new Object[2];
            row[0] = key;
            if (value == null) {
                row[1] = key;
                LinkedList<Long> tempList = rootLeafs.get(key);
                if (tempList != null) {
                    tempList.add(key);
                } else {
                    tempList = new LinkedList<>();
                    tempList.add(key);
                    rootLeafs.put(key, tempList);
                }
            } else {
                // For C→B→A with A as root, tempMap holds {C:B, B:A, A:null}, so C yields the row
                // (C, A).
                Long rootid = getRootCategory(key, tempMap);
                row[1] = rootid;
                LinkedList<Long> tempList = rootLeafs.get(rootid);
                if (tempList != null) {
                    tempList.add(key);
                } else {
                    tempList = new LinkedList<>();
                    tempList.add(key);
                    rootLeafs.put(rootid, tempList);
                }
            }
            builder.append(row);
        }

        DataSet astDataSet = builder.build();
        return astDataSet;
    }

    /**
     * 获取指定维度的当前分组合计
     *
     * @param querySet 本期dataset
     * @param groupByFlag 按照指定维度分组（分组组织期间\分组组织\总计）
     *
     */
    private DataSet getCurrentBatchSum(DataSet querySet, String groupByFlag) {
        // Works on a copy so the caller's dataset can still be read, unioned or returned
        // afterwards.
        DataSet curBatchDataSet = querySet.copy();
        List<String> allAmountList = this.getAmountFields("all");
        GroupbyDataSet groupDataSet;
        String name;
        // 按组织期间分组
        if ("orgPeriod".equals(groupByFlag)) {
            // Callers pass orgPeriod, org or total. Each level groups by fewer keys, and every
            // level keeps basecurrency so amounts in different currencies are never added
            // together.
            groupDataSet = curBatchDataSet.groupBy(new String[] {"org", "orgname", "period", "basecurrency"});
            name = SumFlagEnum.SUBTOTAL_PERIOD.name();
        } else if ("org".equals(groupByFlag)) {
            groupDataSet = curBatchDataSet.groupBy(new String[] {"org", "orgname", "basecurrency"});
            name = SumFlagEnum.SUBTOTAL_ORG.name();
        } else if ("total".equals(groupByFlag)) {
            groupDataSet = curBatchDataSet.groupBy(new String[] {"basecurrency"});
            name = SumFlagEnum.TOTAL.name();
        } else {
            groupDataSet = curBatchDataSet.groupBy(new String[] {"basecurrency"});
            name = "''";
        }
        // The quotes make the flag a string constant in addField; for example SUBTOTAL_ORG becomes
        // 'SUBTOTAL_ORG' in the number column.
        name = "'" + name + "'";
        for (String field : allAmountList) {
            groupDataSet.sum(field);
        }
        DataSet sumDataSet = groupDataSet.finish();
        // All three subtotal levels get the same summarytype value, and the number text tells the
        // levels apart.
        sumDataSet = sumDataSet.addField(SumFlagEnum.TOTAL.getIndex() + "", "summarytype");
        List<String> dataSetFields = this.getFieldsByDataSet(sumDataSet);
        List<String> allList = new ArrayList<>(Arrays.asList(curBatchDataSet.getRowMeta().getFieldNames()));
        if ("orgPeriod".equals(groupByFlag)) {
            dataSetFields.add("basecurrency");
            dataSetFields.add("orgname");
            dataSetFields.add("period");
        }
        if ("org".equals(groupByFlag)) {
            dataSetFields.add("basecurrency");
            dataSetFields.add("orgname");
        }
        if ("total".equals(groupByFlag)) {
            dataSetFields.add("basecurrency");
        }
        // Each remaining column that was neither grouped nor summed is set to null, except number,
        // which carries the flag text.
        allList.removeAll(dataSetFields);
        for (String field : allList) {
            // 合计行的编码列显示合计标识
            if ("number".equals(field)) {
                sumDataSet = sumDataSet.addField(name, field);
            } else {
                sumDataSet = sumDataSet.addNullField(field);
            }
        }
        // The source column order is restored so the result can be unioned with the detail rows.
        sumDataSet = sumDataSet.select(curBatchDataSet.getRowMeta().getFieldNames());
        return sumDataSet;
    }

    /**
     * 按groupByFlag更新历史合计数据集
     *
     * @param batchSumRow 本批次的某些维度合计
     * @param cacheDataSetId 历史合计数据集
     * @param groupByFlag 分组标识，总计（total）、按组织（org）、按组织期间（orgPeriod）
     *
     */
    private DataSet mergeDataSet(Row batchSumRow, String cacheDataSetId, String groupByFlag) {
        // Reads every cached row, puts the optional new batch row first, and regroups by the flag,
        // so the result holds one summed row per group.
        CachedDataSet lastCacheDataSet = Algo.getCacheDataSet(cacheDataSetId);
        List<Row> rowList = lastCacheDataSet.getList(0, lastCacheDataSet.getRowCount());
        DataSetBuilder sumDataSetBuilder =
            Algo.create(this.algoKey).createDataSetBuilder(lastCacheDataSet.getRowMeta());
        if (batchSumRow != null) {
            sumDataSetBuilder.append(batchSumRow);
        }
        rowList.forEach(sumDataSetBuilder::append);
        DataSet build = sumDataSetBuilder.build();
        return this.getCurrentBatchSum(build, groupByFlag);
    }

    /**
     * "all" returns 15 names in this order: 5 opening, 4 current-period and 6 closing amounts; an
     * unknown type returns an empty list.
     */
    private List<String> getAmountFields(String type) {
        List<String> list = new ArrayList<>();
        if ("begin".equals(type) || "all".equals(type)) {
            list.add("original_value_begin");
            list.add("accumulated_depre_begin");
            list.add("net_value_begin");
            list.add("depre_reserves_begin");
            list.add("net_amount_begin");
        }

        if ("curperiod".equals(type) || "all".equals(type)) {
            list.add("original_adjust");
            list.add("accumulated_depre_adjust");
            list.add("depre_adjust");
            list.add("actual_depreciation");
        }

        if ("end".equals(type) || "all".equals(type)) {
            list.add("year_depreciation");
            list.add("original_value_end");
            list.add("accumulated_depre_end");
            list.add("net_value_end");
            list.add("depre_reserves_end");
            list.add("net_amount_end");
        }

        return list;
    }

    /**
     * 转换过滤条件中的字段名，适配数据库查询表字段
     *
     * @param filter 原始过滤条件
     */
    private void replaceFilterProperty(QFilter filter) {
        // Rewrites the filter in place to table-aliased columns. Empty number or applytype values
        // become "", and an empty card or category id becomes an id = -1 condition.
        String property = filter.getProperty();

        if ("realcard.number".equals(property)) {
            filter.__setProperty("b.fnumber");
            if (filter.getValue() instanceof QEmptyValue) {
                filter.__setValue("");
            }
        } else if ("assetcat.number".equals(property)) {
            filter.__setProperty("c.fnumber");
            if (filter.getValue() instanceof QEmptyValue) {
                filter.__setValue("");
            }
        } else if ("assetcat".equals(property)) {
            if (filter.getValue() instanceof QEmptyValue) {
                filter.__setProperty("c.fid");
                filter.__setCP("=");
                filter.__setValue(-1);
            }
        } else if ("realcard".equals(property)) {
            if (filter.getValue() instanceof QEmptyValue) {
                filter.__setProperty("b.fid");
                filter.__setCP("=");
                filter.__setValue(-1);
            }
        } else if ("assetcat.applytype".equals(property)) {
            filter.__setProperty("c.fapplytype");
            if (filter.getValue() instanceof QEmptyValue) {
                filter.__setValue("");
            }
        } else {
            // Any other property, including one in a nested condition, aborts with a
            // KDBizException.
            throw new KDBizException(
                String.format(ResManager.loadKDString("暂不支持过滤字段：%s。", "DepreciationRptQueryServiceImpl_1", "fi-fa-business"), property));
        }

        // 尝试替换嵌套条件的字段
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        if (nests.size() == 0) {
            return;
        }
        for (QFilter.QFilterNest nest : nests) {
            replaceFilterProperty(nest.getFilter());
        }
    }

    /**
     * 返回指定节点的根节点
     */
    private Long getRootCategory(Long nowid, Map<Long, Long> tempMap) {
        // Walks parent links until it reaches an id with no parent entry. A parent missing from
        // the map is returned as the root, and the chain must end at a root, or the recursion
        // never stops.
        Long parent = tempMap.get(nowid);
        if (parent != null) {
            return getRootCategory(parent, tempMap);
        }
        return nowid;
    }

    /**
     * Joins the org ids with commas, for example [1, 2, 3] gives "1,2,3"; no ids give "".
     */
    private String getOrgIds() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object orgId : this.orgIds) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            sb.append(String.valueOf(orgId));
        }
        return sb.toString();
    }

    /**
     * Returns 0 when the period does not exist.
     */
    public int getYearByPeriodId(long periodId) {
        QFilter filter = new QFilter("id", "=", periodId);
        DynamicObject periodDyn =
            QueryServiceHelper.queryOne("bd_period", "periodyear", new QFilter[] {filter});
        if (periodDyn != null) {
            return periodDyn.getInt("periodyear");
        }
        return 0;
    }

    /**
     * 获取折旧调整
     */
    private static Map<String, Map<String, BigDecimal>> getDepAdjustData(ReportQueryParam param) {
        // 期间id_卡片id -> 调整前、调整后折旧额
        Map<String, Map<String, BigDecimal>> processData = new HashMap<>(16);
        // Uses the same filter keys as initParam, so the bills cover the report's depreciation
        // use, orgs and inclusive period range.
        FilterInfo filterInfo = param.getFilter();
        Long depUseId = filterInfo.getLong("depreuse");
        Long startPeriodId = filterInfo.getLong("period_start");
        Long endPeriodId = filterInfo.getLong("period_end");
        DynamicObjectCollection orgColl = filterInfo.getDynamicObjectCollection("q_org");
        List<Object> orgIds = new LinkedList<>();
        for (DynamicObject org : orgColl) {
            orgIds.add(org.getPkValue());
        }
        String queryField =
            Fa.comma(Fa.dot("entryentity", "realcard"), Fa.dot("entryentity", "bfrdepreamount"),
                Fa.dot("entryentity", "aftdepreamount"), "period");
        Map<Object, DynamicObject> queryDepAdjust =
            BusinessDataServiceHelper.loadFromCache("fa_depreadjustbill", queryField, new QFilter[] {
                new QFilter("depreuse", "=", depUseId), new QFilter("period", ">=", startPeriodId),
                new QFilter("period", "<=", endPeriodId), new QFilter("org", "in", orgIds)});
        for (Map.Entry<Object, DynamicObject> depAdjust : queryDepAdjust.entrySet()) {
            DynamicObject depAdjustBill = depAdjust.getValue();
            long periodId = depAdjustBill.getDynamicObject("period").getLong("id");
            DynamicObjectCollection entryEntity =
                depAdjustBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                long realCardId = entry.getDynamicObject("realcard").getLong("id");
                BigDecimal bfrDepAmount = entry.getBigDecimal("bfrdepreamount");
                BigDecimal aftDepAmount = entry.getBigDecimal("aftdepreamount");
                Map<String, BigDecimal> depData = new HashMap<>(2);
                depData.put("bef_adjust_depreciation", bfrDepAmount);
                depData.put("aft_adjust_depreciation", aftDepAmount);
                // If two bill entries share a period and card, the one visited last replaces the
                // earlier one.
                processData.put(periodId + "_" + realCardId, depData);
            }
        }
        return processData;
    }

    /**
     * Returns the field aliases, which are the names later select and remove calls use; a null
     * dataset gives an empty list.
     */
    private List<String> getFieldsByDataSet(DataSet dataSet) {
        List<String> selFields = new ArrayList<>(12);
        if (dataSet == null) {
            return selFields;
        }
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            selFields.add(field.getAlias());
        }
        return selFields;
    }

    private String getCacheKeyPrefix() {
        // With the default page id the result is "fi.fa." + class name + ".DEFAULT_PAGE_ID"; the
        // runtime class name is used, so a subclass gets its own prefix.
        return "fi.fa." + this.getClass().getName() + "." + this.pageId;
    }

    private void removeCache(String cacheKey) {
        if (batchQuery) {
            appCache.remove(cacheKey);
        } else {
            localCache.remove(cacheKey);
        }
    }

    private void putCacheData(String cacheKey, Object value) {
        if (batchQuery) {
            appCache.put(cacheKey, value);
        } else {
            localCache.put(cacheKey, value);
        }
    }

    /**
     * In local mode the clazz argument is ignored and the stored value is cast without a check.
     */
    private <T> T getFromCache(String cacheKey, Class<T> clazz) {
        if (batchQuery) {
            return appCache.get(cacheKey, clazz);
        }
        return (T)localCache.get(cacheKey);
    }

    /**
     * Must be set before getQueryBatchBy and the batch calls to take effect on both.
     */
    public void setFromQingAnaly(boolean fromQingAnaly) {
        this.fromQingAnaly = fromQingAnaly;
    }
}
