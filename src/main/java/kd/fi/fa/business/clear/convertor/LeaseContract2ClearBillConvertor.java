/*
 * Builds clearing-bill data for a terminated lease contract. The change mode and termination date
 * passed to the constructor drive the header's change mode, reason text and clear date, and every
 * detail row's business date. setDetailData loads the contract's non-backup real card, resolves
 * its fin cards with queryFinCards and groups them by asset book. setDetailDataByBook then copies
 * each card's book amounts together with the real card's quantity and unit. A header is built only
 * when the org has a main book; otherwise a KDBizException is thrown.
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.clear.data.ClearBillDetailData;
import kd.fi.fa.business.clear.data.ClearBillHeadData;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.DateUtil;

/**
 * 租赁合同转核算单转换器
 */
public class LeaseContract2ClearBillConvertor extends AbstractBill2ClearBillConvertor implements IClearBillConvertor {
    /**
     * Both values are fixed at construction and apply to every bill this instance converts.
     */
    private final long changeModeId;
    private final Date leaseTerminationDate;

    public LeaseContract2ClearBillConvertor(long changeModeId, Date leaseTerminationDate) {
        this.changeModeId = changeModeId;
        this.leaseTerminationDate = leaseTerminationDate;
    }

    @Override
    protected void setHeadData(DynamicObject bill, ClearBillData data) {
        data.setSrcEntityName("fa_lease_contract");
        ClearBillHeadData headData = new ClearBillHeadData();
        // The date is formatted with the short date pattern and inserted into the localized reason
        // template through its %s placeholder.
        String leaseTerminationDateStr = DateUtil.getShortDate().format(this.leaseTerminationDate);
        // %s租赁合同终止
        headData.setReason(String.format(ResManager.loadKDString("%s租赁合同终止。", "LeaseContract2ClearBillConvertor_0", "fi-fa-business", new Object[0]), leaseTerminationDateStr));
        headData.setOrgID(pk(bill.getDynamicObject("org")));
        headData.setChangeModeID(this.changeModeId);
        headData.setSourceBillID(bill.getPkValue());
        headData.setBillStatus(BillStatus.A);
        headData.setClearSource(FaClearSourceEnum.LEASE_TERMINATION);
        // 终止日期默认为租赁终止日期，如果终止日期在账簿期间之前，获取账簿开始日期
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg((Long)headData.getOrgID());
        if (mainBook != null) {
            Date beginDate = (Date)mainBook.get("begindate");
            Date clearDate;
            // The clear date never falls before the book's begin date: a termination before
            // begindate is moved up to begindate. A later termination is kept as it is, even one
            // past the book's end.
            if (DateUtil.compareShortDate(leaseTerminationDate, beginDate) < 0) {
                clearDate = beginDate;
            } else {
                clearDate = leaseTerminationDate;
            }
            headData.setClearDate(clearDate);
            // 核算期间默认为账簿的会计期间
            headData.setClearPeriod(mainBook.getLong("curperiod"));
            // The creator is the current context user, not the contract's creator.
            headData.setCreatorId(ContextUtil.getUserId());
            headData.setCreateTime(Calendar.getInstance().getTime());
            data.setHeadData(headData);
        } else {
            throw new KDBizException(ResManager.loadKDString("核算组织未设置主账簿。", "LeaseContract2ClearBillConvertor_1", "fi-fa-business", new Object[0]));
        }
    }

    @Override
    protected void setDetailData(DynamicObject bill, ClearBillData data) {
        Map<Object, List<ClearBillDetailData>> detailDataMap = new HashMap(8);
        // 租赁合同实物卡片
        DynamicObject realCard = BusinessDataServiceHelper.loadSingleFromCache("fa_card_real", FaDaoOrmImpl.comma("masterid", "assetamount", "unit"), new QFilter[]{new QFilter("srcbillid", "=", bill.getLong("id")), new QFilter("isbak", "=", false)});
        // The real card is found by its source bill id with backups excluded. Its primary key
        // becomes the only id passed to queryFinCards, so all rows share this one card.
        Set<Object> cardIds = new HashSet(1);
        cardIds.add(realCard.getPkValue());
        DynamicObject[] finCards = this.queryFinCards(cardIds);
        // No fin cards still means a detail map is set, just an empty one.
        if (finCards.length == 0) {
            data.setDetailDataMap(detailDataMap);
            return;
        }
        // 按账簿分组
        Map<Object, List<DynamicObject>> group = Stream.of(finCards).collect(Collectors.groupingBy((v) -> {
            return v.get("assetbook_id");
        }));
        // 遍历各个账簿的财务卡片，填入生成多条明细行
        Set<Map.Entry<Object, List<DynamicObject>>> entrySet = group.entrySet();
        // Each group key is a distinct asset book id, so merging the per-book maps with putAll
        // keeps every row.
        for (Map.Entry<Object, List<DynamicObject>> entry : entrySet) {
            detailDataMap.putAll(this.setDetailDataByBook(entry.getKey(), entry.getValue(), realCard));
        }
        data.setDetailDataMap(detailDataMap);
    }

    /**
     * 生成每个账簿下的核算单明细数据
     */
    private Map<Object, List<ClearBillDetailData>> setDetailDataByBook(Object bookPk, List<DynamicObject> finCards, DynamicObject realCard) {
        Map<Object, List<ClearBillDetailData>> detailDataMap = new HashMap(8);
        for (DynamicObject finCard : finCards) {
            ClearBillDetailData detailData = new ClearBillDetailData();
            // Every fin card in the book reuses the same real card, so each row carries its full
            // asset amount and unit as clear quantity; income and fare start at zero.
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
            // The business date is the raw termination date, not the header's clear date, which
            // may have been moved to the book's begin date.
            detailData.setBizDate(this.leaseTerminationDate);
            // All rows are keyed by bookPk, so the returned map has a single key.
            if (detailDataMap.containsKey(bookPk)) {
                detailDataMap.get(bookPk).add(detailData);
            } else {
                List<ClearBillDetailData> detailDetailList = new ArrayList(8);
                detailDetailList.add(detailData);
                detailDataMap.put(bookPk, detailDetailList);
            }
        }
        return detailDataMap;
    }
}
