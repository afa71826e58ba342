package kd.fi.fa.business.enums.lease;

/**
 * 利息摊销方案（系统参数 interest_amortize_schema）
 *
 */
public enum InterestAmortizeSchema {
    /* 取合同上的日折现率 */
    A,
    /* 按计息明细试算实际日利率 */
    B;
}
