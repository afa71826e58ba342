package kd.fi.fa.business.constants;

/**
 * 功能描述： 资产减值单实体常量
 */
public class FaAssetDevalue extends FaBiz {

    /**
     * 资产减值单实体编号
     */
    public static final String ENTITY_NAME = "fa_asset_devalue";

    // ============================页面控件======================================

    /**
     * 折旧用途
     */
    public static final String DEPREUSE = "depreuse";

    /**
     * 主账簿对应的组织
     */
    public static final String ORG = "org";

    /**
     * 减值期间
     */
    public static final String CURRENT_PERIOD = "devalueperiod";

    /**
     * 业务期间
     */
    public static final String BUSINESSDATE = "businessdate";

    /**
     * 减值总额
     */
    public static final String DEC_VAL_SUM = "decvalsum";

    /**
     * 变动表分录
     */
    public static final String ENTRY_NAME = "changebillentry";

    /**
     * 序号
     */
    public static final String SEQ = "seq";

    /**
     * 资产变动实物卡片
     */
    public static final String ENTRY_REAL = "changebillentry.realcard";

    /**
     * 实物卡片主卡主键
     */
    public static final String REAL_CARD_MASTERID = "realcardmasterid";
    /**
     * 本期计提减值
     */
    public static final String DEVALUE = "decval";

    /**
     * 对比字段（资产变动单系统字段，减值本期没有记录但是是核心字段）
     */
    public static final String COMP_FIELDS_V = "compfieldsv";

    /**
     * 业务日期
     */
    public static final String BIZDATE = "bizdate";

    /**
     * 是否调整本期折旧
     */
    public static final String IS_ADJUST_DEPRE = "isadjustdepre";

    /**
     * 记录变动类型
     */
    public static final String CHANGE_MODE = "changemode";

}
