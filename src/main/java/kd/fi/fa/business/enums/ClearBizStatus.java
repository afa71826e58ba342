/*
 * Lists clearance flow states from ready through disposal to restart, each stored as a string
 * equal to its constant name.
 */
package kd.fi.fa.business.enums;

/**
 * 清理流程状态
 */
public enum ClearBizStatus {

    READY("READY"), DISPOSALING("DISPOSALING"), DISPOSALED("DISPOSALED"), RESTARTING("RESTARTING"), RESTARTED("RESTARTED");
    private final String value;

    ClearBizStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
