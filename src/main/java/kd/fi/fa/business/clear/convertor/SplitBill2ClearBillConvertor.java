/*
 * Converts an asset split bill into clear bill data. setHeadData fills the head: a localized
 * reason built from the split date, the org, change mode 21, the source bill id, status A, the
 * split clear source, the clear date and period, the creator and the creation time. setDetailData
 * finds the financial cards behind the split real card and asks setDetailDataByBook for one detail
 * row per card. It merges those rows into a map keyed by asset book id.
 */
package kd.fi.fa.business.clear.convertor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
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
 * 资产拆分清理单转换器
 */
public class SplitBill2ClearBillConvertor extends AbstractBill2ClearBillConvertor implements IClearBillConvertor {

    @Override
    protected void setHeadData(DynamicObject bill, ClearBillData data) {
        // Records the asset split bill as the source entity so the clear bill can point back to
        // its origin.
        data.setSrcEntityName("fa_assetsplitbill");
        //设置单据头数据
        ClearBillHeadData headData = new ClearBillHeadData();
        Date splitDate = bill.getDate("splitdate");
        // The split date is formatted with the short date pattern and put into the localized
        // reason text, so the reason and the clear date always show the same day.
        String splitDateStr = DateUtil.getShortDate().format(splitDate);
        //拆分日期%s资产拆分。
        headData.setReason(String.format(ResManager.loadKDString("%s\u8d44\u4ea7\u62c6\u5206\u3002", "SplitBill2ClearBillConvertor_0", "fi-fa-business", new Object[0]), splitDateStr));
        // Only the org's primary key is stored, taken through the inherited pk helper.
        headData.setOrgID(pk(bill.getDynamicObject("org")));
        headData.setChangeModeID(21);//固定值21，资产变更类别id
        // Keeps the split bill's primary key so the clear bill can be traced to the bill that
        // produced it.
        headData.setSourceBillID(bill.getPkValue());
        headData.setBillStatus(BillStatus.A);
        headData.setClearSource(FaClearSourceEnum.SPLIT);
        headData.setClearDate(splitDate);
        // Fa.id turns the key into the id property of the split period reference, so only the
        // period's key is stored.
        headData.setClearPeriod(bill.getLong(Fa.id("splitperiod")));
        headData.setCreatorId(ContextUtil.getUserId());
        // The creation time is the current time of the running JVM at conversion, not a value
        // taken from the bill.
        headData.setCreateTime(Calendar.getInstance().getTime());
        data.setHeadData(headData);
    }

    @Override
    protected void setDetailData(DynamicObject bill, ClearBillData data) {
        // Keyed by asset book id; each value is the list of detail rows for that book.
        Map<Object, List<ClearBillDetailData>> detailDataMap = new HashMap<>(8);
        DynamicObject splitCard = bill.getDynamicObject("split_realcard");
        Set<Object> realCardIds = new HashSet<>(2);
        // Financial cards are looked up by the real card's master id, not its own primary key; the
        // set always holds exactly this one id.
        realCardIds.add(splitCard.get("masterid"));
        DynamicObject[] finCards = queryFinCards(realCardIds);
        // With no financial cards an empty map is still set, so consumers find no detail rows
        // rather than a missing map.
        if (finCards.length == 0) {
            data.setDetailDataMap(detailDataMap);
            return;
        }
        for (DynamicObject finCard : finCards) {
            Object assetBookId = finCard.getDynamicObject("assetbook").getPkValue();
            // putAll replaces entries with the same key, so if two financial cards share a book,
            // the later card's row list is the one kept for that book.
            detailDataMap.putAll(setDetailDataByBook(assetBookId, finCard, bill));
        }
        data.setDetailDataMap(detailDataMap);
    }

    /**
     * 获取清理单分录数据
     */
    private Map<Object, List<ClearBillDetailData>> setDetailDataByBook(Object bookId, DynamicObject finCard, DynamicObject bill) {
        // Builds exactly one detail row for the book. Quantity and unit come from the real card,
        // the amounts from the financial card, and income and fare start at zero.
        Date splitDate = bill.getDate("splitdate");
        ClearBillDetailData detailData = new ClearBillDetailData();
        //拆分卡片
        DynamicObject realCard = bill.getDynamicObject("split_realcard");
        detailData.setRealCardID(realCard.getPkValue());
        detailData.setFinCardID(finCard.getPkValue());
        detailData.setDepreuseID(pk(finCard.getDynamicObject("depreuse")));
        //资产清理数量
        detailData.setClearQty(realCard.getBigDecimal("assetamount"));
        //计量单位
        detailData.setMeasureunit(realCard.getDynamicObject("unit"));
        //资产清理收入
        detailData.setClearIncome(BigDecimal.ZERO);
        //资产清理费用
        detailData.setClearFare(BigDecimal.ZERO);
        //资产原值
        detailData.setOriginalVal(finCard.getBigDecimal("originalval"));
        //累计折旧
        detailData.setAddupDepre(finCard.getBigDecimal("accumdepre"));
        //减值准备
        detailData.setDecVal(finCard.getBigDecimal("decval"));
        //资产净值
        detailData.setNetAmount(finCard.getBigDecimal("netamount"));
        //上期预计净残值
        detailData.setPreresidualval(finCard.getBigDecimal("preresidualval"));
        // The base currency is read through the path assetbook.basecurrency on the financial card,
        // so it is the currency of that card's book.
        detailData.setBaseCurrencyID(pk(finCard.getDynamicObject(FaDaoOrmImpl.dot("assetbook", "basecurrency"))));
        // The business date is the split date, matching the head's clear date.
        detailData.setBizDate(splitDate);
        Map<Object, List<ClearBillDetailData>> detailDataMap = new HashMap<>(2);
        List<ClearBillDetailData> detailDetailList = new ArrayList<>(2);
        detailDetailList.add(detailData);
        // Wrapped as a single-entry map so the caller can merge it with putAll.
        detailDataMap.put(bookId, detailDetailList);
        return detailDataMap;
    }

}
