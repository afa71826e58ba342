// Stand-in for the platform API, written from this project's callers: the value of a report filter left empty.
package kd.bos.orm.query;

public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }
}
