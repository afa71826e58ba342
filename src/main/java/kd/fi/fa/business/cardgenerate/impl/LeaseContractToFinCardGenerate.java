package kd.fi.fa.business.cardgenerate.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * Financial card values taken from the lease contracts that real cards were pushed from.
 */
public class LeaseContractToFinCardGenerate {

    /**
     * Real card id to its lease contract, found through the card's srcbillid. Cards without a
     * contract are left out.
     */
    public static Map<Long, DynamicObject> getOriginalVal(List<DynamicObject> realCards) {
        Map<Long, Long> realCard2Contract = new HashMap<>(realCards.size());
        for (DynamicObject realCard : realCards) {
            realCard2Contract.put(realCard.getLong("id"), realCard.getLong("srcbillid"));
        }
        String selectFields = Fa.comma("id", "leaseassets", "depremonths", "initconfirmdate", "assetsaccumdepre",
                "hasdepremonths", "assetsaddupyeardepre", "depretype");
        DynamicObject[] contracts = BusinessDataServiceHelper.load("fa_lease_contract", selectFields,
                new QFilter("id", "in", realCard2Contract.values()).toArray());
        Map<Long, DynamicObject> contractMap = new HashMap<>(contracts.length);
        for (DynamicObject contract : contracts) {
            contractMap.put(contract.getLong("id"), contract);
        }
        Map<Long, DynamicObject> result = new HashMap<>(realCards.size());
        realCard2Contract.forEach((realCardId, contractId) -> {
            if (contractMap.containsKey(contractId)) {
                result.put(realCardId, contractMap.get(contractId));
            }
        });
        return result;
    }
}
