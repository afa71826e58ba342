/*
 * Lists depreciation task states with single-letter stored codes "A" to "F", running from new
 * through running, success, failure and interruption to needing another run.
 */
package kd.fi.fa.business.depretask;

public enum DepreStatusEnum2 {
    /**
     * 新建
     */
    INIT("A"),
    /**
     * 计提中
     */
    DOING("B"),
    /**
     * 成功
     */
    SUC("C"),
    /**
     * 失败
     */
    FAI("D"),
    /**
     * 中断
     */
    INTERRUPT("E"),
    /**
     * 需要再计提
     */
    NEED_RE_DEPRE("F");

    private String value;

    DepreStatusEnum2(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Does a linear lookup by stored code, so an unknown code or null yields null rather than an
     * exception.
     */
    public static DepreStatusEnum2 fromString(String value) {
        DepreStatusEnum2[] enums = values();
        for (DepreStatusEnum2 oneEnum : enums) {
            if (oneEnum.getValue().equals(value)) {
                return oneEnum;
            }
        }
        return null;
    }
}
