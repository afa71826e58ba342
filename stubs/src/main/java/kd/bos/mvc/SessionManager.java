// Stand-in for the platform API, written from this project's callers: the session: the pages shown in it, by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, FormShowParameter> pages = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void addFormShowParameter(FormShowParameter parameter) {
        pages.put(parameter.getPageId(), parameter);
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        return pages.get(pageId);
    }
}
