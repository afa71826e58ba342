package kd.fi.fa.business.enums.lease;

/**
 * 利息计算分录来源单据类型
 *
 */
public enum InterestDetailSourceType {
    /* 合同 */
    A,
    /* 资产处置单 */
    B,
    /* 调整单 */
    C;


}
