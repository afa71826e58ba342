/*
 * Base for converters that turn a source bill into ClearBillData, with shared checks on financial
 * cards. convert fixes the order: asset org, then the subclass's head data, then its detail data,
 * so detail code can read head values already set. queryFinCards goes from real card ids to their
 * master ids, then to the financial cards valid in the asset book's current period, and rejects
 * the batch when a master has no such card. filterFinCards applies the same period window to a
 * single loaded card, and isNeedDepre and isDepreWhenClear answer depreciation questions about one
 * card.
 */
package kd.fi.fa.business.clear.convertor;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

public abstract class AbstractBill2ClearBillConvertor implements IClearBillConvertor {

    private static final Log log = LogFactory.getLog(AbstractBill2ClearBillConvertor.class);

    @Override
    public ClearBillData convert(DynamicObject bill) {
        ClearBillData data = new ClearBillData();
        setAssetOrg(bill, data);
        setHeadData(bill, data);
        setDetailData(bill, data);
        return data;
    }

    /**
     * Returns the key of the given object, or null when the object is null, so optional references
     * can be read without a separate check.
     */
    public Object pk(DynamicObject dobj) {
        if (dobj != null) {
            return dobj.getPkValue();
        }
        return null;
    }

    protected void setAssetOrg(DynamicObject bill, ClearBillData data) {
        // The bill's org must be set; its key becomes the asset org used to fetch book entries.
        data.setAssetOrgID(((DynamicObject) bill.getDynamicObject("org")).getPkValue());
    }

    protected abstract void setHeadData(DynamicObject bill, ClearBillData data);

    protected abstract void setDetailData(DynamicObject bill, ClearBillData data);

    /**
     * True when the card's business period id is below curPeriodId or its isneeddepre flag is set.
     * With bizperiod_id 5 and curPeriodId 6 the result is true whatever the flag says.
     */
    public boolean isNeedDepre(DynamicObject finCard, long curPeriodId) {
        return finCard.getLong("bizperiod_id") < curPeriodId || finCard.getBoolean("isneeddepre");
    }

    /**
     * Decides in three steps. A zero original value means false. Otherwise, the asset policy found
     * for the card's category long number gives false if it sets nodepre. Failing both, the answer
     * is the useStatusMap value for the real card's use status id, which must be present because
     * the value is unboxed.
     */
    public boolean isDepreWhenClear(DynamicObject finCard, List<Tuple<String, DynamicObject>> assetPolicyInfo, Map<Object, Boolean> useStatusMap) {
        if (finCard.getBigDecimal("originalval").compareTo(BigDecimal.ZERO) == 0) {
            return false;
        }
        String catLNumber = finCard.get("assetcat.longnumber").toString();
        DynamicObject policy = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(catLNumber, assetPolicyInfo);
        if (policy.getBoolean("nodepre")) {
            return false;
        }
        return ((Boolean) useStatusMap.get(finCard.get("realcard.usestatus.id"))).booleanValue();
    }

    protected boolean filterFinCards(DynamicObject finCard) {
        // Keeps a card only when bizPeriodId <= curPeriodId < endPeriodId, using the current
        // period of the card's own book. A missing business period counts as 0, so the lower bound
        // always holds, and a missing end period counts as 99999999999. With business period 3,
        // current 5 and end 5, the card is dropped and logged, because the current period must lie
        // strictly before the end.
        long curPeriodId = finCard.getDynamicObject("assetbook").getDynamicObject("curperiod").getLong("id");

        DynamicObject bizPeriodDyn = finCard.getDynamicObject("bizperiod");
        long bizPeriodId = 0L;
        if (bizPeriodDyn != null) {
            bizPeriodId = finCard.getDynamicObject("bizperiod").getLong("id");
        }

        long endPeriodId = 99999999999L;
        DynamicObject endPeriod = finCard.getDynamicObject("endperiod");
        if (endPeriod != null) {
            endPeriodId = endPeriod.getLong("id");
        }

        boolean isCanFiltered = (bizPeriodId <= curPeriodId && curPeriodId < endPeriodId);
        if (!isCanFiltered) {
            log.info(String.format("被过滤的财务卡片ID为：%s,bizPeriodId:%s,curPeriodId:%s", finCard.getPkValue(), Long.valueOf(bizPeriodId), Long.valueOf(curPeriodId)));
        }

        return isCanFiltered;
    }

    public DynamicObject[] queryFinCards(Set<Object> realCardSet) {
        // Only number, masterid and org are read for the given real card ids. When nothing
        // matches, the method returns null rather than an empty array, so callers must check for
        // null.
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", Fa.comma(new String[]{"number", "masterid", "org"}), (new QFilter("id", "in", realCardSet)).toArray());

        Set<Object> masterIds = (Set<Object>)realCards.stream().map(v -> v.get("masterid")).collect(Collectors.toSet());

        if(realCards.isEmpty()){
            return null;
        }

        // The org of the first real card selects the asset book, so that book's current period is
        // applied to every card in the set.
        long orgId = ((DynamicObject) realCards.get(0)).getLong("org");
        DynamicObject book = FaBizUtils.getAsstBookByOrg(Long.valueOf(orgId), "curperiod");
        Long curPeriodId = (Long)book.getLong("curperiod");

        // The query applies the same window as filterFinCards: business period at or before the
        // current period and end period after it.
        QFilter[] filters = {new QFilter("realcardmasterid", "in", masterIds), new QFilter("bizperiod", "<=", curPeriodId), new QFilter("endperiod", ">", curPeriodId)};


        DynamicObject[] finCards = FaBillDaoFactory.getInstance("fa_card_fin")
                .query(FaDaoOrmImpl.comma(new String[]{"id", "realcard", "realcardmasterid", FaDaoOrmImpl.dot("realcard", "usestatus", "isdepre"), "originalval", "accumdepre", "assetcat", "decval", "netamount", "preresidualval", FaDaoOrmImpl.dot("assetbook", "basecurrency"), FaDaoOrmImpl.dot("assetbook", "curperiod", "id"), "depreuse", "isneeddepre", "bizperiod", "endperiod", "monthdepre"}), filters);
        Set<Object> finRealCards = (Set<Object>) Arrays.stream(finCards).map(v -> v.get("realcardmasterid")).collect(Collectors.toSet());
        // A mismatch in distinct counts stops the conversion. Master ids not already among the
        // found cards' master ids supply the asset numbers in the message. Two real cards
        // with the same master id make toMap throw IllegalStateException.
        if (masterIds.size() != finRealCards.size()) {
            Map<Object, String> masterAndNumber = (Map<Object, String>) realCards.stream().collect(Collectors.toMap(v -> v.get("masterid"), v -> v.getString("number")));
            Set<String> lessNumber = new HashSet<>(masterIds.size() - finRealCards.size());
            for (Map.Entry<Object, String> entry : masterAndNumber.entrySet()) {
                if (finRealCards.add(entry.getKey())) {
                    lessNumber.add(entry.getValue());
                }
            }
            String cardNumber = String.join("、", lessNumber);
            throw new KDBizException(String.format(ResManager.loadKDString("资产编码：%s对应的财务入账日期晚于账簿当前期间", "AbstractBill2ClearBillConvertor_0", "fi-fa-business", new Object[0]), new Object[]{cardNumber}));
        }
        return finCards;
    }
}
