/*
 * Builds a fixed-asset depreciation forecast for one organisation and depreciation use, read from
 * the report filter, between a start and an end period. Card numbers go to
 * DailyDepreImpl.predictPeriodDepe. Gaps in the per-period results are then filled according to a
 * bill parameter. The start period's opening accumulated depreciation and the end period's card
 * data are then turned into a DataSet with a fixed set of fourteen columns. sumDepreForecast runs
 * this in batches over the full card list and adds up eight numeric columns, optionally caching
 * the totals as JSON in the page cache.
 */
package kd.fi.fa.business.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.fa.business.card.AssetCardQueryServiceHelper;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 固定资产折旧预测表--预测过程类
 *
 */
public class FaDepreForecastHelper {

    private final static Log logger = LogFactory.getLog(FaDepreForecastHelper.class);

    /**
     * Algo name used both to create the DataSet builder and to query the card rows that feed the
     * totals.
     */
    private static final String ALGO = "kd.fi.fa.report.util.FaDepreForecastUtils";
    /**
     * Prefix of the page-cache key under which sumDepreForecast stores its JSON totals.
     */
    public static final String KEY_SUM_DEPREDATA = "fa_rpt_depre_forecast_sumdata";
    /**
     * Number of card rows collected before one forecast batch is run and added to the totals.
     */
    private static final int BATCH_SIZE = 9995;

    /**
     * Forecasts only the given card numbers in a single batch, so the caller decides the set size.
     * A KDBizException is thrown if the start or end period has no forecast data.
     */
    public DataSet queryDataSet(ReportQueryParam queryParam, Set<String> cardNumbers) {

        FilterInfo filterInfo = queryParam.getFilter();
        long orgId = filterInfo.getLong("q_org");
        long depreuseId = filterInfo.getLong("depreuse");
        // Used only for the currency.
        DynamicObject bookObj = QueryServiceHelper.queryOne("fa_assetbook", Fa.comma(new String[]{"basecurrency", "curperiod"}),
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId)});

        DynamicObject predictStartPeriod = filterInfo.getDynamicObject("q_startperiod");
        DynamicObject predictEndPeriod = filterInfo.getDynamicObject("q_period");
        return batchForecastAndBuildDataSet(orgId, depreuseId, bookObj, predictStartPeriod,
                predictEndPeriod, cardNumbers);

    }

    /**
     * Returns the same fourteen column names as the forecast DataSet, read straight from card
     * finance rows. predictdepre is fixed at 0 and preremainderamount is preusingamount minus
     * depredamount, e.g. 60 minus 45 gives 15. The left join keeps cards whose business period is
     * not found, leaving periodnumber null.
     */
    public DataSet queryDataSet4ZeroPredictDepre(ReportQueryParam queryParam, Set<String> cardNumbers) {

        FilterInfo filterInfo = queryParam.getFilter();
        long orgId = filterInfo.getLong("q_org");
        long depreuseId = filterInfo.getLong("depreuse");
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select b.fnumber periodnumber,a.fnumber number,foriginalval predictoriginalval,0 predictdepre,faccumdepre predictaccumdepre," +
                "fnetworth predictnetworth,fdecval predictdecval,fnetamount predictnetamount," +
                "faddupyeardepre preaddupyeardepre,fpreusingamount preusingamount,fdepredamount predepredamount," +
                "fpreresidualval preresidualval,fpreusingamount-fdepredamount preremainderamount,fmonthdepre monthdepre from t_fa_card_fin a left join t_bd_period b on a.fbizperiodid = b.fid " +
                "where a.forg = ? and a.fdepreuseid = ?", orgId, depreuseId);
        // This fragment ends with "and", which appendIn on the next line completes, so the two
        // appends must stay in this order.
        sqlBuilder.append(" and fendperiodid = 99999999999 and ");
        sqlBuilder.appendIn(" a.fnumber ", cardNumbers.toArray(new String[0]));
        return DB.queryDataSet("queryDataSet4ZeroPredictDepre", DBRoute.of("fa"), sqlBuilder);

    }

    /**
     * Copies every forecast column from the row to dyObj under the same name, except periodnumber
     * and monthdepre, which the caller must set itself. The removals are harmless because
     * getDepreForecastFields returns a new list on each call.
     */
    public void setDyObjFieldsFromDataSet(DynamicObject dyObj, Row row) {
        List<String> depreForecastFields = getDepreForecastFields();
        //先删除需要另外处理的值
        depreForecastFields.remove("periodnumber");
        depreForecastFields.remove("monthdepre");
        depreForecastFields.stream().forEach(t -> dyObj.set(t, row.get(t)));
    }

    /**
     * 汇总计算查询结果中数值类型字段的合计，按批量预测后累加
     *
     * @param queryParam 查询参数
     */
    public Map<String, BigDecimal> sumDepreForecast(ReportQueryParam queryParam, IPageCache pageCache) {

        // With a null pageCache the totals are only returned, not stored.
        boolean needCache = pageCache != null;
        Map<String, BigDecimal> forecastSumMap = new HashMap<>(8);
        FilterInfo filterInfo = queryParam.getFilter();
        long orgId = filterInfo.getLong("q_org");
        long depreuseId = filterInfo.getLong("depreuse");
        DynamicObject bookObj = QueryServiceHelper.queryOne("fa_assetbook", Fa.comma(new String[]{"id", "basecurrency", "curperiod"}),
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId)});
        DynamicObject predictStartPeriod = filterInfo.getDynamicObject("q_startperiod");
        DynamicObject predictEndPeriod = filterInfo.getDynamicObject("q_period");

        DataSet finCardDataSet = null;
        try {

            // 先初始化
            forecastSumMap.put("predictdepre", new BigDecimal("0"));
            // Only keys seeded here are summed by sumForecastData2Map, so columns such as
            // preusingamount or monthdepre get no total unless a key is added.
            forecastSumMap.put("preaddupyeardepre", new BigDecimal("0"));
            forecastSumMap.put("predictoriginalval", new BigDecimal("0"));
            forecastSumMap.put("predictaccumdepre", new BigDecimal("0"));
            forecastSumMap.put("predictnetworth", new BigDecimal("0"));
            forecastSumMap.put("predictdecval", new BigDecimal("0"));
            forecastSumMap.put("predictnetamount", new BigDecimal("0"));
            forecastSumMap.put("preresidualval", new BigDecimal("0"));
            //查询需要参与计算的字段
            finCardDataSet = AssetCardQueryServiceHelper.queryFinDataSet4DepreForecast(ALGO, queryParam, false);
            //资产卡片累计的number每超过 BATCH_SIZE 个需要重新进行计算并结果累计
            int i = 0;
            // i counts rows read while the set removes duplicate numbers, so a batch can hold
            // fewer than BATCH_SIZE distinct cards.
            Set<String> cardNumberSet = new HashSet<>(BATCH_SIZE);
            for (Iterator<Row> it = finCardDataSet.iterator(); it.hasNext(); ) {
                // continue skips it.next(), so the row not yet read is taken on the next pass.
                // With 19990 rows, the first 9995 are flushed here and the other 9995 are left
                // when the iterator ends.
                if (i == BATCH_SIZE) {
                    DataSet oneBath = batchForecastAndBuildDataSet(orgId, depreuseId, bookObj, predictStartPeriod,
                            predictEndPeriod, cardNumberSet);
                    //对oneBatch进行累加
                    sumForecastData2Map(oneBath, forecastSumMap);
                    cardNumberSet = new HashSet<>(BATCH_SIZE);
                    i = 0;
                    continue;
                }

                Row row = it.next();
                cardNumberSet.add(row.getString("number"));
                i++;
            }

            // Flushes the remainder, including a batch that filled exactly as the iterator ended,
            // and skips the call when no card was read.
            if (CollectionUtils.isNotEmpty(cardNumberSet)) {
                DataSet oneBath = batchForecastAndBuildDataSet(orgId, depreuseId, bookObj, predictStartPeriod,
                        predictEndPeriod, cardNumberSet);
                //对oneBatch进行累加
                sumForecastData2Map(oneBath, forecastSumMap);
            }

            // For org 1, depreuse 2 and end period 3 the key is
            // "fa_rpt_depre_forecast_sumdata_1_2_3".
            if (needCache) {
                pageCache.put(KEY_SUM_DEPREDATA + "_" + orgId + "_" + depreuseId + "_" + predictEndPeriod.getLong("id"),
                        JSONUtils.toString(forecastSumMap));
            }

        } catch (Exception e) {
            logger.error("sumDepreForecast error is :", e);
            // Runtime exceptions, including the empty-period KDBizException, pass through
            // unchanged. Checked ones are wrapped, keeping only their message.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new KDBizException(e.getMessage());
        } finally {
            // Closes the card DataSet whether or not a batch failed. Each batch DataSet is closed
            // by sumForecastData2Map.
            if (finCardDataSet != null) {
                finCardDataSet.close();
            }
        }

        return forecastSumMap;
    }

    /**
     * 计算预测数据并转换返回结果为DataSet
     */
    private DataSet batchForecastAndBuildDataSet(long orgId, long depreuseId, DynamicObject bookObj,
                                                 DynamicObject predictStartPeriod, DynamicObject predictEndPeriod, Set<String> cardNumberSet) {

        DailyDepreImpl dailyDepreImpl = new DailyDepreImpl(Boolean.FALSE, "fa_rpt_depre_forecast");
        // The result is keyed by "org_depreuse_periodId", and each value maps a card number to
        // that card's field map.
        Map<String, Map<String, Map<String, Object>>> orgPredictResult = dailyDepreImpl.predictPeriodDepe(orgId, depreuseId, predictEndPeriod, true, true, cardNumberSet);
        // 处理【资产参数】：折旧期间未结束时，即已完成折旧预留期间折旧，预测不再预测卡片
        //区分折旧预测参数值，不影响折旧其他地方
        resultExtHandlerByBillParam(orgId, depreuseId, predictStartPeriod, predictEndPeriod, cardNumberSet, orgPredictResult);
        // The start key uses getPkValue while the end key uses the id field. Both must render the
        // same period id that predictPeriodDepe used in its keys.
        String startPeriodKey = orgId + "_" + depreuseId + "_" + predictStartPeriod.getPkValue();
        String endPeriodKey = orgId + "_" + depreuseId + "_" + predictEndPeriod.getLong("id");
        Map<String, Map<String, Object>> predictCurPeriodResultValue = orgPredictResult.get(startPeriodKey);
        // 如果预测开始期间预测数据为空，则直接抛出异常
        if (predictCurPeriodResultValue == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("会计期间[%s]预测数据为空", "FaDepreForecastHelper_0", "fi-fa-business", (new Object[0])),
                    predictStartPeriod.getString("name")));
        }
        Map<String, Map<String, Object>> predictEndPeriodResult = orgPredictResult.get(endPeriodKey);
        // 预测结束期间数据为空，则直接抛出异常
        if (predictEndPeriodResult == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("会计期间[%s]预测数据为空", "FaDepreForecastHelper_0", "fi-fa-business", (new Object[0])),
                    predictEndPeriod.getString("name")));
        }

        Collection<Map<String, Object>> predictCurPeriodResult = predictCurPeriodResultValue.values();
        Map<String, BigDecimal> curPeriodPreDepreMap = new HashMap<>(16);
        for (Map<String, Object> curPredictRs : predictCurPeriodResult) {
            if (curPredictRs == null) {
                continue;
            }
            // A null monthdepre or accumdepre counts as 0, and null card entries are skipped.
            BigDecimal monthdepre = curPredictRs.get("monthdepre") == null ? new BigDecimal("0") : (BigDecimal) curPredictRs.get("monthdepre");
            BigDecimal accumdepre = curPredictRs.get("accumdepre") == null ? new BigDecimal("0") : (BigDecimal) curPredictRs.get("accumdepre");
            // Opening accumulated depreciation before the start period's own month, e.g.
            // accumdepre 1200 minus monthdepre 100 gives 1100. It is keyed by card number, so a
            // repeated number keeps the last value.
            BigDecimal predictBeginDepre = accumdepre.subtract(monthdepre);
            curPeriodPreDepreMap.put((String) curPredictRs.get("number"), predictBeginDepre);
        }

        Algo algo = Algo.create(ALGO);
        Field[] fields = getFieldArray();
        // The row meta comes from getFieldArray, and fields.length is passed on as the column
        // count for transData2DataSet.
        DataSetBuilder builder = algo.createDataSetBuilder(new RowMeta(fields));
        // 预测计划结果用预测结束的数据
        AssetCardQueryServiceHelper.transData2DataSet(builder, fields.length, predictEndPeriod.getLong("id"),
                predictEndPeriodResult, curPeriodPreDepreMap);
        DataSet predictDataSet = builder.build();
        List<String> lst = getDepreForecastFields();
        // This parameter is read with no form scope, unlike the one in
        // resultExtHandlerByBillParam.
        boolean showZeroRow = FaBillParamUtils.getBooleanValue(null, null, null, "depreforecast.zero.show");

        // select puts the columns into getDepreForecastFields order, moving monthdepre from last
        // to second. Every selected name must exist in getFieldArray.
        DataSet resultDataSet = predictDataSet.select(lst.toArray(new String[0]));
        if (showZeroRow) {
            return resultDataSet;
        } else {
            // Rows with null or zero predictdepre are dropped. sumDepreForecast therefore also
            // leaves those cards out of every other total, such as predictoriginalval.
            return resultDataSet.filter("predictdepre != null and predictdepre != 0");
        }
    }


    /**
     * 处理【资产参数】：折旧期间未结束时，即已完成折旧预留期间折旧，预测不再预测卡片，需要处理预测后的数据：
     * 1. 开始期间至结束期间之前的期间中，卡片存在预测数据，直接保持原样，不进行处理
     * 2. 开始期间至结束期间之前的期间中，卡片均无预测数据，这些期间的预测数据用预测尾期间数据补齐
     */
    private void resultExtHandlerByBillParam(long orgId, long depreuseId, DynamicObject predictStartPeriod,
                                             DynamicObject predictEndPeriod, Set<String> cardNumberSet,
                                             Map<String, Map<String, Map<String, Object>>> orgPredictResult) {

        // 参数开启，则走原有逻辑，不进行下面的处理
        boolean depreEndShowLastData = FaBillParamUtils.getBooleanValue(null, null, "fa_rpt_depre_forecast", "depreforecast.depreend.showlastdata");

        // When the parameter is on, the forecast result is left exactly as predictPeriodDepe
        // returned it.
        if (depreEndShowLastData) {
            logger.info("参数[depreforecast.depreend.showlastdata]开启，保持原有逻辑，跳过处理。");
            return;
        }

        Long startPeriodId = predictStartPeriod.getLong("id");
        Long endPeriodId = predictEndPeriod.getLong("id");
        String endPeriodKey = orgId + "_" + depreuseId + "_" + endPeriodId;
        // Starts from every card in the batch and removes each card that has a non-empty field map
        // in any period in the range checked below.
        Set<String> noDepreForecastCardNumbers = new HashSet<>();
        noDepreForecastCardNumbers.addAll(cardNumberSet);
        for (Map.Entry<String, Map<String, Map<String, Object>>> entry : orgPredictResult.entrySet()) {
            String periodKey = entry.getKey();
            String[] array = periodKey.split("_");
            // The period id is the segment after the last underscore of the key, e.g. "1_2_300"
            // gives 300.
            Long periodId = Long.parseLong(array[array.length - 1]);
            Map<String, Map<String, Object>> cardDepreForecastMap = entry.getValue();
            // Ids are compared numerically. Periods below the start and the end period itself are
            // skipped; ids above the end, if present, are not excluded.
            if (periodId.longValue() == endPeriodId.longValue() || periodId < startPeriodId) {
                continue;
            }
            if (cardDepreForecastMap == null || cardDepreForecastMap.isEmpty()) {
                continue;
            }
            for (Map.Entry<String, Map<String, Object>> cardDataEntry : cardDepreForecastMap.entrySet()) {
                String cardNumber = cardDataEntry.getKey();
                Map<String, Object> depreForecastMap = cardDataEntry.getValue();
                if (depreForecastMap == null || depreForecastMap.isEmpty()) {
                    continue;
                }
                noDepreForecastCardNumbers.remove(cardNumber);
            }
        }

        // 说明每张卡片都有折旧预测数据，直接返回
        if (CollectionUtils.isEmpty(noDepreForecastCardNumbers)) {
            // No card lacks forecast data, so nothing is filled.
            return;
        }
        Map<String, Map<String, Object>> endPeriodData = orgPredictResult.get(endPeriodKey);
        // The caller reports an empty end period.
        if (endPeriodData == null) {
            return;
        }
        // 开始给无预测数据的会计期间赋值
        for (Map.Entry<String, Map<String, Map<String, Object>>> entry : orgPredictResult.entrySet()) {
            String periodKey = entry.getKey();
            String[] array = periodKey.split("_");
            Long periodId = Long.parseLong(array[array.length - 1]);
            Map<String, Map<String, Object>> cardDepreForecastMap = entry.getValue();
            if (periodId.longValue() == endPeriodId.longValue() || periodId < startPeriodId) {
                continue;
            }
            if (cardDepreForecastMap == null) {
                // A null period map is replaced under its existing key, which changes a value but
                // not the key set being iterated.
                cardDepreForecastMap = new HashMap<>(16);
                orgPredictResult.put(periodKey, cardDepreForecastMap);
            }
            for (String cardNumber : noDepreForecastCardNumbers) {
                if (!cardDepreForecastMap.containsKey(cardNumber)) {
                    // An absent card gets the end period's map for that card, which is null if the
                    // end period lacks the card too. A card already present, even with an empty
                    // map, keeps its entry.
                    cardDepreForecastMap.put(cardNumber, endPeriodData.get(cardNumber));
                }
            }
        }
    }

    private void sumForecastData2Map(DataSet rowDataSet, Map<String, BigDecimal> forecastSumMap) {
        Iterator<Row> rowIterator = rowDataSet.iterator();
        try {
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                for (Map.Entry<String, BigDecimal> entry : forecastSumMap.entrySet()) {
                    // put only replaces values of keys already in the map, so the key set stays
                    // the seeded eight. Each row adds its value for every key.
                    forecastSumMap.put(entry.getKey(), entry.getValue().add(row.getBigDecimal(entry.getKey())));
                }
            }
        } finally {
            // The batch DataSet is closed here even when adding a row fails, so callers must not
            // reuse it.
            rowDataSet.close();
        }
    }

    private List<String> getDepreForecastFields() {
        // Fourteen names in report column order, matching the names in getFieldArray and the
        // aliases in queryDataSet4ZeroPredictDepre. A new list is returned on each call so callers
        // may remove entries.
        List<String> result = new ArrayList<>(14);
        result.add("periodnumber");
        result.add("monthdepre");
        result.add("number");
        result.add("predictoriginalval");
        result.add("predictdepre");
        result.add("predictaccumdepre");
        result.add("predictnetworth");
        result.add("predictdecval");
        result.add("predictnetamount");
        result.add("preaddupyeardepre");
        result.add("preusingamount");
        result.add("predepredamount");
        result.add("preresidualval");
        result.add("preremainderamount");
        return result;
    }

    private Field[] getFieldArray() {
        // periodnumber is long, number is a string and the remaining twelve columns are
        // BigDecimal. The names must stay the same as in getDepreForecastFields or the select in
        // batchForecastAndBuildDataSet fails.
        return new Field[]{new Field("periodnumber", DataType.LongType), new Field("number", DataType.StringType),
                new Field("predictoriginalval", DataType.BigDecimalType), new Field("predictdepre", DataType.BigDecimalType),
                new Field("predictaccumdepre", DataType.BigDecimalType), new Field("predictnetworth", DataType.BigDecimalType),
                new Field("predictdecval", DataType.BigDecimalType), new Field("predictnetamount", DataType.BigDecimalType),
                new Field("preaddupyeardepre", DataType.BigDecimalType), new Field("preusingamount", DataType.BigDecimalType),
                new Field("predepredamount", DataType.BigDecimalType), new Field("preresidualval", DataType.BigDecimalType),
                new Field("preremainderamount", DataType.BigDecimalType), new Field("monthdepre", DataType.BigDecimalType)};
    }

}
