/*
 * Pairs each bill or card entity name with the database table that holds its rows, and finds the
 * pair for a given entity name.
 */
package kd.fi.fa.business;

import kd.bos.util.StringUtils;

public enum FaUpgradeMasterIdBillTypeEnum {
    
        /**
         * 变更单 分录
         */
    CHANGE_ENTRY("fa_change_dept","T_FA_CHANGEFIELDENTRY"),
    
        /**
         * 清理单 分录
         */
    CLEAR_ENTRY("fa_clearbill","T_FA_CLRBILLENTRY_D"),
        /**
         * 减值单 分录
         */
    DEVALUE_ENTRY("fa_asset_devalue","T_FA_ASSET_DEVALUE_INFO"),

        /**
         * 拆分单 本方卡片
         */
    SPLIT_BF_ENTRY("fa_assetsplitbill","T_FA_ASSETSPLITENTRY"),

        /**
         * 财务卡片
         */
    CARD_FIN("fa_card_fin","T_FA_CARD_FIN");

    /**
     * 表单名称
     */
    private String entityName;

    /**
     * 表名
     */
    private String tableName;

    public String getEntityName() {
        return entityName;
    }

    public String getTableName() {
        return tableName;
    }

    FaUpgradeMasterIdBillTypeEnum(String entityName, String tableName){
        this.entityName = entityName;
        this.tableName = tableName;
    }

    /**
     * Null or empty input returns null before the scan. Otherwise the match is exact and
     * case-sensitive, and an unlisted name also returns null.
     */
    public static FaUpgradeMasterIdBillTypeEnum getEnumByEntityName(String entityName) {
        if (StringUtils.isEmpty(entityName)) {
            return null;
        }
        FaUpgradeMasterIdBillTypeEnum[] enums = FaUpgradeMasterIdBillTypeEnum.values();
        for (FaUpgradeMasterIdBillTypeEnum one : enums) {
            if (one.getEntityName().equals(entityName)) {
                return one;
            }
        }
        return null;
    }
}
