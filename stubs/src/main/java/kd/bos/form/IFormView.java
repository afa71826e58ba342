// Stand-in for the platform API, written from this project's callers: the view of an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getEntityId();

    IPageCache getPageCache();

    Control getControl(String key);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showForm(FormShowParameter parameter);

    void updateView(String key);
}
