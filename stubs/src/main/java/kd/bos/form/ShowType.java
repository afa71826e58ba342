// Stand-in for the platform API, written from this project's callers: how a form is opened.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
