/*
 * Mutable holder for everything needed to create one lease contract: reference objects, name,
 * asset description, amount, term, and the source contract with its bill identity. Converters fill
 * it through setters and generators read it through getters. Nothing here validates the values, so
 * any field may be null.
 */
package kd.fi.fa.business.lease.convert;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生成一张租赁合同的数据
 */
public class LeaseContractData {

    /**
     * Setters store the given reference objects themselves rather than copies.
     */
    private DynamicObject assetUnit;
    private DynamicObject org;
    private DynamicObject currency;
    /**
     * The renewal converter copies the source contract's name, so a renewal starts with the same
     * name.
     */
    private String contractName;
    private DynamicObject leaser;
    private DynamicObject assetCat;
    private String assetName;
    private DynamicObject storePlace;
    private DynamicObject unit;
    /**
     * Kept exactly as given; no scale or rounding is applied here.
     */
    private BigDecimal assetAmount;
    /**
     * Nothing here checks that the start date is not after the end date. In the renewal converter
     * the start is the day after the source's end date and the end comes from the caller's map.
     */
    private Date leaseStartDate;
    private Date leaseEndDate;
    // 来源合同
    private DynamicObject srcContract;
    // 来源单据标识及ID，用于生成单据关联
    private String srcEntityNumber;
    /**
     * Typed Object because it holds whatever getPkValue returns.
     */
    private Object srcBillId;

    public DynamicObject getAssetUnit() {
        return assetUnit;
    }

    public void setAssetUnit(DynamicObject assetUnit) {
        this.assetUnit = assetUnit;
    }

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public DynamicObject getLeaser() {
        return leaser;
    }

    public void setLeaser(DynamicObject leaser) {
        this.leaser = leaser;
    }

    public DynamicObject getAssetCat() {
        return assetCat;
    }

    public void setAssetCat(DynamicObject assetCat) {
        this.assetCat = assetCat;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public DynamicObject getStorePlace() {
        return storePlace;
    }

    public void setStorePlace(DynamicObject storePlace) {
        this.storePlace = storePlace;
    }

    public DynamicObject getUnit() {
        return unit;
    }

    public void setUnit(DynamicObject unit) {
        this.unit = unit;
    }

    public BigDecimal getAssetAmount() {
        return assetAmount;
    }

    public void setAssetAmount(BigDecimal assetAmount) {
        this.assetAmount = assetAmount;
    }

    public Date getLeaseStartDate() {
        return leaseStartDate;
    }

    public void setLeaseStartDate(Date leaseStartDate) {
        this.leaseStartDate = leaseStartDate;
    }

    public Date getLeaseEndDate() {
        return leaseEndDate;
    }

    public void setLeaseEndDate(Date leaseEndDate) {
        this.leaseEndDate = leaseEndDate;
    }

    public DynamicObject getSrcContract() {
        return srcContract;
    }

    public void setSrcContract(DynamicObject srcContract) {
        this.srcContract = srcContract;
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    public Object getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Object srcBillId) {
        this.srcBillId = srcBillId;
    }
}
