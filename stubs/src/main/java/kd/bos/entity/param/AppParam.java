// Stand-in for the platform API, written from this project's callers: which application's parameters, for which
// organization, are wanted.
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final Long orgId;

    /** The view type and account book narrow nothing in the stand-in's store. */
    public AppParam(String appId, String viewType, long orgId, long actBookId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
