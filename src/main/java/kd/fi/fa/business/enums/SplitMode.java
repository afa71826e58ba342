package kd.fi.fa.business.enums;

/**
 * 折旧分摊方式
 */
public enum SplitMode {
    /**
     * 生成分摊明细及其冲销
     */
    DETAILADDREVERSE,
    /**
     * 卡片变动后按分摊汇总重新分摊
     */
    DELEINCOUCHER
}
