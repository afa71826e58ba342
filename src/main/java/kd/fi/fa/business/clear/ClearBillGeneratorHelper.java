/*
 * Builds fixed-asset clearing bills and runs checks on them. getAssetBookEntriesByAssetOrg creates
 * one unsaved book entry per asset book of an organisation, and
 * getClearBillHDByClearBillDataAndBookEntries turns those entries plus a ClearBillData into a bill
 * with detail rows. Each detail row's amounts are scaled by the cleared share of the card's
 * quantity and rounded to the base currency's precision. The static checks work on
 * depreciation-use/card pairs keyed as "depreuseId_realCardId", limited to the bill's organisation
 * and clearing period. getCardDepReAdjust gives the latest audited adjustment date per pair, which
 * checkDepAdjustAfterFinCardClear compares with audited clearing bills, and getAdjustClearCard
 * looks for audited clearings flagged as depreciation-adjusting; both format their message through
 * processData.
 */
package kd.fi.fa.business.clear;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.clear.data.ClearBillDetailData;
import kd.fi.fa.business.clear.data.ClearBillHeadData;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.dao.factory.FaClearBillDaoFactory;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.enums.ClearBizStatus;
import kd.fi.fa.business.errorcode.ClearErrorCode;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;

public class ClearBillGeneratorHelper {
    /**
     * Used only by processData, which logs every offending card in batches.
     */
    private static Log logger = LogFactory.getLog(ClearBillGeneratorHelper.class);
    /**
     * Field list for the depreciation adjustment query: the header depreuse plus the entry-row
     * card, aliased to plain names so that the result can be grouped on "depreuse" and "realcard".
     */
    public static final String ADJUST_FILED = new StringBuilder()
            .append("depreuse, ")
            .append(Fa.dot("entryentity", "realcard")).append(" AS ").append("realcard").append(", ")
            .append("auditdate").toString();
    /**
     * Same aliases as ADJUST_FILED but read from the clearing bill's detail rows, so both queries
     * produce pairs that build matching map keys.
     */
    public static final String CLEAR_FILED = new StringBuilder()
            .append(Fa.dot("detail_entry", "depreuse")).append(" AS ").append("depreuse").append(", ")
            .append(Fa.dot("detail_entry", "realcard")).append(" AS ").append("realcard").append(", ")
            .append("auditdate").toString();



    /**
     * Books are ordered by ismainbook DESC, so the main book comes first in the returned array. An
     * organisation with no book throws NO_ASSETBOOK instead of returning an empty array.
     */
    public DynamicObject[] getAssetBookEntriesByAssetOrg(Object assetOrgID){
        DynamicObject[] books = FaAssetBookDaoFactory.getInstance().query(FaDaoOrmImpl.comma("id", "curperiod", "org"),
                new QFilter("org", "=", assetOrgID), "ismainbook DESC");

        if(books == null || books.length == 0)throw new KDBizException(ClearErrorCode.NO_ASSETBOOK);

        DynamicObject[] bookEntries = new DynamicObject[books.length];
        for (int idx=0;idx<books.length;idx++) {
            DynamicObject book = books[idx];
            Object currPeriod = book.get("curperiod");
            // A fresh empty entry is made on each pass, so each book gets its own object carrying
            // that book and its current period.
            DynamicObject entry = FaBaseDaoFactory.getInstance("fa_clearentry_entity").getEmptyDynamicObject();
            entry.set("fid", 0);
            entry.set("assetbook",book);
            entry.set("period",currPeriod);
            bookEntries[idx] = entry;
        }

        return bookEntries;
    }
    //根据modelData中的DetailDataMap为bill实体赋值
    public DynamicObject getClearBillHDByClearBillDataAndBookEntries(ClearBillData data,DynamicObject[] bookEntries){
        // The caller passes book entries from getAssetBookEntriesByAssetOrg; detail lists in the
        // data are matched to them by the asset book's primary key. Header fields are copied from
        // the head data, and the bill is returned unsaved.
        DynamicObject clearBill = FaClearBillDaoFactory.getInstance().getEmptyDynamicObject();
        ClearBillHeadData headData = data.getHeadData();
        clearBill.set("reason",headData.getReason());
        clearBill.set("org",FaBillDaoFactory.getInstance("bos_org").queryOne(headData.getOrgID()));
        clearBill.set(FaDaoOrmImpl.id("changemode"),headData.getChangeModeID());
        clearBill.set("srcbill",headData.getSourceBillID());
        clearBill.set("billstatus",headData.getBillStatus());
        // Split and merge sources set hasvoucher here and also skip the source link row at the end
        // of this method.
        boolean isFromSplitOrMergeBill = "fa_assetsplitbill".equals(data.getSrcEntityName()) ||
                "fa_mergebill".equals(data.getSrcEntityName());
        if(isFromSplitOrMergeBill )
        {
            clearBill.set("hasvoucher", true);// 需要关联生成凭证
        }
        clearBill.set("clearsource",headData.getClearSource());
        clearBill.set("cleardate",headData.getClearDate());
        clearBill.set("createtime",headData.getCreateTime());
        clearBill.set("creator",Long.valueOf(headData.getCreatorId()));
        // The period is read back from bd_period and only its id is stored on the bill.
        DynamicObject periodDy = QueryServiceHelper.queryOne("bd_period", "id", new QFilter[]{
                new QFilter("id", "=", headData.getClearPeriod())
        });

        clearBill.set("clearperiod_id", periodDy.getLong("id"));
        Map<Object, List<ClearBillDetailData>> detailDataMap = data.getDetailDataMap();
        Collection<List<ClearBillDetailData>> detailDatas = detailDataMap.values();



        //设置转卡片金额精度后的表体
        Set realIdSet = new HashSet();
        // Card ids are gathered across all books into sets, so each real and financial card is
        // loaded once in a single bulk call.
        Set finIdSet = new HashSet();
        for (List<ClearBillDetailData> detailDataLst:detailDatas) {
            for (ClearBillDetailData detailData:detailDataLst) {
                realIdSet.add(detailData.getRealCardID());
                finIdSet.add(detailData.getFinCardID());
            }
        }

        DynamicObject[] realCards = BusinessDataServiceHelper.load(realIdSet.toArray(), EntityMetadataCache.getDataEntityType("fa_card_real"));
        DynamicObject[] finCards = BusinessDataServiceHelper.load(finIdSet.toArray(), EntityMetadataCache.getDataEntityType("fa_card_fin"));
        // Lookup maps keyed by primary key, so each detail row can find its loaded card by id.
        Map<Object, DynamicObject> realMap = Stream.of(realCards).collect(Collectors.toMap(v -> v.getPkValue(), v -> v));
        Map<Object, DynamicObject> finMap = Stream.of(finCards).collect(Collectors.toMap(v -> v.getPkValue(), v -> v));

        DynamicObjectCollection clearDetailCol = (DynamicObjectCollection)clearBill.get("detail_entry");
        //源单是租赁合同，清理单表体由合同和账簿决定，不应该是卡片；
        String srcEntityName = data.getSrcEntityName();
        boolean isLease = false;
        if ("fa_lease_contract".equals(srcEntityName)){
            isLease = true;
        }
        // Books are walked in array order, and each book's detail rows are numbered separately.
        for (DynamicObject bookEntry:bookEntries) {
            List<ClearBillDetailData> detailDataList = detailDataMap.get(bookEntry.getDynamicObject("assetbook").getPkValue());
            // A book with no selected details is skipped for a lease-contract source. For any
            // other source the loop stops here, so later books get no rows.
            if(detailDataList==null){//没有选中的按账簿清理
                if (isLease){
                    continue;//来源于租赁合同的清理单，必然有一个账簿；
                }
                break;
            }
            // Row sequence restarts at 1 for every book.
            int seq = 1;

            //查询币别
            Set<Object> currencyIdSet = new HashSet<>(detailDataList.size());
            // Currencies are queried once per book for the distinct base currencies in that book's
            // detail rows. The map is keyed by the long id that getBaseCurrencyID is looked up
            // with.
            currencyIdSet = detailDataList.stream().map(v -> v.getBaseCurrencyID()).collect(Collectors.toSet());
            DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency", "id,amtprecision", new QFilter[]{
                    new QFilter("id", "in", currencyIdSet)
            });

            Map<Long,DynamicObject> currencyMap = new HashMap<>(currencys.size());
            for (DynamicObject currency:currencys) {
                currencyMap.put(currency.getLong("id"),currency);
            }

            for (ClearBillDetailData detailData : detailDataList) {
                DynamicObject basecurrency = currencyMap.get(detailData.getBaseCurrencyID());
                DynamicObject clearDetail = new DynamicObject(clearDetailCol.getDynamicObjectType());
                DynamicObject realCardDy = realMap.get(detailData.getRealCardID());
                DynamicObject finCardDy = finMap.get(detailData.getFinCardID());
                //清理数量/资产数量
                BigDecimal assetQty = realCardDy.getBigDecimal("assetamount");
                // Clearing ratio is the clear quantity over the card's asset quantity, at 10
                // decimals with half-up rounding. For example, clearing 1 of 4 gives 0.2500000000.
                // When the asset quantity is exactly 1, the ratio is forced to 1.
                BigDecimal rate = assetQty.compareTo(BigDecimal.ONE) == 0?BigDecimal.ONE:detailData.getClearQty().divide(assetQty, 10,BigDecimal.ROUND_HALF_UP);
                BigDecimal originalVal = detailData.getOriginalVal();
                BigDecimal addupDepre = detailData.getAddupDepre();
                BigDecimal decVal = detailData.getDecVal();
                BigDecimal netAmount = detailData.getNetAmount();
                BigDecimal preresidualval = detailData.getPreresidualval();
                Date bizDate = detailData.getBizDate();
                // Amounts are scaled only for a partial clear. For example, an original value of
                // 1000 at ratio 0.25 becomes 250.
                if(rate.compareTo(BigDecimal.ONE)!=0){
                    originalVal=originalVal.multiply(rate);
                    addupDepre=addupDepre.multiply(rate);
                    decVal=decVal.multiply(rate);
                    netAmount=netAmount.multiply(rate);
                    preresidualval=preresidualval.multiply(rate);
                }
                // Rounding comes after scaling, so every stored amount carries the base currency's
                // amount precision.
                originalVal=FaCurrencyUtil.parseByCurAmtPrecision(basecurrency,originalVal);
                addupDepre=FaCurrencyUtil.parseByCurAmtPrecision(basecurrency,addupDepre);
                decVal=FaCurrencyUtil.parseByCurAmtPrecision(basecurrency,decVal);
                netAmount=FaCurrencyUtil.parseByCurAmtPrecision(basecurrency,netAmount);
                preresidualval=FaCurrencyUtil.parseByCurAmtPrecision(basecurrency,preresidualval);
                clearDetail.set("Seq",seq);
                clearDetail.set("assetvalue",originalVal);
                clearDetail.set("addupdepre",addupDepre);
                clearDetail.set("decval",decVal);
                clearDetail.set("netamount",netAmount);
                clearDetail.set("preresidualval",preresidualval);

                clearDetail.set("clearrate",rate);
                // "1" marks a full clear and "2" a partial one, decided by whether the ratio
                // equals 1.
                String isclearAll = "1";//1 全部 2部分
                if (rate.compareTo(BigDecimal.ONE) != 0){
                    isclearAll = "2";
                }
                clearDetail.set("isclearall",isclearAll);
                clearDetail.set("number",realCardDy.getString("number"));
                clearDetail.set("basecurrency_id",detailData.getBaseCurrencyID());
                clearDetail.set("fincard",finCardDy);
                clearDetail.set("clearincome",detailData.getClearIncome());
                clearDetail.set("measureunit",detailData.getMeasureunit());
                // Links the row to its book entry through that entry's primary key.
                clearDetail.set("entry",bookEntry.getPkValue());
                clearDetail.set("realcard",realCardDy);
                clearDetail.set("assetqty",assetQty);
                clearDetail.set("clearqty",detailData.getClearQty());
                clearDetail.set("clearfare",detailData.getClearFare());
                clearDetail.set("remark",detailData.getRemark());
                clearDetail.set("depreuse_id",detailData.getDepreuseID());
                // The business date is truncated to the start of its day. When the detail has no
                // date, the start of the clearing date is used instead.
                clearDetail.set("bizdate",bizDate==null?DateUtil.getCurrentDayStart(headData.getClearDate()):DateUtil
                        .getCurrentDayStart(bizDate));//默认清理当天零时
                clearDetail.set("bizstatus", ClearBizStatus.READY.name());
                clearDetailCol.add(clearDetail);
                seq++;
            }

        }
        // Split and merge sources return here, without a source link row.
        if( isFromSplitOrMergeBill ){
            return clearBill;
        }
        DynamicObjectCollection billHeads = clearBill.getDynamicObjectCollection("billhead_lk");
        DynamicObject billHead = billHeads.addNew();
        // A dispatch-in source is linked through the fa_dispatch table definition.
        if("fa_dispatch_in".equals(srcEntityName)){
            srcEntityName = "fa_dispatch";
        }
        // A single link row records the source table id and uses the source bill id as both the
        // bill id and the row id.
        Long srcTableId = EntityMetadataCache.loadTableDefine(srcEntityName, srcEntityName).getTableId();
        billHead.set("seq",1);
        billHead.set("billhead_lk_stableid",srcTableId);
        billHead.set("billhead_lk_sbillid",clearBill.get("srcbill"));
        billHead.set("billhead_lk_sid",clearBill.get("srcbill"));
        return clearBill;
    }


    /**
     * 获取清理单中卡片-折旧调整单
     * @return map {折旧用途id_卡片id : 日期 }
     */
    public static Map<String, Date> getCardDepReAdjust(DynamicObject bill){
        // Builds a map from each pair on this bill to the latest audit date of an audited
        // depreciation adjustment bill in the same organisation and clearing period. An empty map
        // means no adjustment was found.
        DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");

        // Groups the bill's own cards by depreciation use. The query filters only by card, so this
        // map is later used to keep exact pairs only.
        Map<Long, Set<Long>> clearMap = new HashMap<>(8);
        for (DynamicObject clearEntry : clearEntries) {
            Long depReUseId = clearEntry.getLong(Fa.join("_", "depreuse", "id"));
            Long realCardId = clearEntry.getLong(Fa.dot("realcard", "id"));
            Set<Long> realCardIdSet = clearMap.get(depReUseId);
            if (realCardIdSet == null || realCardIdSet.isEmpty()) {
                realCardIdSet = new HashSet<>(FaUtils.getInitialCapacity43((clearEntries.size())));
                clearMap.put(depReUseId, realCardIdSet);
            }
            realCardIdSet.add(realCardId);
        }
        Object orgId = bill.get(Fa.dot("org", "id"));
        long clearPeriod = bill.getLong(Fa.dot("clearperiod", "id"));
        // Distinct card ids from all detail rows, used as the "in" filter of the adjustment query.
        Set<Long> realCardIds = clearEntries.stream().map(v -> v.getLong(Fa.dot("realcard", "id"))).collect(Collectors.toSet());
        QFilter[] filters = new QFilter[]{
                new QFilter("billstatus", "=", "C"),
                new QFilter("org", "=", orgId),
                new QFilter("period", "=", clearPeriod),
                new QFilter(Fa.dot("entryentity", "realcard"), "in", realCardIds)
        };
        // 查询符合条件的调整单数据，group by 折旧用途 + 卡片，max 审核日期
        DataSet dataSet = QueryServiceHelper.queryDataSet("FaClearBillSaveValidator.checkCardDepReAdjust", "fa_depreadjustbill", ADJUST_FILED, filters, null);
        Map<String, Date> map = new HashMap<>(16);
        // With no matching adjustment, the data set is closed and an empty map is returned.
        if (dataSet.isEmpty()) {
            dataSet.close();
            return map;
        }
        // Grouping by pair with max audit date keeps only the latest adjustment per depreciation
        // use and card.
        DataSet processData = dataSet.groupBy(new String[]{"depreuse", "realcard"}).max("auditdate").finish();
        for (Row row : processData) {
            Long depReUse = row.getLong("depreuse");
            Set<Long> realCardSet = clearMap.get(depReUse);
            Long realCard = row.getLong("realcard");
            // Rows whose depreciation use and card pair is not on this bill are dropped, even if
            // the card itself is on the bill.
            if (realCardSet == null || realCardSet.isEmpty() || !realCardSet.contains(realCard)) {
                continue;
            }
            map.put(depReUse + "_" +realCard, row.getDate("auditdate"));
        }
        // The grouped set and the source set are both closed once the rows are read.
        processData.close();
        dataSet.close();
        return map;
    }

    /**
     * 校验清理单中的卡片，折旧调整单在卡片被清理单清理后是否做了调整
     */
    public static String checkDepAdjustAfterFinCardClear(DynamicObject bill, Map<String, Date> checkResult){

        // Expects the map returned by getCardDepReAdjust. It returns an empty string when no
        // clearing is newer than its adjustment, and otherwise the message built by processData.
        DynamicObjectCollection clearDetailEntry = bill.getDynamicObjectCollection("detail_entry");
        Set<String> keySet = checkResult.keySet();
        Set<Long> realCardIdSet = new HashSet<>(16);
        // Keys have the form "depreuseId_realCardId", so index 1 holds the card. For example,
        // "12_34" yields card 34.
        for (String key : keySet) {
            String[] ids = key.split("_");
            //depreuseId + "_" + realCardId
            realCardIdSet.add(Long.valueOf(ids[1]));
        }
        long clearPeriodId = bill.getLong(Fa.dot("clearperiod", "id"));
        Object orgId = bill.get("org_id");
        // Audited clearing bills of the same organisation and clearing period that contain any of
        // those cards.
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("billstatus", "=", "C"),
                new QFilter("clearperiod", "=", clearPeriodId),
                new QFilter(Fa.dot("detail_entry", "realcard"), "in", realCardIdSet)
        };
        // 查询同期间已审核的清理单
        DataSet clearDataSet = QueryServiceHelper.queryDataSet("FaClearBillSaveValidator.checkDepAdjustAfterFinCardClear", "fa_clearbill", CLEAR_FILED, filters, "auditdate DESC");

        Map<String, Date> map = new HashMap<>(16);
        if (clearDataSet.isEmpty()) {
            clearDataSet.close();
            return "";
        }
        // Keeps the ungrouped set so it can be closed after the variable is replaced by the
        // grouped result.
        DataSet sourceDataSet = clearDataSet;
        // Gives the latest clearing audit date for each pair.
        clearDataSet = clearDataSet.groupBy(new String[]{"depreuse", "realcard"}).max("auditdate").finish();
        for (Row row : clearDataSet) {
            map.put(row.get("depreuse") + "_" + row.get("realcard"), row.getDate("auditdate"));
        }
        clearDataSet.close();
        sourceDataSet.close();

        Map<Long, Set<Long>> adjustAfterClear = new HashMap<>(16);
        if (map.isEmpty()) {
            return "";
        }
        Set<Map.Entry<String, Date>> clearEntries = map.entrySet();
        for (Map.Entry<String, Date> clearEntry : clearEntries) {
            Date adjustDate = checkResult.get(clearEntry.getKey());
            // A pair is kept only when it has an adjustment date and its clearing date is strictly
            // later. For example, adjusted on the 5th and cleared on the 10th is kept, while equal
            // dates are skipped.
            if (adjustDate == null || !clearEntry.getValue().after(adjustDate)) {
                continue;
            }
            String[] split = clearEntry.getKey().split("_");
            Long depReUseId = Long.parseLong(split[0]);
            Long realCardId = Long.parseLong(split[1]);
            Set<Long> realCardSet = adjustAfterClear.get(depReUseId);
            if (realCardSet == null || realCardSet.isEmpty()) {
                realCardSet = new HashSet<>();
                adjustAfterClear.put(depReUseId, realCardSet);
            }
            realCardSet.add(realCardId);
        }

        if (adjustAfterClear.isEmpty()) {
            return "";
        }
        Set<String> msgSet = new HashSet<>(16);
        // Messages are built from this bill's rows whose pair is flagged, as "number:
        // depreciation-use name". The set removes duplicates.
        for (DynamicObject detailEntry : clearDetailEntry) {
            Long realCardId = detailEntry.getLong(Fa.dot("realcard", "id"));
            Long depReUseId = detailEntry.getLong(Fa.dot("depreuse", "id"));
            if (adjustAfterClear.get(depReUseId) == null || !adjustAfterClear.get(depReUseId).contains(realCardId)) {
                continue;
            }
            msgSet.add(detailEntry.getString("number") + ": " + detailEntry.get("depreuse.name"));
        }
        return processData(msgSet);
    }

    /**
     * Returns an empty string for an empty set. Otherwise it fills the localized template with the
     * messages joined by ";".
     */
    private static String processData(Set<String> msgSet) {
        String msg = "";
        int msgTotalNumber = msgSet.size();
        if (msgTotalNumber > 0) {
            int logBatchNumber = 100;
            if (msgTotalNumber > logBatchNumber) {
                // Number of log batches of 100. For example, 250 messages produce three log lines
                // holding 100, 100 and 50.
                int number = (int) Math.ceil((float) msgTotalNumber / (float) logBatchNumber);
                ArrayList<String> msgList = new ArrayList<>(msgSet);
                int fromIndex;
                int toIndex;
                for (int i = 0; i < number; i++) {
                    fromIndex = i * logBatchNumber;
                    toIndex = Math.min(((i + 1) * logBatchNumber), msgTotalNumber);
                    logger.info(String.format("以下的卡片在折旧调整后已做清理单，不允许再做操作：%s", Arrays.toString(msgList.subList(fromIndex, toIndex).toArray())));
                }
                // Above 100 messages, only the first 100 plus "......" go into the returned text.
                // They are put back into a set, so the join follows set iteration order.
                List<String> returnMsgList = msgList.subList(0, logBatchNumber);
                returnMsgList.add("......");
                msgSet = new HashSet<>(returnMsgList);
            }
            Optional<String> msgOptional = Optional.of(String.join(";", msgSet));
            msg = String.format(ResManager.loadKDString("选择的卡片在折旧调整后已做清理单，不允许操作：%s。", "ClearBillGeneratorHelper_0", "fi-fa-business"), msgOptional.get());
        }
        return msg;
    }

    /**
     * 判断指定账簿和卡片的折旧，是否存在调整并清理的清理单
     */
    public static String getAdjustClearCard(DynamicObject bill) {
        // Reports which rows of this bill share a depreciation use and card with an audited
        // clearing bill of the same organisation and period that has the adjust-depreciation flag
        // set to "1".
        DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");
        Set<Long> clearRealCardIds = clearEntries.stream().map(v -> v.getLong(Fa.dot("realcard",  "id"))).collect(Collectors.toSet());
        long orgId = bill.getLong(Fa.id("org"));
        long clearPeriodId = bill.getLong(Fa.id("clearperiod"));
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("billstatus", "=", "C"),
                new QFilter(Fa.dot("detail_entry", "isadjustdepre"), "=", "1"),
                new QFilter("clearperiod", "=", clearPeriodId),
                new QFilter(Fa.dot("detail_entry", "realcard"), "in", clearRealCardIds)
        };
        String clearFiled = new StringBuilder()
                .append(Fa.dot("detail_entry", "depreuse")).append(" AS ").append("depreuse").append(", ")
                .append(Fa.dot("detail_entry", "realcard")).append(" AS ").append("realcard").toString();
        // 查询已调整折旧的清理单数据
        DataSet clearDataSet = QueryServiceHelper.queryDataSet("ClearBillGeneratorHelper.getAdjustClearCard", "fa_clearbill", clearFiled, filters, null);
        // With no such clearing bill, an empty string is returned.
        if (clearDataSet.isEmpty()) {
            return StringUtils.getEmpty();
        }
        Set<String> existsData = new HashSet<>(16);
        // Collects the "depreuseId_realCardId" key of each matching clearing row, so the lookups
        // below match exact pairs.
        for (Row row : clearDataSet) {
            existsData.add(row.getLong("depreuse") + "_" +row.getLong("realcard"));
        }
        if (existsData.isEmpty()) {
            return StringUtils.getEmpty();
        }
        Set<String> msgSet = new HashSet<>(16);
        // Each bill row whose pair was found adds one "number: depreciation-use name" message,
        // which processData then formats.
        for (DynamicObject clearEntry : clearEntries) {
            long realCardId = clearEntry.getLong(Fa.dot("realcard", "id"));
            long depReUseId = clearEntry.getLong(Fa.dot("depreuse", "id"));
            String key = depReUseId + "_" + realCardId;
            if (!existsData.contains(key)) {
                continue;
            }
            msgSet.add(clearEntry.getString("number") + ": " + clearEntry.getString(Fa.dot("depreuse", "name")));
        }
        return processData(msgSet);
    }
}
