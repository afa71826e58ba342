/*
 * Builds algo DataSets over financial asset cards (fa_card_fin) for asset reports, mainly the
 * depreciation forecast report. queryRptDataSet is a plain select. queryFinDataSet4DepreForecast
 * narrows cards by organization, depreciation-use scheme, a period window and an optional
 * real-card filter, then returns them sorted and optionally capped. queryDepreForecastDataSet
 * applies similar narrowing. It then gathers historical depreciation for periods before the book's
 * current period and runs a forecast through DailyDepreImpl. transData2DataSet flattens the
 * results into per-period rows, which are left-joined to the card rows by card number. Both
 * forecast methods first read the asset book's current period and throw KDBizException when no
 * card qualifies.
 */
package kd.fi.fa.business.card;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.report.FaRptSortQueryService;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;

/* 卡片查询帮助器 */
public class AssetCardQueryServiceHelper {

    //预测查询数量上限参数及默认值(10w)
    private static final String KEY_DEPRE_FORECAST_QUERY_MAX = "depre.forecast.query.max";

    /**
     * Row cap for a paged forecast query, used when the parameter named by the key above has no
     * configured value.
     */
    private static final int DEFAULT_QUERY_MAX = 100000;

    /**
     * 查询报表相关数据
     *
     * @param algoKey          算法
     * @param otherRealFields  待显示和压缩字段字段
     * @param finCardFilters   过滤
     */
    public static DataSet queryRptDataSet(String algoKey, Set<String> otherRealFields, List<QFilter> finCardFilters) {
        // The selected columns are always id and number, plus any extra fields; no sort order is
        // passed.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                "fa_card_fin",
                getCurSelectedFieds(otherRealFields),
                finCardFilters.toArray(new QFilter[]{}),
                null);
        return dataSet;
    }

    /**
     * 查询预测情况
     * 固定资产-折旧预测表
     */
    public static DataSet queryFinDataSet4DepreForecast(String algoKey,
                                                      ReportQueryParam queryParam, boolean isPageQuery) {
        //过滤
        FilterInfo filterInfo = queryParam.getFilter();
        //组织
        long orgId = filterInfo.getLong("q_org");
        // The same organization filter is used for the asset book lookup, the real-card lookup and
        // the final card filters.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        //折旧使用方案
        long depreuseId = filterInfo.getLong("depreuse");
        //折旧账簿
        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", Fa.comma("basecurrency", "curperiod"),
                new QFilter[]{orgFilter, new QFilter("depreuse", "=", depreuseId)});
        //当前期间
        Object curPeriodId = book.get("curperiod");
        // The end date of the chosen forecast end period bounds which later-period cards are
        // included.
        DynamicObject predictEndPeriod = filterInfo.getDynamicObject("q_period");
        // A card row passes in either of two cases. In the first, its business period is at or
        // before the current period and its end period is after it, so the row is in effect now.
        // In the second, its business period is after the current period, its financial account
        // date is on or before the forecast end date, and its business period equals its period.
        String exp = "(%s <= ? and %s > ?) or (%s > ? and %s <= ? and %s = %s)";
        exp = String.format(exp, "bizperiod", "endperiod", "bizperiod",
                Fa.dot("fa_card_fin", "finaccountdate"), "bizperiod", "period");
        // Placeholders bind in order: the current period id three times, then the end period's end
        // date.
        QFilter periodFilter = QFilter.of(exp, curPeriodId, curPeriodId, curPeriodId, predictEndPeriod.getDate("enddate"));
        QFilter filter = periodFilter;
        //实物卡片
        QFilter commFilter = filterInfo.getCommFilter("fa_card_real");
        // Only when the user gave a real-card condition are matching real cards in this
        // organization, excluding rows flagged isbak, resolved to their master ids.
        if (commFilter != null) {
            //主表id <-- 业务主键
            QFilter isBackFilter = new QFilter("isbak", "=", false);
            DataSet realCardDataSet = QueryServiceHelper.queryDataSet(algoKey, "fa_card_real", "masterid",
                    new QFilter[]{commFilter, orgFilter, isBackFilter}, null);
            Set<Long> realMasterIds = new HashSet<>(16);
            for (Row row : realCardDataSet) {
                realMasterIds.add(row.getLong("masterid"));
            }
            // Throwing here stops an empty IN list from being passed on as a filter.
            if (realMasterIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("没有符合预测条件的卡片", "AssetCardQueryServiceHelper_0", "fi-fa-business", new Object[]{}));
            }
            // Financial cards are linked to real cards through realcardmasterid, so the real-card
            // condition becomes an IN filter on those master ids.
            filter = filter.and("realcardmasterid", "in", realMasterIds);
        }
        // This is null when the caller supplied no API condition.
        QFilter apiFilter = filterInfo.getCommFilter("apiQueryFilter");
        // Rows marked as original data are kept out of the forecast card list.
        QFilter notOriginalDataFilter = new QFilter("originaldata", "=", false);
        // Kept cards are audited (status C) and not cleared, or cleared no earlier than the
        // current period. They must also match the organization and scheme, and their depreciation
        // method type must not be 5.
        QFilter[] filters = {new QFilter("billstatus", "=", "C"),
                new QFilter("clearperiod", "=", 0L).or("clearperiod", ">=", curPeriodId),
                new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreuseId),
                new QFilter("depremethod.type", "!=", "5"),
                filter, apiFilter, notOriginalDataFilter
        };
        // Aliases make the output columns realcard, fincard, number, assetcat.number and currency.
        String selectFields = Fa.comma(Fa.dot("realcard", "id") + " realcard",
                "id fincard",
                "number number",
                "assetcat.number assetcat.number",
                "basecurrency currency");
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "fa_card_fin", selectFields, filters, "period");
        // An empty card set is reported as an error instead of being returned.
        if (!dataSet.hasNext()) {
            throw new KDBizException(ResManager.loadKDString("没有符合预测条件的卡片", "AssetCardQueryServiceHelper_0", "fi-fa-business", new Object[]{}));
        }
        // The initial period ordering is replaced by the batch sort order that the report's sort
        // service defines.
        FaRptSortQueryService batchAndSortService = new FaRptSortQueryService("fa_rpt_depre_forecast",
                queryParam, "q_org", "q_period", null);
        dataSet = dataSet.orderBy(batchAndSortService.getUsedDetailBatchOrderString(true));
        // Paged queries return at most the configured limit from offset 0; with no configured
        // value the cap is 100000 rows.
        if (isPageQuery) {
            Integer limit = FaBillParamUtils.getIntegerValue(null, null, "fa_rpt_depre_forecast", KEY_DEPRE_FORECAST_QUERY_MAX);
            if (limit == null) {
                limit = DEFAULT_QUERY_MAX;
            }
            return dataSet.limit(0, limit);
        } else {
            return dataSet;
        }

    }

    /**
     * 查询固定资产报表相关数据
     */
    public static DataSet queryDepreForecastDataSet(String algoKey, ReportQueryParam queryParam,
                                                    List<String> otherRealFields, boolean onlyLastPeriod) {
        // 过滤
        FilterInfo filterInfo = queryParam.getFilter();
        // 查询组织
        long orgId = filterInfo.getLong("q_org");
        // Filter setup matches queryFinDataSet4DepreForecast, except for the account-date source
        // and the original-data filter.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        //折旧使用方案
        long depreuseId = filterInfo.getLong("depreuse");
        //折旧账簿
        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", Fa.comma("basecurrency", "curperiod"),
                new QFilter[]{orgFilter, new QFilter("depreuse", "=", depreuseId)});
        //当前期间
        Object curPeriodId = book.get("curperiod");
        //开始预测期间
        DynamicObject predictStartPeriod = filterInfo.getDynamicObject("q_startperiod");
        //结束预测期间
        DynamicObject predictEndPeriod = filterInfo.getDynamicObject("q_period");
        /*
         * 期间过滤条件:
         * 1.业务期间 <= 当前期间 < 结束期间
         * 2.业务期间 > 当前期间 且 实物卡片入账日期 <= 结束预测期间的结束日期 且 业务期间 = 期间
         */
        String exp = "(%s <= ? and %s > ?) or (%s > ? and %s <= ? and %s = %s)";
        // Here the account date comes from the linked real card's realaccountdate, not from the
        // financial card.
        exp = String.format(exp, "bizperiod", "endperiod", "bizperiod", "realcard.realaccountdate", "bizperiod", "period");
        QFilter periodFilter = QFilter.of(exp, curPeriodId, curPeriodId, curPeriodId, predictEndPeriod.getDate("enddate"));
        // 实物卡片
        QFilter commFilter = filterInfo.getCommFilter("fa_card_real");
        // The period filter gains the real-card master-id restriction only when a real-card
        // condition exists.
        QFilter filter = periodFilter;
        if (commFilter != null) {
            //主表id <-- 业务主键
            QFilter isBackFilter = new QFilter("isbak", "=", false);
            DataSet realCardDataSet = QueryServiceHelper.queryDataSet(algoKey, "fa_card_real",
                    "masterid", new QFilter[] { commFilter, orgFilter, isBackFilter },
                    null);
            Set<Long> realMasterIds = new HashSet<>(16);
            for (Row row : realCardDataSet) {
                realMasterIds.add(row.getLong("masterid"));
            }
            // 当没有符合预测条件的卡片时抛出异常
            if (realMasterIds.isEmpty()) {
                // No real card matched, so no financial card can qualify.
                throw new KDBizException(ResManager.loadKDString("没有符合预测条件的卡片", "AssetCardQueryServiceHelper_0",
                    "fi-fa-business", new Object[] {}));
            }
            filter = filter.and("realcardmasterid", "in", realMasterIds);
        }
        // May be null; it is passed as is in the filter array.
        QFilter apiFilter = filterInfo.getCommFilter("apiQueryFilter");
        //折旧预测过滤条件：单据状态为C，未清理或清理期间不早于当前期间，所属组织、折旧使用方案、折旧方法类型不为5
        QFilter[] filters = {new QFilter("billstatus", "=", "C"),
                new QFilter("clearperiod", "=", 0L).or("clearperiod", ">=", curPeriodId),
                new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreuseId),
                new QFilter("depremethod.type", "!=", "5"),
                filter,
                apiFilter};
        // Card columns needed both for the join with forecast rows (number) and for output; extra
        // requested fields are appended comma-separated.
        String selectFields = Fa.comma(Fa.dot("realcard", "id") + " realcard",
                "id fincard",
                "number number",
                "bizperiod",
                "originalval",
                "accumdepre",
                "basecurrency currency", "period");
        if (!otherRealFields.isEmpty()) {
            selectFields = selectFields + "," + Fa.join(otherRealFields, ",");
        }
        // No sort is applied; ordering by periodnumber happens after the join.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "fa_card_fin",
                selectFields, filters, null);
        // Stays null when neither a real-card nor an API condition is set, so the history and
        // forecast calls below receive null instead of a number set.
        Set<String> finCardNumSet = null;
        // 当实物卡片或者api有查询条件时，根据查询条件查询的卡片编码作为预测的条件
        if (commFilter != null || apiFilter != null) {
            // A copy is iterated so that dataSet itself stays available for the later left join;
            // the copy is closed once the numbers are read.
            DataSet finCardIdDataSet = dataSet.copy();
            finCardNumSet = new HashSet<>();
            for (Row row : finCardIdDataSet) {
                finCardNumSet.add(row.getString("number"));
            }
            finCardIdDataSet.close();
            // 当没有符合预测条件的卡片时抛出异常
            if (finCardNumSet.isEmpty()) {
                // The main DataSet is closed before throwing because it will not be used.
                dataSet.close();
                throw new KDBizException(ResManager.loadKDString("没有符合预测条件的卡片", "AssetCardQueryServiceHelper_0",
                    "fi-fa-business", new Object[] {}));
            }
        }
        // Keys have the form orgId_depreuseId_periodId; each value maps a card number to that
        // card's depreciation fields for the period.
        Map<String, Map<String, Map<String, Object>>> orgPredictResult = new HashMap<>();
        // 如果预测起始期间小于当前期间
        if (predictStartPeriod.getLong("id") < Long.parseLong(curPeriodId.toString())) {
            // History is loaded for each period from the start period up to, but not including,
            // the current period. It stops early if queryNeighborPeriod finds no next period. For
            // example, with a start of 101 and a current period of 103, periods 101 and 102 are
            // loaded.
            long queryPeriodId = predictStartPeriod.getLong("id");
            while (queryPeriodId < Long.parseLong(curPeriodId.toString())) {
                // 查询历史期间的折旧数据
                Map<String,Map<String,Object>> hisDepredData = FaDepreUtil.depreHisCardHandle(orgId, depreuseId, queryPeriodId, finCardNumSet);
                orgPredictResult.put(orgId + "_" + depreuseId + "_" + queryPeriodId, hisDepredData);
                DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriod(queryPeriodId,1);
                if(nextPeriod == null){
                    break;
                }
                queryPeriodId = nextPeriod.getLong("id");
            }
        }
        //是否忽略使用状态
        Map<String, Object> customParam = queryParam.getCustomParam();
        Object ignoreUseStatusObj = customParam.get("ignoreUseStatus");
        // Defaults to false when the custom parameter is absent; a present value must be a Boolean
        // for the cast.
        boolean ignoreUseStatus = ignoreUseStatusObj == null ? false : (boolean) ignoreUseStatusObj;
        //预测折旧
        DailyDepreImpl dailyDepreImpl = new DailyDepreImpl(Boolean.FALSE, "fa_rpt_depre_forecast");
        // The forecast runs up to the end period, limited to finCardNumSet when one was built.
        DailyDepreImpl.DeprePredictParam predictParam = new DailyDepreImpl.DeprePredictParam(orgId, depreuseId, predictEndPeriod, true, true, finCardNumSet);
        predictParam.setIgnoreUseStatus(ignoreUseStatus);
        Map<String, Map<String, Map<String, Object>>> predictResult = dailyDepreImpl.predictPeriodDepe(predictParam);
        // putAll lets forecast entries replace historical entries with the same period key.
        if (predictResult != null && predictResult.size() > 0) {
            orgPredictResult.putAll(predictResult);
        }
        // 获取开始预测期间的key(key = orgId + "_" + depreuseId + "_" + predictStartPeriod)
        StringBuilder keycurperiodSb = new StringBuilder();
        // The key uses the same org_scheme_period format as orgPredictResult, so it finds the
        // start period's data whether it came from history or the forecast.
        keycurperiodSb.append(orgId).append("_").append(depreuseId).append("_").append(predictStartPeriod.getPkValue());
        String key_curperiod = keycurperiodSb.toString();
        // 获取结束预测期间的key(key = orgId + "_" + depreuseId + "_" + predictEndPeriod)
        StringBuilder keyPreperiodSb = new StringBuilder();
        keyPreperiodSb.append(orgId).append("_").append(depreuseId).append("_").append(predictEndPeriod.getLong("id"));
        Map<String, Map<String, Object>> predictCurPeriodResultValue = orgPredictResult.get(key_curperiod);
        // Without start-period data there is no opening accumulated depreciation, so the query
        // stops with the start period number in the message.
        if(predictCurPeriodResultValue == null){
            throw new KDBizException(String.format(ResManager.loadKDString("会计期间[%s]预测数据为空", "AssetCardQueryServiceHelper_1", "fi-fa-business", new Object[]{}), predictStartPeriod.getString("number")));
        }
        Collection<Map<String, Object>> predictCurPeriodResult = predictCurPeriodResultValue.values();
        Map<String, BigDecimal> curPeriodPreDepreMap = new HashMap<>(16);
        // Opening accumulated depreciation at the start period is accumdepre minus that period's
        // monthdepre. For example, 1200 - 100 = 1100. Both values must be present for subtract.
        for (Map<String, Object> curPredictRs : predictCurPeriodResult) {
            BigDecimal monthdepre = (BigDecimal) curPredictRs.get("monthdepre");
            BigDecimal accumdepre = (BigDecimal) curPredictRs.get("accumdepre");
            //期初预测累计折旧值
            BigDecimal predictBeginDepre = accumdepre.subtract(monthdepre);
            curPeriodPreDepreMap.put((String) curPredictRs.get("number"), predictBeginDepre);
        }
        Algo algo = Algo.create(algoKey);
        // Column order here must match the row indices written in transData2DataSet.
        Field[] fields = {
                new Field("periodnumber", DataType.LongType),
                new Field("number", DataType.StringType),
                new Field("predictOriginalval", DataType.BigDecimalType),
                new Field("predictDepre", DataType.BigDecimalType),
                new Field("predictAccumDepre", DataType.BigDecimalType),
                new Field("predictNetWorth", DataType.BigDecimalType),
                new Field("predictdecval", DataType.BigDecimalType),
                new Field("predictNetAmount", DataType.BigDecimalType),
                new Field("preaddupyeardepre", DataType.BigDecimalType),
                new Field("preusingamount", DataType.BigDecimalType),
                new Field("predepredamount", DataType.BigDecimalType),
                new Field("preresidualval", DataType.BigDecimalType),
                new Field("preremainderamount", DataType.BigDecimalType),
                new Field("monthdepre", DataType.BigDecimalType)
        };

        DataSetBuilder builder2 = algo.createDataSetBuilder(new RowMeta(fields));
        // key的值为orgId + "_" + depreuseId + "_" + predictPeriod
        orgPredictResult.forEach((k, v) -> {
            // 如果v数据为空，抛出异常
            if(v == null){
                // A period entry with no card map aborts the query; the message shows the end
                // period name.
                throw new KDBizException(String.format(ResManager.loadKDString("会计期间[%s]预测数据为空", "AssetCardQueryServiceHelper_1", "fi-fa-business", new Object[]{}), predictEndPeriod.getString("name")));
            }
            // 取下划线后面的数据作为期间
            long periodId = Long.parseLong(k.substring(k.lastIndexOf("_") + 1));
            // 只查结束预测期间时跳过其它期间
            if (onlyLastPeriod) {
                // With onlyLastPeriod, only end-period rows are built; predictDepre is recomputed
                // below.
                if (periodId != predictEndPeriod.getLong("id")) {
                    return;
                }
            }
            // Appends one row per card for this period.
            transData2DataSet(builder2, fields.length, periodId, v, curPeriodPreDepreMap);
        });
        DataSet sumDataSet = builder2.build();
        // 折旧预测条件对应主体数据集字段集合
        List<String> lst = new ArrayList<>(8 + otherRealFields.size());
        lst.add("periodnumber");
        lst.add("predictDepre");
        lst.add("monthdepre");
        lst.add("predictOriginalval");
        lst.add("predictAccumDepre");
        lst.add("predictNetWorth");
        lst.add("predictdecval");
        lst.add("predictNetAmount");
        lst.add("realcard");
        lst.add("number");
        lst.add("fincard");
        lst.add("preaddupyeardepre");
        lst.add("preusingamount");
        lst.add("predepredamount");
        lst.add("preresidualval");
        lst.add("preremainderamount");
        lst.add("currency");
        lst.addAll(otherRealFields);
        //按卡片编码关联卡片数据与预测数据
        sumDataSet = dataSet.leftJoin(sumDataSet).on("number", "number")
                .select(lst.toArray(new String[0])).finish().filter("predictdepre != null and predictdepre != 0");
        // Here predictDepre becomes the sum of monthdepre over every period from the start period
        // onward. For example, 100 + 100 + 120 = 320 across three periods.
        if (onlyLastPeriod) {
            // The old column is dropped so that the summed amount can take its name through an
            // alias.
            lst.remove("predictDepre");
            DataSetBuilder predictBuilder = Algo.create(algoKey).createDataSetBuilder(
                    new RowMeta(
                            new Field[] { new Field("periodId", DataType.LongType),
                                    new Field("number", DataType.StringType),
                                    new Field("predictAmount", DataType.BigDecimalType) }));
            orgPredictResult.forEach((k, v) -> {
                long periodId = Long.parseLong(k.substring(k.lastIndexOf("_") + 1));
                // Periods before the start period are left out of the sum.
                if (periodId < predictStartPeriod.getLong("id")) {
                    return;
                }
                for (Map.Entry<String, Map<String, Object>> cardPredictMap : v.entrySet()) {
                    String number = cardPredictMap.getKey();
                    Map<String, Object> data = cardPredictMap.getValue();
                    Object curmonthdepre = data.get("monthdepre");
                    predictBuilder.append(new Object[] { periodId, number, curmonthdepre });
                }
            });
            DataSet predictDataSet = predictBuilder.build();
            // One row per card number, with predictAmount totalled across the kept periods.
            predictDataSet = predictDataSet.groupBy(new String[] { "number" }).sum("predictAmount").finish();
            // The joined sum replaces predictDepre, rows with a null or zero total are removed,
            // and the result is sorted by period.
            sumDataSet = sumDataSet.leftJoin(predictDataSet).on("number", "number")
                    .select(lst.toArray(new String[0]), new String[] { "predictAmount predictDepre" }).finish()
                    .filter("predictDepre != null and predictDepre != 0").orderBy(new String[] { "periodnumber" });
            return sumDataSet;
        }
        // Without onlyLastPeriod, rows before the start period (such as earlier history) are
        // filtered out and the result is sorted by period.
        return sumDataSet.filter("predictdepre != null and predictdepre != 0 and periodnumber >=" + predictStartPeriod.getLong("id"))
                .orderBy(new String[]{"periodnumber"});

    }

    /**
     * Turns one period's forecast map into builder rows, one per card. Slot 0 holds the period id
     * and the rest follow the fields array order. preusingamount, depredamount and accumdepre must
     * be present for each card, since they are used in subtraction.
     */
    public static void transData2DataSet(DataSetBuilder builder, int fieldLength, long periodId, Map<String, Map<String, Object>> predictResultValue, Map<String, BigDecimal> curPeriodPreDepreMap){
        Collection<Map<String, Object>> predictResult = predictResultValue.values();
        if (!predictResult.isEmpty()) {
            for (Map<String, Object> predictRs : predictResult) {
                Object[] row = new Object[fieldLength];
                String number = (String) predictRs.get("number");
                BigDecimal accumdepre = (BigDecimal) predictRs.get("accumdepre");
                //预测开始值
                BigDecimal accumdepreBegin = curPeriodPreDepreMap.get(number);
                if(accumdepreBegin == null){
                    accumdepreBegin = BigDecimal.ZERO;
                }
                BigDecimal preUsingAmount = (BigDecimal) predictRs.get("preusingamount");
                BigDecimal preDepredAmount = (BigDecimal) predictRs.get("depredamount");
                //剩余使用量
                BigDecimal preRemainderAmount = preUsingAmount.subtract(preDepredAmount);
                BigDecimal monthdepre = (BigDecimal) predictRs.get("monthdepre");
                // The offset shifts every value one slot right, past the period id in slot 0.
                int offset = 1;
                row[0] = periodId;
                row[0 + offset] = number;
                row[1 + offset] = predictRs.get("originalval");
                // predictDepre is cumulative since the start period. For example, an opening value
                // of 1100 and a period accumdepre of 1300 give 200.
                row[2 + offset] = accumdepre.subtract(accumdepreBegin);
                row[3 + offset] = accumdepre;
                row[4 + offset] = predictRs.get("networth");
                row[5 + offset] = predictRs.get("decval");
                row[6 + offset] = predictRs.get("netamount");
                row[7 + offset] = predictRs.get("addupyeardepre");
                row[8 + offset] = preUsingAmount;
                row[9 + offset] = preDepredAmount;
                row[10 + offset] = predictRs.get("preresidualval");
                row[11 + offset] = preRemainderAmount;
                row[12 + offset] = monthdepre;
                builder.append(row);
            }
        }
    }


    /**
     * Builds the select list for queryRptDataSet. The set removes duplicates, so id and number
     * appear once even if they are also requested. HashSet iteration leaves column order
     * unspecified, and a null field set selects only id and number.
     */
    private static String getCurSelectedFieds(Set<String> otherRealFields) {
        Set<String> result = new HashSet<>(10);
        result.add("id");
        result.add("number");
        if (otherRealFields != null) {
            result.addAll(otherRealFields);
        }
        return String.join(",", result);
    }
}
