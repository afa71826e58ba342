package kd.fi.fa.business.enums.lease;

/**
 * 租金结算状态
 *
 */
public enum LeaseContractRentSettleStatus {
    /* 未结算完 */
    A,
    /* 部分结算 */
    B,
    /* 结算完毕 */
    C;



}
