package kd.fi.fa.business.enums.lease;

/**
 * 租金结算（摊销与计息）来源类型
 *
 */
public enum RentSettleSourceType {
    /* 合同 */
    A,
    /* 终止冲销 */
    B;
}
