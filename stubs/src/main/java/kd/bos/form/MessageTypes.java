// Stand-in for the platform API, written from this project's callers: the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
