/*
 * Reads the current user's id and user name from the request context of the calling request.
 */
package kd.fi.fa.common.util;

import kd.bos.context.RequestContext;

/**
 * 当前请求上下文
 */
public class ContextUtil {

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static String getUsername() {
        return RequestContext.get().getUserName();
    }
}
