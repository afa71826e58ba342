package kd.fi.fa.business.constants;

/**
 * 差异认定方案的盘点任务单据业务常量
 */
public class FaInventoryDifferSchemeTask {
    /** 盘点方案 */
    public static final String INVENTSCHEME = "inventscheme";
    /** 盘点任务单 */
    public static final String INVENTORYTASK = "inventorytask";
    /** 资产单位 */
    public static final String ASSETUNIT = "assetunit";
    /** 状态 */
    public static final String STATUS = "status";
    /** 编号 */
    public static final String NUMBER = "number";
    /** 盘点进度 */
    public static final String INVENTPROGRESS = "inventprogress";
    /** 审核进度 */
    public static final String AUDITPROGRESS = "auditprogress";
    /** 盘点人 */
    public static final String INVENTPERSON = "inventperson";
}
