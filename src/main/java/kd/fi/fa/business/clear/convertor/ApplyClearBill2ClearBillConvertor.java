/*
 * Converts a clear application bill (fa_clearapplybill) into ClearBillData with the APPLY clear
 * source. Head data comes from the bill plus the org's main asset book, which supplies the clear
 * period and a lower bound for the clear date. Detail data is built from the financial cards found
 * for the entry rows' real cards, grouped by asset book. Each detail takes quantity, income, fare
 * and unit from its matching entry. setDetailData reads the head's clear date, so it relies on
 * convert calling setHeadData first.
 */
package kd.fi.fa.business.clear.convertor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.clear.data.ClearBillDetailData;
import kd.fi.fa.business.clear.data.ClearBillHeadData;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.DateUtil;

public class ApplyClearBill2ClearBillConvertor extends AbstractBill2ClearBillConvertor implements IClearBillConvertor {
    @Override
    protected void setHeadData(DynamicObject bill, ClearBillData data) {
		data.setSrcEntityName("fa_clearapplybill");
        ClearBillHeadData headData = new ClearBillHeadData();
        headData.setBillNo(bill.getString("billno"));
        headData.setReason(bill.getString("reason"));
        headData.setOrgID(pk(bill.getDynamicObject("org")));
        headData.setChangeModeID(pk(bill.getDynamicObject("changemode")));
        headData.setSourceBillID(bill.getPkValue());
        // The new bill starts in status A whatever the application's status, and the creator is
        // copied from the application.
        headData.setBillStatus(BillStatus.A);
        headData.setClearSource(FaClearSourceEnum.APPLY);
        headData.setCreatorId(bill.getLong("creator_id"));

        // The org key is cast to Long, so a key of another type fails here; an org with no main
        // book ends in a KDBizException.
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg((Long) headData.getOrgID());
        if (mainBook != null) {
            // The genclearbill_datetype parameter is read with all three leading arguments null.
            // When it is true the application's cleardate is used, otherwise its auditdate.
            boolean genClearBillByApplyDate = FaBillParamUtils.getBooleanValue(null, null, null, "genclearbill_datetype");
            Date begindate = (Date) mainBook.get("begindate");
            Date clearDate = bill.getDate("auditdate");
            if (genClearBillByApplyDate){
                clearDate = bill.getDate("cleardate");
            }
            // The clear date never falls before the book's begin date. The clear period is always
            // the book's current period, whatever the date turns out to be.
            if (clearDate.before(begindate)) {
                clearDate = begindate;
            }
            headData.setClearPeriod(mainBook.getLong("curperiod"));
            // The time of day is dropped, so the stored clear date is midnight of that day.
            clearDate = DateUtil.stripTime(clearDate);
            headData.setClearDate(clearDate);
            headData.setCreateTime(Calendar.getInstance().getTime());
            data.setHeadData(headData);
            return;
        }
        throw new KDBizException(ResManager.loadKDString("核算组织未设置主账簿。", "ApplyClearBill2ClearBillConvertor_0", "fi-fa-business", new Object[0]));
    }

    @Override
    protected void setDetailData(DynamicObject bill, ClearBillData data) {
        // Keyed by asset book key; each value holds the details for that book.
        Map<Object, List<ClearBillDetailData>> detailDataMap = new HashMap<>(16);
        DynamicObjectCollection entries = (DynamicObjectCollection) bill.get("clrapplybill_entry");
        // Entries that name the same real card collapse into one key, so each card is queried
        // once.
        Set<Object> realCardPKSet = (Set<Object>) entries.stream().map(v -> pk(v.getDynamicObject("realcard"))).collect(Collectors.toSet());

        DynamicObject[] finCards = queryFinCards(realCardPKSet);
        // With no real cards or no financial cards found, the method returns without setting a
        // detail map at all.
        if (finCards == null || finCards.length == 0) {
            return;
        }

        Date clearDate = bill.getDate("cleardate");
        ClearBillHeadData headData = data.getHeadData();
        Date auditDate = headData.getClearDate();
        // bizDate is the earlier of the application's cleardate and the head clear date. If the
        // head date came from cleardate, it was truncated to midnight. A cleardate with a later
        // time of day on that day is therefore after it, and the truncated head date wins.
        Date bizDate = clearDate.after(auditDate) ? auditDate : clearDate;

        // Cards are grouped by their asset book key and each group becomes one map entry, so
        // putAll below never overwrites an existing key.
        Map<Object, List<DynamicObject>> group = Stream.of(finCards).collect(Collectors.groupingBy(v -> v.get("assetbook_id")));
        for (Map.Entry<Object, List<DynamicObject>> entry : group.entrySet()) {
            detailDataMap.putAll(setDetailDataByBook(entry.getKey(), entry.getValue(), entries));
        }

        for (List<ClearBillDetailData> clearBillDetailDataList : detailDataMap.values()) {
            // Every detail of every book gets the same bizDate.
            clearBillDetailDataList.forEach(v -> v.setBizDate(bizDate));
        }
        data.setDetailDataMap(detailDataMap);
    }

    /**
     * Builds one detail per financial card from the card's amounts and its matching entry. Every
     * card passed in shares bookPk, so the returned map has at most one key.
     */
    private Map<? extends Object, ? extends List<ClearBillDetailData>> setDetailDataByBook(Object bookPk, List<DynamicObject> finCards, DynamicObjectCollection entries) {
        Map<Object, List<ClearBillDetailData>> detailDataMap = new HashMap<>(16);
        for (DynamicObject finCard : finCards) {
            ClearBillDetailData detailData = new ClearBillDetailData();
            detailData.setOriginalVal(finCard.getBigDecimal("originalval"));
            detailData.setAddupDepre(finCard.getBigDecimal("accumdepre"));
            detailData.setDecVal(finCard.getBigDecimal("decval"));
            detailData.setNetAmount(finCard.getBigDecimal("netamount"));
            detailData.setPreresidualval(finCard.getBigDecimal("preresidualval"));
            detailData.setBaseCurrencyID(pk(finCard.getDynamicObject(FaDaoOrmImpl.dot("assetbook", "basecurrency"))));
            detailData.setFinCardID(finCard.getPkValue());
            Object realCardID = pk(finCard.getDynamicObject("realcard"));
            detailData.setRealCardID(realCardID);
            // Matching uses the real card key, not the master id. A card found through its master
            // but linked to a real card that no entry names has no match and is left out of the
            // result.
            Optional<DynamicObject> findFirst = entries.stream().filter(v -> pk(v.getDynamicObject("realcard")).equals(realCardID)).findFirst();
            if (!findFirst.isPresent()) {
                continue;
            }
            DynamicObject entry = findFirst.get();
            detailData.setClearQty(entry.getBigDecimal("clearqty"));
            // clearincome and clearfare are read only when the entry's type defines them and are
            // zero otherwise, so entries of types without those fields still convert.
            if (null != entry.getDataEntityType().getProperties().get("clearincome")) {
                detailData.setClearIncome(entry.getBigDecimal("clearincome"));
            } else {
                detailData.setClearIncome(BigDecimal.ZERO);
            }
            if (null != entry.getDataEntityType().getProperties().get("clearfare")) {
                detailData.setClearFare(entry.getBigDecimal("clearfare"));
            } else {
                detailData.setClearFare(BigDecimal.ZERO);
            }
            detailData.setDepreuseID(pk(finCard.getDynamicObject("depreuse")));
            detailData.setMeasureunit(entry.get("measureunit"));
            if (detailDataMap.containsKey(bookPk)) {
                detailDataMap.get(bookPk).add(detailData);
                continue;
            }
            List<ClearBillDetailData> detailDetailList = new ArrayList<>(16);
            detailDetailList.add(detailData);
            detailDataMap.put(bookPk, detailDetailList);
        }
        return detailDataMap;
    }
}
