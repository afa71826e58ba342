/*
 * Maps the two gather item kinds to stored codes "1" and "3".
 */
package kd.fi.fa.business.enums;

public enum BusyGatherItemEnum {
    UNKNOWN("1"), OPTIMIZE("3");
    private final String value;

    BusyGatherItemEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
