package kd.fi.fa.business.enums.lease;

/**
 * 支付频率
 *
 */
public enum PayFrequency {
    /* 每月 */
    A(1),
    /* 每2个月 */
    B(2),
    /* 每季 */
    C(3),
    /* 每半年 */
    D(6),
    /* 每12个月 */
    E(12),
    /* 一次性 */
    F(-1),
    /* 4个月 */
    G(4);

    /** 间隔月份*/
    private final int intervalMonth;

    PayFrequency(int intervalMonth) {
        this.intervalMonth = intervalMonth;
    }

    /**
     * F gives -1, meaning a one-time payment rather than an interval; handle it before any month
     * arithmetic.
     */
    public int getIntervalMonth() {
        return intervalMonth;
    }
}
