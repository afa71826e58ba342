/*
 * Maps the detail change types REAL_CHG, FIN_CHG and REAL_FIN_CHG to stored codes "1" to "3".
 */
package kd.fi.fa.business.enums;

public enum BusyTypeDetailEnum {

    REAL_CHG("1"), FIN_CHG("2"), REAL_FIN_CHG("3");

    private final String value;

    BusyTypeDetailEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
