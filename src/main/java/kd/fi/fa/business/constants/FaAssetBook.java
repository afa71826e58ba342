package kd.fi.fa.business.constants;

/**
 * @description:固定资产账簿常量
 */
public class FaAssetBook extends FaBase {

    // ==========================实体编码======================================

    /**
     * 账簿设置 - 账簿页签
     */
    public static final String ASSETBOOK_BILL = "fa_assetbook";

    /**
     * 组织
     */
    public static final String ORG = "org";

    /**
     * 记账本位币
     */
    public static final String BASE_CURRENCY = "basecurrency";

    /**
     * 期间类型
     */
    public static final String PERIOD_TYPE = "periodtype";

    /**
     * 汇率表< 汇率类型 >
     */
    public static final String EXCHANGE_TABLE = "exchangetable";

    /**
     * 主账簿
     */
    public static final String IS_MAINBOOK = "ismainbook";

    /**
     * 启用期间
     */
    public static final String ENABLE_PERIOD = "startperiod";

    /**
     * 当前运行期间
     */
    public static final String CURRENT_PERIOD = "curperiod";

    /**
     * 预结账状态
     */
    public static final String PC_STATUS = "pcStatus";

    /**
     * 预结账子状态
     */
    public static final String PC_SUB_STATUS = "pcSubStatus";

    /**
     * 状态
     */
    public static final String STATUS = "status";

    /**
     * 是否从集团下发的套账
     */
    public static final String ISGROUPBOOK = "isgroupbook";


    // ==========================通用折旧信息页签===================================

    /**
     * 折旧系统录入
     */
    public static final String DEPRE_SYS_ENTRY = "depresystementry";


    // ==========================账簿默认折旧页签===================================


    /**
     * 资产类别
     */
    public static final String ASSETCAT = "assetcat";

    /**
     * 折旧方法
     */
    public static final String DEPRE_METHOD = "depremethod";

    /**
     * 折旧用途
     */
    public static final String DEPRE_USE = "depreuse";

    /**
     * 净残值率（%）
     */
    public static final String NET_RESIDUALVAL_RATE = "netresidualvalrate";

    /**
     * 使用年限
     */
    public static final String USE_YEAR = "useyear";

    /**
     * 计提政策
     */
    public static final String DEPRE_POLICY = "deprepolicy";

    /**
     * 减值政策
     */
    public static final String DEC_POLICY = "decpolicy";

    /**
     * 是否允许减值
     */
    public static final String IS_ALLOW_DEDUCTION = "isallowdeduction";

    /**
     * 折旧系统
     */
    public static final String DEPRE_SYSTEM = "depresystem";

    /**
     * 上级账簿
     */
    public static final String MASTER_ID = "masterid";
    /**
     * 业务期间校验类型
     */
    public static final String ACCDATE_VALIDATE = "accdatevalidate";

    // ==========================实体编码（END）====================================
}
