// Stand-in for the platform API, written from this project's callers: a control of a form, by its key.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private final String key;
    private IFormView view;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
