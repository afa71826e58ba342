package kd.fi.fa.business.constants;

/**
 * 预结账子状态，资产账簿 pcSubStatus 存常量名，其所属的预结账状态 pcStatus 存 getPcStatus() 的常量名
 */
public enum PCSubStatusEnum {
    /**
     * 未处理
     */
    INIT(PCStatusEnum.INIT);

    /**
     * 预结账状态
     */
    public enum PCStatusEnum {
        /**
         * 未处理
         */
        INIT
    }

    private final PCStatusEnum pcStatus;

    PCSubStatusEnum(PCStatusEnum pcStatus) {
        this.pcStatus = pcStatus;
    }

    public PCStatusEnum getPcStatus() {
        return pcStatus;
    }
}
