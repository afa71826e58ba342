package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同备份模式
 *
 */
public enum BackupMode {
    /* 只备份合同（租金结算与计息明细与上次备份共用） */
    BASICDATA,
    /* 备份合同、租金结算与计息明细 */
    ALLDATA;
}
