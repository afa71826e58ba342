/*
 * Lists the ways an asset card can originate. Each constant has a numeric string code, a localized
 * display name and, for purchase, engineering and lease contract sources, the entity number of the
 * source bill. getName maps the code to text through ResManager in the fi-fa-business resource
 * project.
 */
package kd.fi.fa.business;

import kd.bos.dataentity.resource.ResManager;

/**
 * entityName is empty for every source except PURCHASE, ENGINEERINGTRANS and LEASECONTRACT, so an
 * empty string means there is no source bill entity.
 */
public enum SourceFlagEnum {
    /**
     * 手工
     */
    ADD("0",""),

    /**
     * 采购转固
     */
    PURCHASE("1","fa_purchasebill"),

    /**
     * 初始化
     */
    INITIAL("2",""),

    /**
     * 导入
     */
    IMPORT("3",""),

    /**
     * 调拨
     */
    DISPATCH("4",""),

    /**
     * 拆分
     */
    SPLIT("5",""),

    /**
     * 组合
     */
    COMBIN("6",""),

    /**
     * 盘盈
     */
    INVENTORYPROFIT("7",""),

    /**
     * 工程转固
     */
    ENGINEERINGTRANS("8","fa_engineeringbill"),
    /**
     * 租赁合同
     */
    LEASECONTRACT("9","fa_lease_contract"),
    /**
     * 初始化租赁合同
     */
    INITLEASECONTRACT("10",""),

     /**
     * 数据卡片
     */
    DATAASSET("11",""),
    /**
     * 扫描建卡
     */
    SCAN("12",""),

    /**
     * 盘点
     */
    INVENTORY("13","");

    /**
     * Holds the numeric code as a string, "0" to "13"; getName returns a translation of it rather
     * than this value.
     */
    private final String name;

    private final String entityName;

    public String getEntityName() {
        return entityName;
    }

    /**
     * Codes must stay unique and match a case in getName, or getName falls back to the raw code.
     */
    SourceFlagEnum(String name,String entityName) {
        this.name = name;
        this.entityName = entityName;
    }

    /**
     * Returns the localized label for the code, with the Chinese text as the default. Any code
     * without a case returns itself unchanged. Example: PURCHASE has code "1" and yields the text
     * under key SourceFlagEnum_1.
     */
    public String getName() {
        switch (name){
            case "0":
                return ResManager.loadKDString("手工","SourceFlagEnum_0","fi-fa-business",new Object[0]);
            case "1":
                return ResManager.loadKDString("采购转固","SourceFlagEnum_1","fi-fa-business",new Object[0]);
            case "2":
                return ResManager.loadKDString("初始化","SourceFlagEnum_2","fi-fa-business",new Object[0]);
            case "3":
                return ResManager.loadKDString("导入","SourceFlagEnum_3","fi-fa-business",new Object[0]);
            case "4":
                return ResManager.loadKDString("调拨","SourceFlagEnum_4","fi-fa-business",new Object[0]);
            case "5":
                return ResManager.loadKDString("拆分","SourceFlagEnum_5","fi-fa-business",new Object[0]);
            case "6":
                return ResManager.loadKDString("组合","SourceFlagEnum_6","fi-fa-business",new Object[0]);
            case "7":
                return ResManager.loadKDString("盘盈","SourceFlagEnum_7","fi-fa-business",new Object[0]);
            case "8":
                return ResManager.loadKDString("工程转固","SourceFlagEnum_8","fi-fa-business",new Object[0]);
            case "9":
                return ResManager.loadKDString("租赁合同","SourceFlagEnum_9","fi-fa-business",new Object[0]);
            case "10":
                // Resource keys do not follow the code here: codes "10", "11" and "12" use keys
                // SourceFlagEnum_12, _10 and _11, so keep each pair together when editing.
                return ResManager.loadKDString("初始化租赁合同","SourceFlagEnum_12","fi-fa-business",new Object[0]);
            case "11":
                return ResManager.loadKDString("数据卡片","SourceFlagEnum_10","fi-fa-business",new Object[0]);
            case "12":
                return ResManager.loadKDString("扫描建卡","SourceFlagEnum_11","fi-fa-business",new Object[0]);
            case "13":
                return ResManager.loadKDString("盘点","SourceFlagEnum_13","fi-fa-business",new Object[0]);

            default:
                return name;
        }
    }
}
