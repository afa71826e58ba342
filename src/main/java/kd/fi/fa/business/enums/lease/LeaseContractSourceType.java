package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同来源类型
 *
 */
public enum LeaseContractSourceType {
    /* 新增合同 */
    A,
    /* 初始化合同 */
    B,
    /* 变更合同（取母合同的来源类型） */
    C;
}
