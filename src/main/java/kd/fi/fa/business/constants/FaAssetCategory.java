package kd.fi.fa.business.constants;

/**
 * @description 资产类别
 */
public class FaAssetCategory extends FaBill {

    /**
     * 实体编号
     */
    public static final String ENTITYNAME = "fa_assetcategory";
    /**
     * 编码
     */
    public static final String NUMBER = "number";
    /**
     * 长编码
     */
    public static final String LONG_NUMBER = "longnumber";
    /**
     * 名称
     */
    public static final String NAME = "name";
    /**
     * 计量单位
     */
    public static final String UNIT = "unit";
    /**
     * 资产类别控制策略
     */
    public static final String CTRL_STRATEGY = "ctrlstrategy";
    /**
     * 创建组织
     */
    public static final String CREATE_ORG = "createorg";
    /**
     * 是否明细级
     */
    public static final String IS_LEAF = "isleaf";
    /**
     * 适用类型
     */
    public static final String APPLY_TYPE = "applytype";
}
