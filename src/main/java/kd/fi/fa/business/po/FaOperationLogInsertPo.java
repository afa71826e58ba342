/*
 * Carries the display values for one operation-log entry: organization, depreciation scope, asset
 * book and period names, a card count, the source entity, parameters and an operation type. One
 * constructor takes the names as given. The other takes ids and looks up each name through the
 * cached business-data service, falling back to the id text when no record is found. The getters
 * and setters only store and return the fields.
 */
package kd.fi.fa.business.po;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;

/**
 * 操作日志插入Po
 * 
 *
 */
public class FaOperationLogInsertPo {

    /**
     * 组织
     */
    private String orgName;

    /**
     * 使用范围
     */
    private String depreUseName;

    /**
     * 资产账簿
     */
    private String assetBookName;

    /**
     * 会计期间
     */
    private String period;

    /**
     * 卡片数量
     */
    private Integer depredCount;

    /***
     * 来源实体
     */
    private String fromEntityname;

    /**
     * 操作参数
     */
    private String params;

    /**
     * 操作类型
     */
    private FaOperationOpTypeEnum opType;

    /**
     * Takes names that are already resolved and stores them as given, with no lookup and no null
     * checks.
     */
    public FaOperationLogInsertPo(String orgName, String depreUseName, String assetBookName,
        String period, Integer depredCount, String fromEntityname, String params,
        FaOperationOpTypeEnum opType) {
        this.orgName = orgName;
        this.depreUseName = depreUseName;
        this.assetBookName = assetBookName;
        this.period = period;
        this.depredCount = depredCount;
        this.fromEntityname = fromEntityname;
        this.params = params;
        this.opType = opType;
    }

    /**
     * Makes four lookups when it is built, one each against the organization, depreciation-scope,
     * asset-book and period entities.
     */
    public FaOperationLogInsertPo(Long orgId, Long depreUseId, Long assetBookId,
        Long periodId, Integer depredCount, String fromEntityname, String params,
        FaOperationOpTypeEnum opType) {
        // Each loadSingleFromCache call asks only for the "name" field of a single record, using
        // the given id.
        DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId,
            "bos_org", "name");
        DynamicObject depreUseObj = BusinessDataServiceHelper.loadSingleFromCache(depreUseId,
            "fa_depreuse", "name");
        DynamicObject assetBookObj = BusinessDataServiceHelper.loadSingleFromCache(assetBookId,
            "fa_assetbook", "name");
        DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache(periodId,
            "bd_period", "name");
        // A missing record falls back to String.valueOf of the id: an org id of 100 with no record
        // stores "100", and a null id stores "null".
        this.orgName = orgObj == null ? String.valueOf(orgId) : orgObj.getString("name");
        this.depreUseName =
            depreUseObj == null ? String.valueOf(depreUseId) : depreUseObj.getString("name");
        this.assetBookName = assetBookObj == null ? String.valueOf(assetBookId)
            : assetBookObj.getString("name");
        this.period = periodObj == null ? String.valueOf(periodId) : periodObj.getString("name");
        // The remaining four values are copied unchanged, exactly as in the name-based
        // constructor.
        this.depredCount = depredCount;
        this.fromEntityname = fromEntityname;
        this.params = params;
        this.opType = opType;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getDepreUseName() {
        return depreUseName;
    }

    public void setDepreUseName(String depreUseName) {
        this.depreUseName = depreUseName;
    }

    public String getAssetBookName() {
        return assetBookName;
    }

    public void setAssetBookName(String assetBookName) {
        this.assetBookName = assetBookName;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public Integer getDepredCount() {
        return depredCount;
    }

    public void setDepredCount(Integer depredCount) {
        this.depredCount = depredCount;
    }

    public String getFromEntityname() {
        return fromEntityname;
    }

    public void setFromEntityname(String fromEntityname) {
        this.fromEntityname = fromEntityname;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Returns the operation type given at construction or by setOpType, with no default when none
     * was given.
     */
    public FaOperationOpTypeEnum getOpType() {
        return opType;
    }

    public void setOpType(FaOperationOpTypeEnum opType) {
        this.opType = opType;
    }

}
