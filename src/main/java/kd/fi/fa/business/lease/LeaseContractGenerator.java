/*
 * Builds new, unsaved fa_lease_contract objects from the data the converter supplies, one contract
 * for each converted record, in the same order. Each contract gets the record's header values,
 * fixed initial-state values, an optional link row to its source bill, and then the derived lease
 * fields computed by LeaseContractCal on a wrapper around the contract. Ids are allocated in one
 * batch at the end, but only on request.
 */
package kd.fi.fa.business.lease;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.lease.convert.AbstractLeaseContractConverter;
import kd.fi.fa.business.lease.convert.LeaseContractData;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;

public class LeaseContractGenerator {

    /**
     * Supplies the LeaseContractData records; generate calls convert() once each time it runs.
     */
    private final AbstractLeaseContractConverter converter;

    public LeaseContractGenerator(AbstractLeaseContractConverter converter) {
        this.converter = converter;
    }

    /**
     * With isGenId false the contracts keep no assigned id; an empty conversion yields an empty
     * list.
     */
    public List<DynamicObject> generate(boolean isGenId) {
        List<LeaseContractData> contractDataList = converter.convert();
        List<DynamicObject> contractList = new ArrayList<>(contractDataList.size());
        for (LeaseContractData data : contractDataList) {
            DynamicObject leaseContract = BusinessDataServiceHelper.newDynamicObject("fa_lease_contract");
            generateBillHead(leaseContract, data);
            setBillHeadLk(leaseContract, data);
            // Must run after generateBillHead, since the calculations read org, currency and the
            // lease dates written there.
            handleAutoCalFields(leaseContract);

            contractList.add(leaseContract);
        }
        if (isGenId) {
            generateId(contractList);
        }
        return contractList;
    }

    private void generateBillHead(DynamicObject leaseContract, LeaseContractData data) {
        /*
         * 共有属性
         */
        leaseContract.set("assetunit", data.getAssetUnit());
        // org is what the discount-rate lookup, the execution date and the round-up parameter are
        // keyed on, so a null org leaves those derived fields unset.
        leaseContract.set("org", data.getOrg());
        leaseContract.set("currency", data.getCurrency());
        leaseContract.set("name", data.getContractName());
        leaseContract.set("leaser", data.getLeaser());
        leaseContract.set("assetcat", data.getAssetCat());
        leaseContract.set("assetname", data.getAssetName());
        leaseContract.set("storeplace", data.getStorePlace());
        leaseContract.set("unit", data.getUnit());
        leaseContract.set("assetamount", data.getAssetAmount());
        leaseContract.set("leasestartdate", data.getLeaseStartDate());
        leaseContract.set("leaseenddate", data.getLeaseEndDate());

        /*
         * 专有属性
         */
        leaseContract.set("srccontract", data.getSrcContract());
        // New contracts start enabled, at bill status A, business status A and version "0", marked
        // as initial data and not as a backup.
        leaseContract.set("enable", "1");
        leaseContract.set("status", BillStatus.A.name());
        leaseContract.set("bizstatus", LeaseContractBizStatus.A.name());
        // 创建时数量是 1
        leaseContract.set("assetqtycreate", 1);
        leaseContract.set("isbak", Boolean.FALSE);
        leaseContract.set("version", "0");
        // Source type A is what setDepreMonths checks before using the lease term start, which it
        // does only when transition plan A or C is also set.
        leaseContract.set("sourcetype", LeaseContractSourceType.A.name());

        leaseContract.set("isinitdata", Boolean.TRUE);

        // The creator is stored through the creator_id key using the current context user's id.
        leaseContract.set(Fa.join("_", "creator", "id"), ContextUtil.getUserId());
        leaseContract.set("createtime", new Date());
    }

    private void setBillHeadLk(DynamicObject leaseContract, LeaseContractData data) {
        String srcEntityNumber = data.getSrcEntityNumber();
        Object srcBillId = data.getSrcBillId();
        // A contract without both a source entity number and a source bill id gets no link row.
        if (StringUtils.isBlank(srcEntityNumber) || srcBillId == null) {
            return;
        }
        MainEntityType leaseContractType = EntityMetadataCache.getDataEntityType("fa_lease_contract");
        DynamicObjectType billHeadType = ((EntryProp) leaseContractType.getProperty("billhead_lk"))
                .getDynamicCollectionItemPropertyType();
        // Despite its name, this holds the table id of the source entity, not of the lease
        // contract.
        long leaseContractTableId = EntityMetadataCache.loadTableDefine(srcEntityNumber, srcEntityNumber).getTableId();
        DynamicObjectCollection billHeads = leaseContract.getDynamicObjectCollection("billhead_lk");

        DynamicObject billHead = new DynamicObject(billHeadType);
        billHead.set("billhead_lk_stableid", leaseContractTableId);
        // The source bill id fills both the sbillid and sid columns of the single link row, whose
        // seq is 1.
        billHead.set("billhead_lk_sbillid", data.getSrcBillId());
        billHead.set("billhead_lk_sid", data.getSrcBillId());
        billHead.set("seq", 1);
        billHeads.add(billHead);
    }

    /**
     * Order matters: isexempt reads initconfirmdate, the rate reads depremonths, and the daily rate reads discountrate.
     * Transition plan and free-lease months are not computed here.
     */
    private void handleAutoCalFields(DynamicObject leaseContract) {
        IObjWrapper objWrapper = new DynamicObjectWrapper(leaseContract);
        LeaseContractCal.setLeaseMonths(objWrapper);
        LeaseContractCal.setInitConfirmDate(objWrapper);
        LeaseContractCal.setLeaseTermStartDate(objWrapper);
        // setIsExempt must also run before setDiscountRate, which unboxes isexempt and skips
        // exempt contracts.
        LeaseContractCal.setIsExempt(objWrapper);
        LeaseContractCal.setDepreMonths(objWrapper);
        LeaseContractCal.setDiscountRate(objWrapper);
        LeaseContractCal.setDailyDiscountRate(objWrapper);
    }

    /**
     * Allocates all ids in one call under the first contract's entity alias, then assigns them by
     * position, so every contract in the list is assumed to share that entity type.
     */
    private void generateId(List<DynamicObject> leaseContracts) {
        if (leaseContracts.isEmpty()) {
            return;
        }
        IDataEntityType dt = leaseContracts.get(0).getDataEntityType();
        long[] ids = DBServiceHelper.genLongIds(dt.getAlias(), leaseContracts.size());
        for (int i = 0; i < ids.length; i++) {
            leaseContracts.get(i).set("id", ids[i]);
        }
    }

}
