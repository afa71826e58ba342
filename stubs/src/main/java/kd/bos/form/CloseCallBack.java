// Stand-in for the platform API, written from this project's callers: what a shown form calls back when it closes.
package kd.bos.form;

public class CloseCallBack {
}
