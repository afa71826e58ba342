/*
 * Maps each detail status to the string code kept on the record; getValue returns that code.
 */
package kd.fi.fa.business.dataasset;

/**
 * desc: 数据资产明细状态(detailstatus)
 */
public enum DetailStatusEnum {
    ENABLE("1");

    private final String value;

    DetailStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
