package kd.fi.fa.business.enums.depre;

/**
 * 固定资产操作状态
 *
 */
public enum FaOperationStatusEnum {
    /* 进行中 */
    DOING,
    /* 成功 */
    SUCCESS,
    /* 失败 */
    FAILED;
}
