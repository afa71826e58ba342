/*
 * String keys for the asset card forms. They name the entities (batch split, real and financial
 * layouts, the initial card and its financial layout), the tabs, and the fields of the financial
 * entry. Fields inside the finance entry carry a fin_ prefix, for example fin_basecurrency or
 * fin_isfinimport. Fields on the financial card itself have no prefix, for example basecurrency or
 * isfinimport. The base bill number, number and status use finbillno, finnumber and finbillstatus.
 * The class only holds constants.
 */
package kd.fi.fa.business.constants;

/**
 * Inherits from FaRealCard, so any static keys declared there can also be referenced through this
 * class name. Two keys can name the same concept at different levels: FIN_DEPREUSE (fin_depreuse)
 * is the entry column, while ASSET_CARD_DEPRE_USE (depreuse) is the card field. Pick the constant
 * that matches the object being read, because DynamicObject lookups go by exact key.
 */
public class FaAssetCard extends FaRealCard {
    // ============================ 实体编号 ======================================
    /**
     * 批量拆分
     */
    public static final String SPLIT_ASSET_CARDS = "fa_split_asset_cards";
    /**
     * 资产卡片布局
     */
    public static final String ASSET_CARD_REAL_LAYOUT = "fa_asset_card";
    /**
     * 财务卡片布局<单账簿显示>
     */
    public static final String ASSET_CARD_FIN_LAYOUT = "fa_asset_card_fin";
    /**
     * 初始化卡片
     */
    public static final String FA_ASSET_INITCARD = "fa_asset_initcard";
    /**
     * 资产卡片布局——初始化
     */
    public static final String FA_ASSET_CARDINIT_FIN_LAYOUT = "fa_asset_cardinit_fin";

    // ============================ 实体编号（END） ======================================

    // ============================ 附属字段 ======================================
    /**
     * 资产信息页签
     */
    public static final String ASSET_INFO_TAB = "assetinfotab";
    /**
     * 实物信息页签
     */
    public static final String REAL_TAB = "realtab";

    /**
     * 财务信息页签
     */
    public static final String FIN_TAB = "fintab";

    /**
     * 财务信息
     */
    public static final String FIN_INFO = "fininfo";
    /**
     * 财务信息分录
     */
    public static final String ASSET_CARD_FINENTRY = "finentry";
    /**
     * 序号
     */
    public static final String SEQ = "seq";

    /**
     * 折旧用途
     */
    public static final String FIN_DEPREUSE = "fin_depreuse";

    /**
     * 财务卡片
     */
    public static final String FINCARD = "fincard";

    /**
     * 启用日期
     */
    public static final String FIN_FINACCOUNTDATE = "fin_finaccountdate";
    /**
     * 折旧方法
     */
    public static final String FIN_DEPREMETHOD = "fin_depremethod";
    /**
     * 原值
     */
    public static final String FIN_ORIGINALVAL = "fin_originalval";
    /**
     * 累计折旧
     */
    public static final String FIN_ACCUMDEPRE = "fin_accumdepre";
    /**
     * 已提减值准备
     */
    public static final String FIN_DECVAL = "fin_decval";
    /**
     * 预计净残值
     */
    public static final String FIN_PRERESIDUALVAL = "fin_preresidualval";
    /**
     * 累计工作量
     */
    public static final String FIN_PREUSINGAMOUNT = "fin_preusingamount";
    /**
     * 开工累计工作量
     */
    public static final String FIN_DEPREDAMOUNT = "fin_depredamount";
    /**
     * 累计年份折旧
     */
    public static final String FIN_ADDUPYEARDEPRE = "fin_addupyeardepre";
    /**
     * 记账本位币
     */
    public static final String FIN_BASECURRENCY = "fin_basecurrency";
    /**
     * 迁移数据
     */
    public static final String FIN_ISFINIMPORT = "fin_isfinimport";
    /**
     * base中的billNo
     */
    public static final String ASSET_CARD_BILLNO = "finbillno";

    /**
     * base中的number
     */
    public static final String ASSET_CARD_NUMBER = "finnumber";
    /**
     * base中的billStatus
     */
    public static final String ASSET_CARD_BILLSTATUS = "finbillstatus";
    /**
     * 资产账簿
     */
    public static final String ASSET_CARD_ASSETBOOK = "assetbook";
    /**
     * 折旧用途
     */
    public static final String ASSET_CARD_DEPRE_USE = "depreuse";
    /**
     * 资产类别
     */
    public static final String ASSET_CARD_ASSETCAT = "realassetcat";
    /**
     * 记账本位币
     */
    public static final String ASSET_CARD_BASECURRENCY = "basecurrency";
    /**
     * 币别
     */
    public static final String ASSET_CARD_CURRENCY = "currency";
    /**
     * 业务期间
     */
    public static final String ASSET_CARD_BIZ_PERIOD = "bizperiod";
    /**
     * 结束期间
     */
    public static final String ASSET_CARD_END_PERIOD = "endperiod";

    /**
     * 期间
     */
    public static final String ASSET_CARD_PERIOD = "period";
    /**
     * 修改日期
     */
    public static final String ASSET_CARD_MODIFYDATE = "finmodifydate";
    /**
     * 创建日期
     */
    public static final String ASSET_CARD_CREATEDATE = "fincreatedate";
    /**
    ---==== 是否导入 ===---
     */
    public static final String ASSET_CARD_ISIMPORT = "isfinimport";

    /**
     * 源财务卡片
     */
    public static final String ORIGINAL_FIN_CARD = "originalfincard";

    // ============================附属字段（END） ======================================
}
