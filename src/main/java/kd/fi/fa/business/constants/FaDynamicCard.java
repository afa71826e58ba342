/*
 * Holds the keys of the dynamic depreciation card entity and of its separate edit entity.
 */
package kd.fi.fa.business.constants;

/**
 * @Description 动态折旧卡片
 */
public class FaDynamicCard {

    public static final String ENTITYNAME = "fa_card_dynamic";

    // 编辑界面的Entity
    public static final String EDIT_ENTITY = "fa_dyndepre";
    public static final String REALCARD = "realcard";
    public static final String ASSETBOOK = "assetbook";
    public static final String DEPREUSE = "depreuse";

    public static final String DATE = "date";

    /**
     * The value of CHANGE_BILL_ENTITY_NAME is just entityname, a field key, not the name of any
     * entity.
     */
    public static final String CHANGE_BILL_ENTITY_NAME = "entityname";
    public static final String CHANGE_BILL_ID = "changebillid";

    public static final String SOURCE_NAME = "sourcename";
}
