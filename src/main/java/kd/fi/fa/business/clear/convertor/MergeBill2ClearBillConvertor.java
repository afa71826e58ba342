/*
 * Builds clearing-bill data for the source assets consumed by an asset merge bill. The header
 * takes the merge date, merge period and a fixed change mode straight from the bill, with no book
 * lookup. setDetailData collects the out real cards of the first in-entry, resolves their fin
 * cards with queryFinCards and groups them by asset book. setDetailDataByBook then picks the
 * in-entry for that book and matches each fin card to its out entry by fin card id.
 */
package kd.fi.fa.business.clear.convertor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.BillStatus;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.clear.data.ClearBillDetailData;
import kd.fi.fa.business.clear.data.ClearBillHeadData;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 资产合并单转核算单转换器
 */
public class MergeBill2ClearBillConvertor extends AbstractBill2ClearBillConvertor implements IClearBillConvertor {

    @Override
    protected void setHeadData(DynamicObject bill, ClearBillData data) {
        data.setSrcEntityName("fa_mergebill");
        ClearBillHeadData headData = new ClearBillHeadData();
        Date mergeDate = bill.getDate("mergedate");
        String mergeDateStr = DateUtil.getShortDate().format(mergeDate);
        // %s资产合并。
        headData.setReason(String.format(ResManager.loadKDString("%s资产合并。", "MergeBill2ClearBillConvertor_0", "fi-fa-business", new Object[0]), mergeDateStr));
        headData.setOrgID(pk(bill.getDynamicObject("org")));
        // The change mode is a fixed id here rather than read from configuration or from the bill.
        headData.setChangeModeID(21);
        headData.setSourceBillID(bill.getPkValue());
        headData.setBillStatus(BillStatus.A);
        headData.setClearSource(FaClearSourceEnum.MERGE);
        // The clear date and period come directly from the bill, so unlike the dispatch and lease
        // convertors they are not adjusted to the main book's dates.
        headData.setClearDate(mergeDate);
        headData.setClearPeriod(bill.getLong(Fa.id("mergeperiod")));
        headData.setCreatorId(ContextUtil.getUserId());
        headData.setCreateTime(Calendar.getInstance().getTime());
        data.setHeadData(headData);
    }

    @Override
    protected void setDetailData(DynamicObject bill, ClearBillData data) {
        Map<Object, List<ClearBillDetailData>> detailDataMap = new HashMap(8);
        DynamicObjectCollection inEntryEntity = bill.getDynamicObjectCollection("inentryentity");
        // Real card ids come only from the first in-entry's out entries, so the bill needs at
        // least one in-entry; get(0) throws on an empty collection.
        DynamicObject inEntry = (DynamicObject)inEntryEntity.get(0);
        DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
        // Duplicate master ids collapse in the set before the fin card query.
        Set<Object> realCardIds = (Set)outEntryEntity.stream().map((v) -> {
            return v.get("OUTREALCARDMASTERID");
        }).collect(Collectors.toSet());
        DynamicObject[] finCards = this.queryFinCards(realCardIds);
        // An empty query result leaves an empty detail map on data.
        if (finCards.length == 0) {
            data.setDetailDataMap(detailDataMap);
            return;
        }
        // 按账簿分组，获取所有的原资产
        Map<Object, List<DynamicObject>> group = Stream.of(finCards).collect(Collectors.groupingBy((v) -> {
            // Groups are keyed by the asset book's primary key, which setDetailDataByBook later
            // compares as a long with each in-entry's book id.
            return v.getDynamicObject("assetbook").getPkValue();
        }));

        // 遍历各个账簿的财务卡片，填入生成多条明细行
        Set<Map.Entry<Object, List<DynamicObject>>> entrySet = group.entrySet();
        for (Map.Entry<Object, List<DynamicObject>> entry : entrySet) {
            detailDataMap.putAll(this.setDetailDataByBook(entry.getKey(), entry.getValue(), bill));
        }
        data.setDetailDataMap(detailDataMap);
    }

    /**
     * 生成每个账簿下的核算单明细数据
     */
    private Map<Object, List<ClearBillDetailData>> setDetailDataByBook(Object bookId, List<DynamicObject> finCards, DynamicObject bill) {
        Date mergeDate = bill.getDate("mergedate");
        DynamicObjectCollection inEntryEntity = bill.getDynamicObjectCollection("inentryentity");
        // The first in-entry is the fallback. The loop replaces it with the first in-entry whose
        // in fin card belongs to this book: for bookId 5 and in-entries on books 3 and 5, the
        // second one is used. If none matches, the first stays.
        DynamicObject entry = (DynamicObject)inEntryEntity.get(0);
        for (DynamicObject inEntry : inEntryEntity) {
            long inAssetBookId = inEntry.getDynamicObject("infincard").getLong(Fa.id("assetbook"));
            // bookId is compared through its string form, so it must print as a plain long.
            if (Long.parseLong(bookId.toString()) == inAssetBookId) {
                entry = inEntry;
                break;
            }
        }

        Map<Object, List<ClearBillDetailData>> detailDataMap = new HashMap(8);
        DynamicObjectCollection outEntryEntity = entry.getDynamicObjectCollection("outentryentity");
        // Keyed by out fin card id; Collectors.toMap throws IllegalStateException if two out
        // entries share the same fin card id.
        Map<Long, DynamicObject> finCardId2OutEntry = (Map)outEntryEntity.stream().collect(Collectors.toMap((v) -> {
            return v.getLong(Fa.id("outfincard"));
        }, (v) -> {
            return v;
        }));
        for (DynamicObject finCard : finCards) {
            Long finCardId = finCard.getLong("id");
            DynamicObject outEntry = finCardId2OutEntry.get(finCardId);
            // Fin cards found through the real cards but absent from this in-entry's out entries
            // get no row.
            if (outEntry == null) {
                continue;
            }
            ClearBillDetailData detailData = new ClearBillDetailData();
            // Quantity and unit come from the out entry's real card, so each row clears that
            // card's full asset amount; income and fare start at zero.
            DynamicObject realCard = outEntry.getDynamicObject("outrealcard");
            detailData.setRealCardID(realCard.getPkValue());
            detailData.setFinCardID(finCard.getPkValue());
            detailData.setDepreuseID(pk(finCard.getDynamicObject("depreuse")));
            detailData.setClearQty(realCard.getBigDecimal("assetamount"));
            detailData.setMeasureunit(realCard.getDynamicObject("unit"));
            detailData.setClearIncome(BigDecimal.ZERO);
            detailData.setClearFare(BigDecimal.ZERO);
            // 账簿金额
            detailData.setOriginalVal(finCard.getBigDecimal("originalval"));
            detailData.setAddupDepre(finCard.getBigDecimal("accumdepre"));
            detailData.setDecVal(finCard.getBigDecimal("decval"));
            detailData.setNetAmount(finCard.getBigDecimal("netamount"));
            detailData.setPreresidualval(finCard.getBigDecimal("preresidualval"));
            detailData.setBaseCurrencyID(pk(finCard.getDynamicObject(FaDaoOrmImpl.dot("assetbook", "basecurrency"))));
            // Every row is dated with the merge date and filed under bookId, so the returned map
            // has at most one key.
            detailData.setBizDate(mergeDate);
            if (detailDataMap.containsKey(bookId)) {
                detailDataMap.get(bookId).add(detailData);
            } else {
                List<ClearBillDetailData> detailDetailList = new ArrayList(8);
                detailDetailList.add(detailData);
                detailDataMap.put(bookId, detailDetailList);
            }
        }
        return detailDataMap;
    }
}
