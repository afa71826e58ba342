// Stand-in for the platform API, written from this project's callers: a form view that keeps what is done to it, so that it can be read back.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.mvc.SessionManager;

public class FormView implements IFormView {
    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<String[]> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();

    /** A view of the form shown with the parameter, on the model (which may be null); the page joins the session. */
    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
        SessionManager.getCurrent().addFormShowParameter(formShowParameter);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The entity of the model's data, else the form id. */
    @Override
    public String getEntityId() {
        if (model != null && model.getDataEntity() != null) {
            return model.getDataEntity().getDataEntityType().getName();
        }
        return formShowParameter.getFormId();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** Adds a control to the form. */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    /** What setEnable set for the key (on the row when one is given), or null. */
    public Boolean getEnable(String key, int... row) {
        return enabled.get(row.length == 0 ? key : key + "#" + row[0]);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** What setVisible set for the key, or null. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(new String[] {message, detail, type == null ? null : type.name()});
    }

    /** Each message shown: its text, detail and type. */
    public List<String[]> getMessages() {
        return messages;
    }

    /** Records the form as shown; its page joins the session. */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        SessionManager.getCurrent().addFormShowParameter(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    public List<String> getUpdatedViews() {
        return updatedViews;
    }
}
