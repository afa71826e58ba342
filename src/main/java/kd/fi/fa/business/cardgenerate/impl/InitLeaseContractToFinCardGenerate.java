/*
 * Builds initial financial asset cards from lease contract inventory and fills their values from
 * the matching contracts. The base class creates the cards,
 * LeaseContractToFinCardGenerate.getOriginalVal supplies contracts keyed by real card id, and
 * setOriginalValue copies contract figures onto each card. It then derives residual value, net
 * worth and net amount from those figures.
 */
package kd.fi.fa.business.cardgenerate.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.enums.lease.LeaseContractDepreTypeEnum;

public class InitLeaseContractToFinCardGenerate extends AbstractFinCardGenerate {

    @Override
    protected List<DynamicObject> generate(List<DynamicObject> dynamicInventory, Map<Object, DynamicObject[]> orgAssetbooksMap, MainEntityType finCardType, DynamicObjectType billHeadType, Long realCardTableId, Map<Object, Object> finCardAndrealCard) {
        List<DynamicObject> finCards = getFinCardDynamicObject(dynamicInventory, orgAssetbooksMap, finCardType, billHeadType, realCardTableId, finCardAndrealCard);
        // Keys are real card ids, matched against each card's realcard id below.
        Map<Long, DynamicObject> oriValMap = LeaseContractToFinCardGenerate.getOriginalVal(dynamicInventory);
        setOriginalValue(finCards, oriValMap);
        return finCards;
    }

    /**
     * Loads the day-based method once, before the loop, so each matched card can reuse it.
     */
    private void setOriginalValue(List<DynamicObject> finCards, Map<Long, DynamicObject> oriValMap) {
        // day-based depreciation method
        DynamicObject dayDepreMethod = BusinessDataServiceHelper.loadSingle("fa_depremethod",
                new QFilter[]{new QFilter("type", "=", "51")});
        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getDynamicObject("realcard").getLong("id");
            // Cards with no matching contract are left as the base class built them.
            if (oriValMap.containsKey(realCardId)) {
                DynamicObject contract = oriValMap.get(realCardId);
                //原值
                BigDecimal originalVal = contract.getBigDecimal("leaseassets");
                setValToCard(finCard, "originalval", originalVal);
                // The contract's depreciation months become the card's expected usage periods.
                long preUsingAmount = contract.getLong("depremonths");
                setValToCard(finCard, "preusingamount", preUsingAmount);
                // no business period: use the contract's initial confirm date, otherwise the book's current period start
                if (finCard.getLong("bizperiod_id") == 0) {
                    setValToCard(finCard, "finaccountdate", contract.getDate("initconfirmdate"));
                } else {
                    Date finAccountDate = finCard.getDynamicObject("assetbook").getDynamicObject("curperiod").getDate("begindate");
                    setValToCard(finCard, "finaccountdate", finAccountDate);
                }
                DynamicObject assetBook = finCard.getDynamicObject("assetbook");
                long depReSys = assetBook.getDynamicObject("depresystem").getLong("id");
                DynamicObject assetCat = finCard.getDynamicObject("assetcat");
                DynamicObject result = getAssetPolicyEntryByBook(depReSys, assetCat);
                // Without a policy entry for this depreciation system and category, preresidualval
                // stays unset.
                if (result != null) {
                    BigDecimal netResidualValRate = result.getBigDecimal("netresidualvalrate");
                    DynamicObject currency = assetBook.getDynamicObject("basecurrency");
                    int precision = currency.getInt("amtprecision");
                    // Residual value is the original value times the percentage rate, rounded to
                    // the base currency's amount precision. For example, 10000.00 × 5.00 / 100
                    // gives 500.0000, which setScale(2) turns into 500.00.
                    setValToCard(finCard, "preresidualval", originalVal.multiply(netResidualValRate).divide(new BigDecimal(100), BigDecimal.ROUND_HALF_UP).setScale(precision, BigDecimal.ROUND_HALF_UP));
                }
                BigDecimal assetsAccumDep = contract.getBigDecimal("assetsaccumdepre");
                setValToCard(finCard, "accumdepre", assetsAccumDep);
                long hasDepReMonths = contract.getLong("hasdepremonths");
                setValToCard(finCard, "depredamount", hasDepReMonths);
                BigDecimal assetsAddUpYearDepRe = contract.getBigDecimal("assetsaddupyeardepre");
                setValToCard(finCard, "addupyeardepre", assetsAddUpYearDepRe);
                // The wrapper reads the fields set above, so net worth and net amount must be
                // computed after original value and accumulated depreciation are on the card.
                IObjWrapper objWrapper = new DynamicObjectWrapper(finCard);
                setValToCard(finCard, "networth", FinCardCalc.setNetWorth(objWrapper));
                setValToCard(finCard, "netamount", FinCardCalc.setNetAmount(objWrapper));
                String contractDepreType = contract.getString("depretype");
                // Only day-type contracts override the depreciation method; other types keep the
                // card's existing method.
                if (LeaseContractDepreTypeEnum.DAY.getValue().equals(contractDepreType)) {
                    setValToCard(finCard, "depremethod", dayDepreMethod);
                }
            }
        }

    }

}
