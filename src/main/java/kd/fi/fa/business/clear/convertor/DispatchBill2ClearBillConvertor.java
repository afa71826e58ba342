/*
 * Turns an asset dispatch bill into clearing-bill data. setHeadData fills the header from the bill
 * and from the org's main book. setDetailData resolves the real cards named on the dispatch
 * entries to financial cards through queryFinCards and groups those cards by asset book. For each
 * group, setDetailDataByBook matches every card back to its dispatch entry to get quantity, unit
 * and, for a cross-org type B dispatch, income. Both methods write into the same ClearBillData;
 * the header throws when the org has no main book, while an empty card set yields an empty detail
 * map.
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
import kd.fi.fa.business.DispatchtypeEnum;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.clear.data.ClearBillDetailData;
import kd.fi.fa.business.clear.data.ClearBillHeadData;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeModeConfUtil;
import kd.fi.fa.common.util.DateUtil;

/**
 * 调拨单转核算单转换器
 */
public class DispatchBill2ClearBillConvertor extends AbstractBill2ClearBillConvertor implements IClearBillConvertor {

    @Override
    protected void setHeadData(DynamicObject bill, ClearBillData data) {
        data.setSrcEntityName("fa_dispatch_in");
        ClearBillHeadData headData = new ClearBillHeadData();
        headData.setBillNo(bill.getString("billno"));
        headData.setReason(ResManager.loadKDString("调出", "DispatchBill2ClearBillConvertor_0", "fi-fa-business", new Object[0]));
        headData.setOrgID(pk(bill.getDynamicObject("org")));
        // The change mode first comes from the configured default for the bill's asset unit. The
        // lines below overwrite it with the bill's own change mode whenever that id is non-zero,
        // so a zero id keeps the default.
        headData.setChangeModeID(FaChangeModeConfUtil.getChangeModeDefaultValue((Long)bill.getDynamicObject("assetunit").getPkValue(), "fa_dispatch_in", "fa_clearbill"));
        headData.setCreatorId(bill.getLong("creator_id"));
        headData.setSourceBillID(bill.getPkValue());
        headData.setBillStatus(BillStatus.A);
        headData.setClearSource(FaClearSourceEnum.DISPATCH);
        long changeModeId = bill.getLong("changemode_id");
        if (changeModeId != 0L) {
            headData.setChangeModeID(changeModeId);
        }
        // The main book is looked up by the header org id, so the org must be set above. Without a
        // main book a KDBizException is thrown and no header reaches data.
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg((Long)headData.getOrgID());
        if (mainBook != null) {
            Date enddate = (Date)mainBook.get("enddate");
            Date begindate = (Date)mainBook.get("begindate");
            // Today's date is clamped into the book's current range: a date before begindate
            // becomes begindate and a date after enddate becomes enddate. For example, a book
            // whose enddate has already passed gives that enddate.
            Date clearDate = Calendar.getInstance().getTime();
            if (clearDate.before(begindate)) {
                clearDate = begindate;
            } else if (clearDate.after(enddate)) {
                clearDate = enddate;
            }
            headData.setClearPeriod(mainBook.getLong("curperiod"));
            // The time of day is dropped so the clear date is a plain date; the create time below
            // keeps the full timestamp.
            clearDate = DateUtil.stripTime(clearDate);
            headData.setClearDate(clearDate);
            headData.setCreateTime(Calendar.getInstance().getTime());
            data.setHeadData(headData);
        } else {
            throw new KDBizException(ResManager.loadKDString("核算组织未设置主账簿。", "DispatchBill2ClearBillConvertor_1", "fi-fa-business", new Object[0]));
        }
    }

    @Override
    protected void setDetailData(DynamicObject bill, ClearBillData data) {
        Map<Object, List<ClearBillDetailData>> detailDataMap = new HashMap(16);
        DynamicObjectCollection entries = (DynamicObjectCollection)bill.get("dispatchentry");
        // Several entries on the same real card collapse into one key here, so each real card id
        // is passed to the query once.
        Set<Object> realCardPKSet = (Set)entries.stream().map((v) -> {
            return pk(v.getDynamicObject("realcard"));
        }).collect(Collectors.toSet());
        DynamicObject[] finCards = this.queryFinCards(realCardPKSet);
        // With no fin cards the detail map is still set, just empty.
        if (finCards == null || finCards.length == 0) {
            data.setDetailDataMap(detailDataMap);
            return;
        }

        // Grouping by asset book id gives each group a distinct key, so putAll below never
        // overwrites rows from another book.
        Map<Object, List<DynamicObject>> group = Stream.of(finCards).collect(Collectors.groupingBy((v) -> {
            return v.get("assetbook_id");
        }));

        // 遍历各个账簿的财务卡片，填入生成多条明细行
        Set<Map.Entry<Object, List<DynamicObject>>> entrySet = group.entrySet();
        for (Map.Entry<Object, List<DynamicObject>> entry : entrySet) {
            detailDataMap.putAll(this.setDetailDataByBook(entry.getKey(), entry.getValue(), entries, bill));
        }
        data.setDetailDataMap(detailDataMap);
    }

    /**
     * 生成每个账簿下的核算单明细数据
     */
    private Map< ? extends Object, ? extends List<ClearBillDetailData>> setDetailDataByBook(Object bookPk, List<DynamicObject> finCards,
        DynamicObjectCollection entries, DynamicObject dispatchBill) {
        Map<Object, List<ClearBillDetailData>> detailDataMap = new HashMap(16);
        String dispatchtype = dispatchBill.getString("dispatchtype");
        // Maps real card id to the entry's evaluate value. An entry without a real card is stored
        // under 0, and a later entry on the same card replaces an earlier one.
        Map<Object, Object> realCardIdAndEvaluate = new HashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            DynamicObject realCard = entry.getDynamicObject("realcard");
            long realCardId = 0;
            if (realCard != null) {
                realCardId = realCard.getLong("id");
            }
            BigDecimal evaluate = entry.getBigDecimal("evaluate");
            realCardIdAndEvaluate.put(realCardId, evaluate);
        }
        for (DynamicObject finCard : finCards) {
            ClearBillDetailData detailData = new ClearBillDetailData();
            // 账簿金额
            detailData.setOriginalVal(finCard.getBigDecimal("originalval"));
            detailData.setAddupDepre(finCard.getBigDecimal("accumdepre"));
            detailData.setDecVal(finCard.getBigDecimal("decval"));
            detailData.setNetAmount(finCard.getBigDecimal("netamount"));
            detailData.setPreresidualval(finCard.getBigDecimal("preresidualval"));
            detailData.setBaseCurrencyID(pk(finCard.getDynamicObject(FaDaoOrmImpl.dot("assetbook", "basecurrency"))));
            detailData.setFinCardID(finCard.getPkValue());
            Object realCardID = pk(finCard.getDynamicObject("realcard"));
            detailData.setRealCardID(realCardID);

            // Only the first dispatch entry on this real card supplies quantity and unit; a fin
            // card with no matching entry gets no detail row.
            Optional<DynamicObject> findFirst = entries.stream()
                .filter((v) -> pk(v.getDynamicObject("realcard")).equals(realCardID)).findFirst();
            if (!findFirst.isPresent()) {
                continue;
            }
            DynamicObject entry = findFirst.get();
            detailData.setClearQty(entry.getBigDecimal("dispatchqty"));
            detailData.setMeasureunit(entry.get("measurement"));
            detailData.setClearIncome(BigDecimal.ZERO);
            detailData.setClearFare(BigDecimal.ZERO);
            // 判断是否跨组织业务
            long orgId = 0;
            long inorgId = 0;
            if (dispatchBill != null) {
                DynamicObject org = dispatchBill.getDynamicObject("org");
                DynamicObject inorg = dispatchBill.getDynamicObject("inorg");
                if (org != null && org.getLong("id") != 0) {
                    orgId = org.getLong("id");
                }
                if (inorg != null && inorg.getLong("id") != 0) {
                    inorgId = inorg.getLong("id");
                }
            }
            // A missing org or inorg counts as 0. So org 100 with inorg 200 is cross-org, while
            // two equal ids, or both missing, are not.
            Boolean isCrossOrg = (orgId != inorgId);
            if (isCrossOrg) {
                // Only a cross-org dispatch of type B replaces the zero income with the evaluate
                // value recorded for the same real card; any other type keeps the zero set above.
                if (DispatchtypeEnum.B.name().equals(dispatchtype)) {
                    // 跨组织且调拨类型为B时，带入评估值作为收入
                    detailData.setClearIncome((BigDecimal) realCardIdAndEvaluate.get(realCardID));
                }
            } else {
               // 不跨组织则没有收入
               detailData.setClearIncome(BigDecimal.ZERO);
            }
            detailData.setDepreuseID(pk(finCard.getDynamicObject("depreuse")));
            detailData.setRemark(ResManager.loadKDString("调出", "DispatchBill2ClearBillConvertor_0", "fi-fa-business", new Object[0]));

           // Every row goes under the same bookPk, so the returned map holds one key, or none when
           // no fin card matched an entry.
           if (detailDataMap.containsKey(bookPk)) {
               detailDataMap.get(bookPk).add(detailData);
           } else {
               List<ClearBillDetailData> detailDetailList = new ArrayList(16);
               detailDetailList.add(detailData);
               detailDataMap.put(bookPk, detailDetailList);
           }
        }

        return detailDataMap;
    }
}
