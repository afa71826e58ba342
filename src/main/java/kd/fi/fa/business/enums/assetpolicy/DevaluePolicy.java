/*
 * Impairment policies keyed by the code stored in decpolicy; getValue returns that code for
 * comparison with the stored string.
 */
package kd.fi.fa.business.enums.assetpolicy;

/**
 * 减值政策，会计政策分录 decpolicy 存 value；"2"、"3"、"4" 允许减值
 */
public enum DevaluePolicy {
    /**
     * 不允许减值
     */
    NOT_DEVALUE("1"),
    /**
     * 允许减值，不允许转回
     */
    NOT_REVERSAL("2"),
    /**
     * 允许转回，转回金额不超过累计减值
     */
    LESS_EQUALS_ACCUM_DEVALUE("3"),
    /**
     * 允许转回，转回金额不超过不含减值的账面净值之差
     */
    LESS_EQUALS_NET_WORTH("4");

    private final String value;

    DevaluePolicy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
