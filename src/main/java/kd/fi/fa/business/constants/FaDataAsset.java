/*
 * Holds the string keys of the data-asset card entity: its name and entry list, three field keys,
 * toolbar and bar item keys, and a mutex group and operation key pair.
 */
package kd.fi.fa.business.constants;

/**
 * @Description 数据资产
 */
public class FaDataAsset {

    public static final String ENTITYNAME = "fa_dataasset_card";

    public static final String ENTRY_ENTITY = "entryentity";
    /**
     * 整单
     */
    public static final String MUTEX_GROUP_ID = "dataasset_mdf";
    /**
     * 资产卡片-变动明细
     */
    public static final String MUTEX_OPERATION_KEY = "detailmodify";

    /**
     * Field keys are plain strings, so if a field on the entity is renamed, the matching value
     * here must change too; the compiler will not catch a mismatch.
     */
    public static final String ASSET_QTY = "assetqty";

    public static final String ACCOUNT_ORG = "accountorg";

    public static final String KEEP_DEPT = "keepdept";

    public static final String TB_DISABLE = "tb_disable";

    public static final String TB_MODIFY = "tb_modify";

    public static final String TB_VIEW_LIST = "tb_viewlist";

    public static final String TB_NEW = "tb_new";

    public static final String TB_DEL = "tb_del";

    public static final String BAR_UN_AUDIT = "bar_unaudit";
}
