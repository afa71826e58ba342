package kd.fi.fa.business.enums.depre;

/**
 * 固定资产操作类型
 *
 */
public enum FaOperationOpTypeEnum {
    /* 立刻计提 */
    IMMEDIATELY,
    /* 预测计提 */
    PREDICTED,
    /* 清理预测计提 */
    CLEARPRE,
    /* 月结 */
    PERIODCLOSE,
    /*变动重拆分*/
    RESPLIT,
    /*最新计提重拆分*/
    LATESTDEPRERESPLIT,
    /* 升级指南确认*/
    UPGRADEGUIDECONFIRM;
}
