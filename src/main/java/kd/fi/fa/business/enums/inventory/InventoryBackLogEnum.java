package kd.fi.fa.business.enums.inventory;

/**
 * 资产清查待办明细状态
 *
 */
public enum InventoryBackLogEnum {
    /* 待添加盘点地点 */
    A,
    /* 待处理盘点明细 */
    B,
    /* 已处理盘点明细 */
    C,
    /* 待启动盘点 */
    D;
}
