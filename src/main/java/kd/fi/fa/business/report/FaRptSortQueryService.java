/*
 * Works out the batches a fixed-asset report is queried in, and the ordering of detail rows inside
 * each batch, from the report filter's sort entries. The constructor merges the user's "sortentry"
 * rows with default sort fields into orderFieldCfg, which every later method reads. queryBatchBy
 * orders the selected orgs and periods by that configuration and emits one DataSet row per batch,
 * optionally splitting each org/period pair by asset category. getUsedDetailBatchOrderString then
 * gives the order-by expressions for the query that runs inside one batch.
 */
package kd.fi.fa.business.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.PeriodUtil;

public class FaRptSortQueryService {

    /**
     * Key in the filter's other-entry map whose list holds the user's sort rows.
     */
    protected static String SORT_ENTRY = "sortentry";

    /**
     * Column names of the batch DataSet built by queryBatchBy, read by callers to drive each
     * batch.
     */
    public static String BATCH_ORG = "batchOrg";

    public static String BATCH_PERIOD = "batchPeriod";

    public static String BATCH_ASSETCAT = "batchAssetcat";

    /**
     * True on the last asset-category row of a period, and on every row when a period is not split
     * by asset category.
     */
    public static String BATCH_PERIODLAST = "batchPeriodLast";

    /**
     * True only on the final row of an org's last period, so it marks the end of that org's
     * batches.
     */
    public static String BATCH_ORGLAST = "batchOrgLast";

    private String entityId;

    private ReportQueryParam queryParam;

    private String orgKey;

    private String startPeriodKey;

    private String endPeriodKey;

    /**
     * Sort configuration with defaults filled in; set once in the constructor and never changed
     * afterwards.
     */
    private List<SortField> orderFieldCfg;

    public FaRptSortQueryService(String entityId, ReportQueryParam queryParam, String orgKey, String startPeriodKey, String endPeriodKey) {
        this.entityId = entityId;
        this.queryParam = queryParam;
        this.orgKey = orgKey;
        this.startPeriodKey = startPeriodKey;
        this.endPeriodKey = endPeriodKey;
        FilterInfo filterInfo = queryParam.getFilter();
        Map<String, List<Object>> otherEntryFilter = filterInfo.getOtherEntryFilter();
        // With no other-entry filters at all, only the default org/period/(asset category)/number
        // ordering applies.
        if(otherEntryFilter == null || otherEntryFilter.isEmpty()) {
            orderFieldCfg = getDefaultOrderFields();
            return;
        }
        // The raw list is passed on as SortField entries, so the sort entry must hold SortField
        // objects.
        List sortFields = otherEntryFilter.get(SORT_ENTRY);
        if(sortFields == null || sortFields.isEmpty()){
            orderFieldCfg = getDefaultOrderFields();
        }else{
            orderFieldCfg = fillDefaultOrderFields(sortFields);
        }
    }

    /**
     * The org loop is outermost, so batches come grouped by org, then period, then asset category.
     * Example: org 10, periods [1, 2], categories [5, 6] gives rows (10,1,5,false,false),
     * (10,1,6,true,false), (10,2,5,false,false), (10,2,6,true,true). If an org with category
     * batching has no categories, its periods produce no rows at all. perBatchHandler, if given,
     * receives the key plus orgId once per org, and the key plus "orgId.periodId" once per period.
     */
    public DataSet queryBatchBy(boolean enableBatch, String perBatchHandlerKey,
                                Consumer<String> perBatchHandler) {
        DataSet dataSet = null;
        FilterInfo filterInfo = queryParam.getFilter();
        RowMeta rowMeta = new RowMeta(new Field[]{new Field(BATCH_ORG, DataType.LongType), new Field(BATCH_PERIOD, DataType.LongType), new Field(BATCH_ASSETCAT, DataType.LongType), new Field(BATCH_PERIODLAST, DataType.BooleanType), new Field(BATCH_ORGLAST, DataType.BooleanType)});
        DataSetBuilder dataSetBuilder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
        List<Long> orgPks = handleOrgFilter(filterInfo, orderFieldCfg);
        List<Long> periodPks = handlePeriodFilter(filterInfo, orderFieldCfg);
        // Its id is read only when enableBatch is true, because of the conditional below.
        DynamicObject depreUse = queryParam.getFilter().getDynamicObject("depreuse");
        // organizations for which batching by asset category is enabled
        Set<Long> enableBatchOrgs = !enableBatch ? Collections.emptySet() :
                FaBillParamUtils.isRptEnableBatch(this.entityId, orgPks, depreUse.getLong("id"));
        // Any common filter on the card table turns off category batching for every org.
        QFilter commFilter = filterInfo.getCommFilter("fa_card_fin");
        for (int orgIndex = 0; orgIndex < orgPks.size(); ++orgIndex) {
            long orgId = orgPks.get(orgIndex);
            if(perBatchHandler != null) perBatchHandler.accept(perBatchHandlerKey + orgId);
            // Category batching also needs the asset category sort field to come no later than the
            // card number field. Otherwise, rows split by category could not follow the requested
            // number-first order.
            boolean useAssetcatBatch = commFilter == null && enableBatchOrgs.contains(orgId)
                    && !batchFieldAfterDetailField();
            List<Long> assetCatList = Collections.emptyList();
            if(useAssetcatBatch){
                assetCatList = handleAssetcatFilter(orderFieldCfg, orgId);
            }
            for (int periodIndex = 0; periodIndex < periodPks.size(); ++periodIndex) {
                long periodId = periodPks.get(periodIndex);
                boolean periodLast = (periodIndex == (periodPks.size() - 1));
                if(perBatchHandler != null) perBatchHandler.accept(perBatchHandlerKey + orgId + "." + periodId);
                if(useAssetcatBatch){
                    for (int i = 0; i < assetCatList.size(); i++) {
                        boolean assetLast = i == assetCatList.size() - 1;
                        Long assetcatId = assetCatList.get(i);
                        dataSetBuilder.append(orgId, periodId, assetcatId, assetLast, assetLast && periodLast);
                    }
                }else{
                    // one batch per organization and period
                    dataSetBuilder.append(orgId, periodId, 0L, true, periodLast);
                }
            }
        }
        dataSet = dataSetBuilder.build();
        IReportBatchQueryInfo byBatchInfo = queryParam.byBatchInfo();
        // One DataSet row per batch, so every org/period(/category) combination is fetched
        // separately.
        byBatchInfo.setCountPerBatch(1);
        return dataSet;
    }

    /**
     * A multi-select org filter is ordered by the sort configuration. A single org value yields a
     * one-element list with no sorting.
     */
    protected List<Long> handleOrgFilter(FilterInfo filterInfo, List<SortField> orderFieldCfg) {
        List<Long> orgPks = new ArrayList<>();
        Object orgVal = filterInfo.getValue(orgKey);
        if (orgVal instanceof DynamicObjectCollection) {
            DynamicObjectCollection orgColl = (DynamicObjectCollection)orgVal;
            orgPks = buildAndSortFields(orderFieldCfg, "org", orgColl);
        } else {
            DynamicObject org = (DynamicObject)orgVal;
            orgPks.add( org.getLong("id"));
        }
        return orgPks;
    }

    /**
     * An empty end-period key means a single-period report that uses only the start period.
     * Otherwise every period id from start to end is taken from PeriodUtil.
     */
    protected List<Long> handlePeriodFilter(FilterInfo filterInfo, List<SortField> fieldCfg) {
        List<Long> periodPks = new ArrayList<>();
        if(StringUtils.isEmpty(endPeriodKey)){
            DynamicObject startPeriod = filterInfo.getDynamicObject(startPeriodKey);
            periodPks.add(startPeriod.getLong("id"));
        }else{
            DynamicObject startPeriod = filterInfo.getDynamicObject(startPeriodKey);
            DynamicObject endPeriod = filterInfo.getDynamicObject(endPeriodKey);
            periodPks.addAll(PeriodUtil.queryPeriodIdRange(startPeriod.getLong("id")
                    , endPeriod.getLong("id"), false));
        }
        // The first configured field starting with "period" decides the direction. Only "desc"
        // reverses the list PeriodUtil returned; any other value keeps it.
        Optional<SortField> find = fieldCfg.stream().filter(f -> f.getSortField().startsWith("period")).findFirst();
        if(!find.isPresent()){
            return periodPks;
        }
        String sortType = find.get().getSortType();
        if("desc".equalsIgnoreCase(sortType)){
            Collections.reverse(periodPks);
        }
        return periodPks;
    }

    /**
     * Lists the categories of this org's real cards, ordered by category number. orderType is
     * restricted to "asc" or "desc", so only one of those two words is ever appended to the SQL.
     */
    protected List<Long> handleAssetcatFilter(List<SortField> fieldCfg, long orgId){
        Optional<SortField> find = fieldCfg.stream().filter(f -> f.getSortField().startsWith("assetcat")).findFirst();
        String orderType = "asc";
        if(find.isPresent()){
            orderType = "desc".equalsIgnoreCase(find.get().getSortType()) ? "desc" : "asc";
        }
        SqlBuilder queryRealCardSql = new SqlBuilder();
        queryRealCardSql.append("select fid, fnumber from t_fa_assetcategory where fid in (select distinct fassetcatid from t_fa_card_real where forgid = ?)", new Object[]{orgId});
        queryRealCardSql.append(" order by fnumber " + orderType, new Object[0]);
        DataSet realCardDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fa"), queryRealCardSql);
        List<Long> assetCatList = new ArrayList<>();
        try {
            for (Row row : realCardDataSet) {
                assetCatList.add(row.getLong("fid"));
            }
        } finally {
            realCardDataSet.close();
        }
        return assetCatList;
    }

    /**
     * Sorts by a property named after the first matching sort field, with its prefix and first dot
     * removed. For example, "org.number" with key "org" sorts by "number", and "org.name" sorts by
     * "name". The sort is always ascending first, then the list is reversed for "desc". With no
     * matching field, it falls back to ascending "number".
     */
    private List<Long> buildAndSortFields(List<SortField> fieldCfg, String sortKey, Collection<DynamicObject> vals){
        Optional<SortField> find = fieldCfg.stream().filter(f -> f.getSortField().startsWith(sortKey)).findFirst();
        if(!find.isPresent()){
            return vals.stream().sorted(Comparator.comparing(org -> org.getString("number"))).map(row -> row.getLong("id")).collect(Collectors.toList());
        }
        SortField field = find.get();
        String key = field.getSortField().replaceFirst(sortKey, "").replaceFirst("\\.", "");
        List<Long> collect = vals.stream().sorted(Comparator.comparing(row -> row.getString(key))).map(row -> row.getLong("id")).collect(Collectors.toList());
        String sortType = field.getSortType();
        if("desc".equalsIgnoreCase(sortType)){
            Collections.reverse(collect);
        }
        return collect;
    }

    private List<SortField> getDefaultOrderFields(){
        List<SortField> sortFields = fillDefaultOrderFields(Collections.emptyList());
        return sortFields;
    }

    /**
     * Org goes to the front and period to the second slot, while asset category and number go to
     * the end. Each one is added only if the source list has no equal entry. With an empty source,
     * "fa_rpt_card" gets [org.number, period.number, assetcat.number, number], all ascending.
     * Other reports get the same list without assetcat.number.
     */
    private List<SortField> fillDefaultOrderFields(List<SortField> srcSortFields){
        List<SortField> destSortFields = new ArrayList<>(srcSortFields);
        SortField orgField = new SortField();
        orgField.setSortField("org.number");
        orgField.setSortType("asc");
        if(!srcSortFields.contains(orgField))
            destSortFields.add(0, orgField);
        SortField periodField = new SortField();
        periodField.setSortField("period.number");
        periodField.setSortType("asc");
        if(!srcSortFields.contains(periodField))
            destSortFields.add(1, periodField);
        // Only the card and depreciation reports order by asset category by default.
        if("fa_rpt_card".equals(this.entityId) || "fa_rpt_depreciation".equals(this.entityId)){
            SortField assetcatField = new SortField();
            assetcatField.setSortField("assetcat.number");
            assetcatField.setSortType("asc");
            if(!srcSortFields.contains(assetcatField))
                destSortFields.add(assetcatField);
        }
        SortField numberField = new SortField();
        numberField.setSortField("number");
        numberField.setSortType("asc");
        if(!srcSortFields.contains(numberField))
            destSortFields.add(numberField);
        return destSortFields;
    }

    /**
     * Compares the last index of an "assetcat" field with the last index of a "number" field, both
     * starting at 0. With the card defaults this is 2 > 3, which is false. When no assetcat field
     * exists, it gives 0 > n, which is also false.
     */
    public boolean batchFieldAfterDetailField(){
        int numIndex = 0;
        int assetcatIndex = 0;
        for (int i = 0; i < orderFieldCfg.size(); i++) {
            SortField sortField = orderFieldCfg.get(i);
            if(sortField.getSortField().startsWith("assetcat")){
                assetcatIndex = i;
            }
            if(sortField.getSortField().startsWith("number")){
                numIndex = i;
            }
        }
        return assetcatIndex > numIndex;
    }


    /**
     * Builds the order-by expressions for the detail query of the report.
     * @param usedDetailBatch whether the detail rows are queried in asset category batches
     * @return the order-by expressions
     */
    public String[] getUsedDetailBatchOrderString(boolean usedDetailBatch) {
        // With category batching, every row in a batch shares one category, so ordering by card
        // number alone is enough.
        if("fa_rpt_card".equals(this.entityId)){
            if(usedDetailBatch){
                Optional<SortField> numberField = this.orderFieldCfg.stream().filter(cfg -> cfg.getSortField().startsWith("number")).findFirst();
                if(numberField.isPresent()){
                    return new String[]{"number " + numberField.get().getSortType()};
                }else{
                    return new String[]{"number asc"};
                }
            }else{
                // Without batching, category and number are ordered in the sequence they appear in
                // orderFieldCfg. A "number" prefix also matches any field name beginning with
                // "number".
                List<String> sortList = new ArrayList<>(2);
                for (SortField cfg : this.orderFieldCfg) {
                    if(cfg.getSortField().startsWith("assetcat")){
                        String assetcatOrder = "assetcat.number " + cfg.getSortType();
                        sortList.add(assetcatOrder);
                    }else if(cfg.getSortField().startsWith("number")){
                        String numberOrder = "number " + cfg.getSortType();
                        sortList.add(numberOrder);
                    }
                }
                return sortList.toArray(new String[0]);
            }
        }else if("fa_rpt_depreciation".equals(this.entityId)){
            // Same rules as the card report, written with Optional.map.
            if(usedDetailBatch){
                Optional<SortField> numberField = this.orderFieldCfg.stream().filter(cfg -> cfg.getSortField().startsWith("number")).findFirst();
                String numberOrder = numberField.map(sortField -> "number " + sortField.getSortType()).orElse("number asc");
                return new String[]{numberOrder};
            }else{
                List<String> sortList = new ArrayList<>(2);
                for (SortField cfg : this.orderFieldCfg) {
                    if(cfg.getSortField().startsWith("assetcat")){
                        String assetcatOrder = "assetcat.number " + cfg.getSortType();
                        sortList.add(assetcatOrder);
                    }else if(cfg.getSortField().startsWith("number")){
                        String numberOrder = "number " + cfg.getSortType();
                        sortList.add(numberOrder);
                    }
                }
                return sortList.toArray(new String[0]);
            }
        }else if("fa_rpt_depre_assgin".equals(this.entityId)) {
            if (usedDetailBatch) {
                Optional<SortField> numberField = this.orderFieldCfg.stream().filter(cfg -> cfg.getSortField().startsWith("number")).findFirst();
                // This report reaches the card number through the assentry.copyrealcard path, both
                // with and without batching.
                String numberOrder = numberField.map(sortField -> "assentry.copyrealcard.number " + sortField.getSortType()).orElse("assentry.copyrealcard.number asc");
                return new String[]{numberOrder};
            } else {
                List<String> sortList = new ArrayList<>(2);
                for (SortField cfg : this.orderFieldCfg) {
                    if (cfg.getSortField().startsWith("assetcat")) {
                        String assetcatOrder = "assetcat.number " + cfg.getSortType();
                        sortList.add(assetcatOrder);
                    } else if (cfg.getSortField().startsWith("number")) {
                        String numberOrder = "assentry.copyrealcard.number " + cfg.getSortType();
                        sortList.add(numberOrder);
                    }
                }
                return sortList.toArray(new String[0]);
            }
        }else if("fa_rpt_depre_forecast".equals(this.entityId)){
            List<String> sortList = new ArrayList<>(2);
            for (SortField cfg : this.orderFieldCfg) {
                if(cfg.getSortField().startsWith("assetcat")){
                    String assetcatOrder = "assetcat.number " + cfg.getSortType();
                    sortList.add(assetcatOrder);
                }else if(cfg.getSortField().startsWith("number")){
                    String numberOrder = "number " + cfg.getSortType();
                    sortList.add(numberOrder);
                }
            }
            return sortList.toArray(new String[0]);
        }
        // Any other entity id gets no detail ordering.
        return new String[0];
    }
}
