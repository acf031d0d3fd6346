// Stand-in for the platform class kd.bos.context.RequestContext: the current user and org, from the data's context.
package kd.bos.context;

import java.util.Map;

import kd.bos.stub.Store;

/**
 * The request's user, org and account, as {@code context} of the data gives them.
 */
public class RequestContext {

    private final Map<String, Object> context;

    private RequestContext(Map<String, Object> context) {
        this.context = context;
    }

    public static RequestContext get() {
        return new RequestContext(Store.context());
    }

    public long getCurrUserId() {
        return Store.toLong(context.get("userId"));
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getOrgId() {
        return Store.toLong(context.get("orgId"));
    }

    public String getAccountId() {
        return String.valueOf(context.get("accountId"));
    }

    public String getLoginIP() {
        return (String) context.get("loginIP");
    }

    /** The client type; the runner stands for a phone. */
    public String getClient() {
        Object client = context.get("client");
        return client == null ? "mobile" : client.toString();
    }
}
