package kd.fi.fa.business.enums.lease;

/**
 * 付款时点
 *
 */
public enum PayPoint {
    /* 期初 */
    A,
    /* 期末 */
    B;
}
