// Stand-in for the platform class kd.bos.log.api.OpLogAppInfo: one operation log.
package kd.bos.log.api;

import java.util.Date;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Who did which operation on which object of which app, and when.
 */
public class OpLogAppInfo {

    private long userID;
    private long orgID;
    private String clientIP;
    private String clientType;
    private String bizAppID;
    private String bizObjID;
    private String opKey;
    private String opName;
    private String opDesc;
    private Date opTime;

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setOrgID(long orgID) {
        this.orgID = orgID;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        this.opName = opName.loadKDString();
    }

    /** The description, its {@code %1$s} places filled with the args. */
    public void setOpDesc(MultiLangEnumBridge opDesc, Object... args) {
        this.opDesc = String.format(opDesc.loadKDString(), args);
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    @Override
    public String toString() {
        return String.format("%s %s(%s) %s on %s of %s by user %d of org %d from %s %s", opTime, opName, opKey, opDesc,
                bizObjID, bizAppID, userID, orgID, clientType, clientIP);
    }
}
