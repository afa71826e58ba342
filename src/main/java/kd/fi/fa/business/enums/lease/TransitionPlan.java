package kd.fi.fa.business.enums.lease;

/**
 * 存量合同过渡方案
 *
 */
public enum TransitionPlan {
    /* 追溯调整：使用权资产自租赁期开始日折现，并计算累计折旧 */
    A,
    /* 使用权资产等于租赁负债 */
    B,
    /* 使用权资产自租赁期开始日折现，不计算累计折旧 */
    C;
}
