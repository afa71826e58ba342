// Stand-in for the platform API, written from this project's callers: the parameter a form is shown with.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Each instance draws its page id from a random UUID with the dashes stripped; its open style and
 * custom-parameter map are made once and returned as the same mutable objects.
 */
public class FormShowParameter {
    private String pageId = UUID.randomUUID().toString().replace("-", "");
    private String appId;
    private String formId;
    private String caption;
    private String parentFormId;
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();

    public String getPageId() {
        return pageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
