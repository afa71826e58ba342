/*
 * Holds one abnormal-operation log record: org, entity, operation key and log text. All four are
 * strings, null until set, and have no checks, so a numeric org id must be turned into text before
 * it is stored.
 */
package kd.fi.fa.business.po;

/**
 * 异常操作日志po
 */
public class FaIllegalOperateLogPo {

    private String orgId;

    private String entityId;

    private String operatekey;

    private String operateLog;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(final String orgId) {
        this.orgId = orgId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(final String entityId) {
        this.entityId = entityId;
    }

    public String getOperatekey() {
        return operatekey;
    }

    public void setOperatekey(final String operatekey) {
        this.operatekey = operatekey;
    }

    public String getOperateLog() {
        return operateLog;
    }

    public void setOperateLog(final String operateLog) {
        this.operateLog = operateLog;
    }
}
