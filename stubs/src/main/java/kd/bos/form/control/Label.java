// Stand-in for the platform API, written from this project's callers: a text label.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public Label(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
