/*
 * Holds what one parent/child lock configuration gives for the current bill and operation. It
 * covers the locked entity and use purpose, the status codes, the operation with the business
 * statuses before and after it, and where the parent-lock and child-lock bills keep the locked
 * data. It is a plain holder with no checks. The parent and child bill entity codes can be set but
 * are not read back through this class.
 */
package kd.fi.fa.business.pclock.po;

import kd.fi.fa.business.pclock.enums.PcLockType;

/**
 * 总分锁配置参数：一张总分锁配置单对当前单据与操作的取值
 */
public class PcLockConfigParameter {

    private String lockedEntityCode; // 被锁基础资料标识
    private String usePurpose; // 用途
    private String bizNormalStatus; // 业务正常状态
    private String bizFinalStatus; // 业务终态
    private String statusCode; // 状态控制码
    private String parentBillEntityCode; // 总锁单据标识
    private String childBillEntityCode; // 分锁单据标识
    private String operationKey; // 操作标识
    /**
     * fromBizStatus and toBizStatus form one transition: the business status a bill must be in for
     * this operation, and the one it moves to.
     */
    private String fromBizStatus; // 操作前业务状态
    private String toBizStatus; // 操作后业务状态
    private PcLockType lockType; // 锁类型
    /**
     * Primitive, so it is false until set and never null.
     */
    private boolean controlStatus; // 是否管控状态
    /**
     * The four p-prefixed fields describe the parent-lock bill. Each names a reference type, a
     * header field, an entry and an entry field that point at the locked data.
     */
    private String pRelBaseType; // 总锁：引用基础资料类型
    private String pHeadBaseCode; // 总锁：单据头基础资料
    private String pEntryCode; // 总锁：单据体
    private String pEntryBaseCode; // 总锁：单据体基础资料
    /**
     * The c-prefixed fields mirror the p-prefixed ones for the child-lock bill, so a change to one
     * group usually needs the matching change in the other.
     */
    private String cRelBaseType; // 分锁：引用基础资料类型
    private String cHeadBaseCode; // 分锁：单据头基础资料
    private String cEntryCode; // 分锁：单据体
    private String cEntryBaseCode; // 分锁：单据体基础资料

    public String getLockedEntityCode() {
        return lockedEntityCode;
    }
    public void setLockedEntityCode(String lockedEntityCode) {
        this.lockedEntityCode = lockedEntityCode;
    }
    public String getUsePurpose() {
        return usePurpose;
    }
    public void setUsePurpose(String usePurpose) {
        this.usePurpose = usePurpose;
    }
    public String getBizNormalStatus() {
        return bizNormalStatus;
    }
    public void setBizNormalStatus(String bizNormalStatus) {
        this.bizNormalStatus = bizNormalStatus;
    }
    public String getBizFinalStatus() {
        return bizFinalStatus;
    }
    public void setBizFinalStatus(String bizFinalStatus) {
        this.bizFinalStatus = bizFinalStatus;
    }
    public String getStatusCode() {
        return statusCode;
    }
    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }
    public void setParentBillEntityCode(String parentBillEntityCode) {
        this.parentBillEntityCode = parentBillEntityCode;
    }
    public void setChildBillEntityCode(String childBillEntityCode) {
        this.childBillEntityCode = childBillEntityCode;
    }
    public String getOperationKey() {
        return operationKey;
    }
    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
    public String getFromBizStatus() {
        return fromBizStatus;
    }
    public void setFromBizStatus(String fromBizStatus) {
        this.fromBizStatus = fromBizStatus;
    }
    public String getToBizStatus() {
        return toBizStatus;
    }
    public void setToBizStatus(String toBizStatus) {
        this.toBizStatus = toBizStatus;
    }
    public PcLockType getLockType() {
        return lockType;
    }
    public void setLockType(PcLockType lockType) {
        this.lockType = lockType;
    }
    public boolean isControlStatus() {
        return controlStatus;
    }
    public void setControlStatus(boolean controlStatus) {
        this.controlStatus = controlStatus;
    }
    /**
     * The lowercase letter after "get" keeps the JavaBeans property name equal to the field name
     * pRelBaseType. Renaming it to getPRelBaseType would make the property PRelBaseType, and
     * anything that binds by property name would stop matching.
     */
    public String getpRelBaseType() {
        return pRelBaseType;
    }
    public void setpRelBaseType(String pRelBaseType) {
        this.pRelBaseType = pRelBaseType;
    }
    public String getpHeadBaseCode() {
        return pHeadBaseCode;
    }
    public void setpHeadBaseCode(String pHeadBaseCode) {
        this.pHeadBaseCode = pHeadBaseCode;
    }
    public String getpEntryCode() {
        return pEntryCode;
    }
    public void setpEntryCode(String pEntryCode) {
        this.pEntryCode = pEntryCode;
    }
    public String getpEntryBaseCode() {
        return pEntryBaseCode;
    }
    public void setpEntryBaseCode(String pEntryBaseCode) {
        this.pEntryBaseCode = pEntryBaseCode;
    }
    /**
     * The same naming rule as getpRelBaseType applies to every c-prefixed accessor.
     */
    public String getcRelBaseType() {
        return cRelBaseType;
    }
    public void setcRelBaseType(String cRelBaseType) {
        this.cRelBaseType = cRelBaseType;
    }
    public String getcHeadBaseCode() {
        return cHeadBaseCode;
    }
    public void setcHeadBaseCode(String cHeadBaseCode) {
        this.cHeadBaseCode = cHeadBaseCode;
    }
    public String getcEntryCode() {
        return cEntryCode;
    }
    public void setcEntryCode(String cEntryCode) {
        this.cEntryCode = cEntryCode;
    }
    public String getcEntryBaseCode() {
        return cEntryBaseCode;
    }
    public void setcEntryBaseCode(String cEntryBaseCode) {
        this.cEntryBaseCode = cEntryBaseCode;
    }
}
