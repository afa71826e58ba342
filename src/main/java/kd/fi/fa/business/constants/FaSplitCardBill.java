/*
 * Defines the asset split bill as string constants: entity names, button keys, header fields, code
 * values for split and business type, a before-split entry, an after-split entry and split card
 * guide keys. Keys of the before-split entry mostly start bef_ and those of the after-split entry
 * mostly start aft_. Their names mirror each other, so a pair such as BEF_ORIGINALVAL and
 * AFT_ORIGINALVAL names the matching measure on each side. It extends FaBiz, and same-named
 * statics here hide FaBiz's when read through this class.
 */
package kd.fi.fa.business.constants;

public class FaSplitCardBill extends FaBiz {

    public static final String ENTITYNAME = "fa_assetsplitbill"; //资产拆分单
    public static final String ENTITYNAME_SPLITSECLE = "fa_splitscale"; //资产拆分比例设置
    /**
     * BTN_AVG_SPLIT and BTN_SCALE_SPLIT are keys for the equal-split and scale-split buttons.
     * ENTITYNAME_SPLITSECLE is a separate entity from the split bill itself.
     */
    public static final String BTN_AVG_SPLIT = "avg_split";     //等分拆分
    public static final String BTN_SCALE_SPLIT = "scale_split";
    public static final String BILLNO = "billno";
    public static final String ORG = "org";
    public static final String SPLIT_REALCARD = "split_realcard";
    public static final String SPLITDATE = "splitdate";
    public static final String SPLITPERIOD = "splitperiod";
    public static final String APPLIANT = "appliant";
    public static final String SPLITQTY = "splitqty";
    public static final String SPLITTYPE = "splittype";     //拆分类型
    /**
     * SPLIT_TYPE_A and SPLIT_TYPE_B are values held in the SPLITTYPE field, not field keys: A is a
     * partial split and B a full equal split.
     */
    public static final String SPLIT_TYPE_A = "A";      //部分拆分
    public static final String SPLIT_TYPE_B = "B";      //全部（等分）拆分

    public static final String SPLITRATE = "splitrate";
    public static final String BIZ_TYPE = "biztype";        //业务类型
    /**
     * These repeat the codes A and B for the BIZ_TYPE field, with the same meanings. They are
     * separate literals, so changing one pair's values does not change the other pair.
     */
    public static final String BIZ_TYPE_PART_SPLIT = "A";   //部分拆分
    public static final String BIZ_TYPE_ALL_SPLIT  = "B";   //全部（等份）拆分
    public static final String IS_AVG_SPLIT = "isavgsplit"; //是否等分拆分
    public static final String IS_AUTO_CARRY = "isautocarry";
    public static final String IS_MANUAL_CODE = "ismanualcode";     //手工修改编码
    public static final String VOUCHER_FLAG = "voucherflag";        //新增生成凭证
    public static final String REMARK = "remark";


    /**
     * Not every before-split key has the bef_ prefix: BEF_REALCARD is the plain realcard, and
     * BEF_REAL_CARD_MASTERID is realcardmasterid.
     */
    public static final String BEF_SPLITENTRY = "assetsplitentry"; //拆分前资产分录
    public static final String BEF_REALCARD = "realcard";
    public static final String BEF_DEPREUSE = "bef_depreuse";
    public static final String BEF_REAL_CARD_MASTERID = "realcardmasterid";
    public static final String BEF_UNIT = "bef_unit";
    public static final String BEF_ASSETAMOUNT = "bef_assetamount";
    public static final String BEF_FINCARD = "bef_fincard";
    public static final String BEF_BASECURRENCY = "bef_basecurrency";   //本位币
    public static final String BEF_ORIGINALVAL = "bef_originalval";
    public static final String BEF_ACCUMDEPRE = "bef_accumdepre";
    public static final String BEF_ADDUPYYEARDEPRE = "bef_addupyeardepre";
    public static final String BEF_DECVAL = "bef_decval";
    public static final String BEF_PRERESIDUALVAL = "bef_preresidualval";
    public static final String BEF_NETWORTH = "bef_networth";
    public static final String BEF_NETAMOUNT = "bef_netamount";
    public static final String BEF_ORIGINALAMOUNT = "bef_originalamount";
    public static final String BEF_INCOMETAX = "bef_incometax";
    public static final String BEF_MONTHORIGVALCHG = "bef_monthorigvalchg"; //月累计原值变动
    public static final String BEF_YEARORIGVALCHG = "bef_yearorigvalchg";
    public static final String BEF_MONTHDEPRE = "bef_monthdepre";       //月累计折旧
    public static final String BEF_MONTHDEPRECHG = "bef_monthdeprechg"; //月累计折旧变动/月累计工作量
    public static final String BEF_PARTCLEARDEPRE = "bef_partcleardepre";   //部分清理月提折旧/部分清理月提工作量
    public static final String BEF_BAKREALCARD = "bef_bakrealcard";
    public static final String BEF_BAKFINCARD = "bef_bakfincard";
    public static final String BEF_CHANGE_MODE = "bef_changemode"; //拆分前变动方式
    
    /**
     * The after-split entry key is subassetsplitentry. From here on most keys start aft_, but
     * BEFORE_PERIOD, INDEX and IS_SOURCE_CARD are plain keys with no prefix.
     */
    public static final String AFT_SPLITENTRY = "subassetsplitentry";   //拆分后资产分录
    public static final String AFT_CARDBILLNO = "aft_cardbillno";   //拆分后卡片编号
    public static final String AFT_CARDNUMBER = "aft_cardnumber";
    public static final String AFT_REALCARD = "aft_realcard";       //拆分后实物资产
    public static final String AFT_ASSETNAME = "aft_assetname";
    public static final String AFT_UNIT = "aft_unit";
    public static final String AFT_ASSETAMOUNT = "aft_assetamount";
    public static final String AFT_FINCARD = "aft_fincard";         //拆分后财务资产
    public static final String AFT_BASECURRENCY = "aft_basecurrency";   //本位币
    public static final String AFT_ORIGINALVAL = "aft_originalval";     //原值
    public static final String AFT_ACCUMDEPRE = "aft_accumdepre";       //累计折旧
    public static final String AFT_ADDUPYYEARDEPRE = "aft_addupyeardepre"; //年累计折旧
    public static final String AFT_DECVAL = "aft_decval";               //减值准备金额
    public static final String AFT_PRERESIDUALVAL = "aft_preresidualval";   //预计净残值
    /**
     * Its key is beforeperiod, and its comment calls it the split period. It is a different key
     * from the header's SPLITPERIOD.
     */
    public static final String BEFORE_PERIOD = "beforeperiod";          //拆分期间
    public static final String AFT_NETWORTH = "aft_networth";           //净值
    public static final String AFT_NETAMOUNT = "aft_netamount";         //净额
    public static final String AFT_ORIGINALAMOUNT = "aft_originalamount";
    public static final String AFT_INCOMETAX = "aft_incometax";         //进项税额
    public static final String AFT_MONTHORIGVALCHG = "aft_monthorigvalchg"; //月累计原值变动
    public static final String AFT_YEARORIGVALCHG = "aft_yearorigvalchg"; //年累计原值变动
    public static final String AFT_MONTHDEPRE = "aft_monthdepre";         //月累计折旧
    public static final String AFT_MONTHDEPRECHG = "aft_monthdeprechg";         //月累计折旧变动
    public static final String AFT_PARTCLEARDEPRE = "aft_partcleardepre";       //部分清理月提折旧
    public static final String INDEX = "index";
    public static final String AFT_ASSET_UNIT = "aft_assetunit"; //计量单位
    public static final String AFT_ORG = "aft_org";         //资产组织
    public static final String IS_SOURCE_CARD = "issourcecard";     //是否源卡片
    public static final String AFT_DEPREUSE = "aft_depreuse";       //资产账簿
    public static final String AFT_ASSETCAT = "aft_assetcat";       //资产类别
    public static final String AFT_REMARK = "aft_remark";           //备注
    public static final String AFT_BAR_CODE = "aft_barcode";        //条码
    public static final String AFT_PICTURE_FIELD = "aft_picturefield";      //图片
    public static final String AFT_REAL_ACCOUNT_DATE = "aft_realaccountdate";       //实物卡片入账日期
    public static final String AFT_MODEL = "aft_model";             //型号
    public static final String AFT_ORIGIN_METHOD = "aft_originmethod";      //资产来源方式
    public static final String AFT_SUPPLIER = "aft_supplier";               //供应商
    public static final String AFT_STORE_PLACE = "aft_storeplace";          //存放地点
    public static final String AFT_USE_STATUS = "aft_usestatus";            //使用状态
    public static final String AFT_HEAD_USE_PERSON = "aft_headuseperson";   //责任人
    public static final String AFT_HEAD_USE_DEPT = "aft_headusedept";       //责任部门
    public static final String AFT_COST_CENTER = "aft_costcentrer";         //成本中心
    public static final String AFT_PRODUCT_LINE = "aft_productline";        //产品线
    public static final String AFT_IS_FACILITY = "aft_isfacility";          //配套设施
    public static final String AFT_IS_STORAGED = "aft_isstoraged";          //实物卡片是否入库
    public static final String AFT_FIN_ACCOUNT_DATE = "aft_finaccountdate"; //财务卡片入账日期
    public static final String AFT_DEPRE_METHOD = "aft_depremethod";        //计提方式
    public static final String AFT_PRE_USING_AMOUNT = "aft_preusingamount"; //预计使用工作量
    public static final String AFT_DEPRED_AMOUNT = "aft_depredamount";      //已提折旧工作量
    public static final String AFT_CURRENCY = "aft_currency";               //资产币别
    /**
     * AFT_CURRENCY and AFT_CURRENCY_RATE hold the asset currency and its rate, apart from
     * AFT_BASECURRENCY, the base currency.
     */
    public static final String AFT_CURRENCY_RATE = "aft_currencyrate";      //资产币别汇率
    /**
     * The key aft_monthaccumdeprechg differs from AFT_MONTHDEPRECHG's aft_monthdeprechg only by
     * "accum"; keep the two apart.
     */
    public static final String AFT_MONTH_ACCUM_DEPRE_CHG = "aft_monthaccumdeprechg"; //月累计工作量变动
    public static final String AFT_WORKLOAD_UNIT = "aft_workloadunit";      //工作量单位

    /**
     * The last four constants are grouped under the split card guide: fa_splitcardguide names it,
     * and enabledep, enabledecval and closeguide are plain keys with no aft_ or bef_ prefix.
     */
    public static final String FA_SPLIT_CARD_GUIDE = "fa_splitcardguide";
    public static final String ENABLE_DEP = "enabledep";
    public static final String ENABLE_DEC_VAL = "enabledecval";
    public static final String CLOSE_GUIDE = "closeguide";

}
