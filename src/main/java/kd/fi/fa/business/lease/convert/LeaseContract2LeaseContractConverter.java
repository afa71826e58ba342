/*
 * Loads each source contract named by the map's keys and copies its descriptive fields into a
 * LeaseContractData. The new term starts the day after the source's lease end date and ends on the
 * date mapped to that contract. The source contract, its entity name and its ID are also recorded
 * for linking.
 */
package kd.fi.fa.business.lease.convert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.DateUtil;

/**
 * 租赁合同转续租合同：续租合同自原合同租赁结束日的次日起，至续租结束日止
 */
public class LeaseContract2LeaseContractConverter extends AbstractLeaseContractConverter {

    private static final String LEASE_CONTRACT = "fa_lease_contract";

    // 原合同ID到续租结束日的映射
    private final Map<Object, Date> contractRenewalEndDateMap;

    public LeaseContract2LeaseContractConverter(Map<Object, Date> contractRenewalEndDateMap) {
        this.contractRenewalEndDateMap = contractRenewalEndDateMap;
    }

    @Override
    public List<LeaseContractData> convert() {
        // An ID that matches no contract produces no entry.
        DynamicObject[] srcContracts = BusinessDataServiceHelper.load(contractRenewalEndDateMap.keySet().toArray(),
                EntityMetadataCache.getDataEntityType(LEASE_CONTRACT));
        List<LeaseContractData> dataList = new ArrayList<>(srcContracts.length);
        for (DynamicObject src : srcContracts) {
            LeaseContractData data = new LeaseContractData();
            data.setAssetUnit(src.getDynamicObject("assetunit"));
            data.setOrg(src.getDynamicObject("org"));
            data.setCurrency(src.getDynamicObject("currency"));
            data.setContractName(src.getString("name"));
            data.setLeaser(src.getDynamicObject("leaser"));
            data.setAssetCat(src.getDynamicObject("assetcat"));
            data.setAssetName(src.getString("assetname"));
            data.setStorePlace(src.getDynamicObject("storeplace"));
            data.setUnit(src.getDynamicObject("unit"));
            data.setAssetAmount(src.getBigDecimal("assetamount"));
            // A source lease ending on the last day of a month gives a renewal starting on the
            // first day of the next month.
            data.setLeaseStartDate(DateUtil.addDay(src.getDate("leaseenddate"), 1));
            data.setLeaseEndDate(contractRenewalEndDateMap.get(src.getPkValue()));
            data.setSrcContract(src);
            data.setSrcEntityNumber(LEASE_CONTRACT);
            data.setSrcBillId(src.getPkValue());
            dataList.add(data);
        }
        return dataList;
    }
}
