// Stand-in for the platform API, written from this project's callers: one entry of the application operation log, with resource texts.
package kd.bos.log.api;

import java.util.Date;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo {
    private Long userID;
    private String bizAppID;
    private String bizObjID;
    private Long orgID;
    private Date opTime;
    private String clientType;
    private String clientIP;
    private String opKey;
    private String opName;
    private String opDesc;

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public Long getOrgID() {
        return orgID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getOpName() {
        return opName;
    }

    /** The operation key and its display name. */
    public void setOpName(String opKey, MultiLangEnumBridge name) {
        this.opKey = opKey;
        this.opName = name == null ? opKey : name.loadKDString();
    }

    public String getOpDesc() {
        return opDesc;
    }

    /** The description text, formatted with the arguments when there are any. */
    public void setOpDesc(MultiLangEnumBridge desc, String... args) {
        String text = desc == null ? null : desc.loadKDString();
        this.opDesc = text != null && args != null && args.length > 0 ? String.format(text, (Object[]) args) : text;
    }
}
