/*
 * Gathers the keys of the financial asset card: its bill and base-data entity names; value,
 * depreciation and currency fields; the source bill ids that link the card to change, clearing,
 * dispatch, devaluation, adjustment, split and merge bills; and the keys of the tabs shown on the
 * card. It extends FaBill, so FaBill's static keys resolve through this class too.
 */
package kd.fi.fa.business.constants;

/**
 * @Description 资产卡片顶头常量
 */
public class FaFinCard extends FaBill {

    public static final String ENTITYNAME = "fa_card_fin";
    /**
     * This second entity key differs from ENTITYNAME only by the _base suffix.
     */
    public static final String BASEDATA_ENTITYNAME = "fa_card_fin_base";

    /**
     * The depreciation keys here are separate fields. The two restart keys, restartaddeddepre and
     * restartdepreamount, are also different fields even though they share a label; only the
     * workload keys below reuse existing strings.
     */
    public static final String ACCUM_DEPRE = "accumdepre";//累计折旧
    public static final String ADDUPYEARDEPRE = "addupyeardepre";//本年累计折旧
    public static final String ASSET_NAME = "assetname";
    public static final String ORG = "org";
    public static final String ASSETUNIT = "assetunit";
    public static final String ORIGINAL_VAL = "originalval";//原值
    public static final String CURRENCY = "currency";//币别
    public static final String BASE_CURRENCY = "basecurrency";//本位币

    public static final String DEPRED_AMOUNT = "depredamount";//已提总折旧
    public static final String DEPRE_METHOD = "depremethod";//折旧方法

    //折旧部门
    public static final String DEPRE_DEPT = "depredept";
    public static final String ASSET_BOOK = "assetbook";//资产账簿

    public static final String NUMBER = "number";
    public static final String CURRENCY_RATE = "currencyrate";//汇率
    public static final String FIN_ACCOUNT_DATE = "finaccountdate";//入账日期
    public static final String DEC_VAL = "decval"; //减值准备
    public static final String INCOME_TAX = "incometax"; //所得税
    public static final String ISFACILITY = "isfacility"; //是否固定资产


    /**
     * NET_AMOUNT and NET_WORTH are two different keys, netamount and networth; FaDispatchBill uses
     * the same two strings.
     */
    public static final String NET_AMOUNT = "netamount";// 净值
    public static final String NET_WORTH = "networth";// 本月净值
    public static final String ORIGINAL_AMOUNT = "originalamount";// 本月原值

    public static final String OWNER_COMPANY = "ownercompany";// 所属公司

    public static final String PERIOD = "period";// 期间
    public static final String CLEAR_PERIOD = "clearperiod";// 清理期间

    public static final String PRE_USING_AMOUNT = "preusingamount";// 工作量单位累计折旧总工作量
    public static final String PRE_RESIDUAL_VAL = "preresidualval";// 预计净残值
    public static final String NETRESIDUALVAL_RATE = "netresidualvalrate";// 清理残值率
    public static final String PUR_ACCUM_DEPRE = "puraccumdepre";//购进累计折旧
    public static final String PUR_ORIGINAL_VAL = "puroriginalval";//购进原值

    public static final String REAL_CARD = "realcard";
    public static final String REAL_CARD_MASTERID = "realcardmasterid";

    public static final String ISNEEDDEPRE="isneeddepre";

    //变动记录头
    public static final String BISSINESS_RECORD_TAB = "flex_bissinessrecord";

    //折旧分录
    public static final String DEPRE_TAB = "depre_entry";

    //变更分录
    public static final String CHANGE_TAB = "entrychangebill";

    //清理分录
    public static final String CLEAR_TAB = "entryclearbill";

    //调拨分录
    public static final String DISPATCH_TAB = "dispatch_entry";

    //业务期间
    public static final String BIZ_PERIOD = "bizperiod";
    //结束期间
    public static final String END_PERIOD = "endperiod";

    //资产类别
    public static final String ASSET_CAT = "assetcat";
    public static final String ISDYNAMIC="isdynamic";

    /**
     * APPID holds the app key fa rather than a field key, even though it sits among them.
     */
    public static final String APPID = "fa";

    /**
     * FID holds fid, whereas FaDisDepreLog and FaFutureChgFinRel use id for their key.
     */
    public static final String FID = "fid";
    //当月折旧
    public static final String MONTH_DEPRE="monthdepre";
    //本月折旧额
    public static final String CUR_MONTH_DEPRE ="curmonthdepre";
    //期初重启补提折旧额
    public static final String RESTART_ADDED_DEPRE="restartaddeddepre";
    //本月原值变动额
    public static final String CUR_VAL_CHG="monthorigvalchg";
    //本月折旧变动额
    public static final String CUR_DEPRE_CHG="monthdeprechg";
    //本年累计原值变动
    public static final String YEAR_VAL_CHG="yearorigvalchg";
    //本月累计折旧变动
    public static final String CUR_ACCUM_DEPRE_CHG="monthaccumdeprechg";
    //月折旧率
    public static final String MONTH_DEPRERATE="monthdeprerate";
    //是否生成凭证
    public static final String HAS_VOUHER="hasvoucher";
    /**
     * DEPREUSE is declared here and also in FaDynamicCard and FaDisDepreLog, each time with the
     * value depreuse.
     */
    public static final String DEPREUSE="depreuse";
    //追加折旧额
    public static final String ADDITIONAL_DEPRE_AMOUNT="addidepreamount";
    //期初重启补提折旧额
    public static final String RESTART_DEPRE_AMOUNT="restartdepreamount";
    //来源拆分单
    public static final String SPLIT_BILL="spli_billid";
    //拆分单卡片
    public static final String SPLIT_AFTER_CARD="spli_afterid";
    //变更来源
    public static final String CHANGE_BILL_ID = "changebillid";
    //清理单来源
    public static final String CLEAR_BILL_ID = "clearbillid";
    //调拨单来源
    public static final String DISPATCH_BILL_ID = "dispatchbillid";

    //贬值来源
    public static final String DEVALUE_ID = "devalueid";

    //折旧调整来源
    public static final String DEPRE_ADJUST_ID = "depreadjustid";

    //合并单来源
    public static final String MERGE_BILL_ID = "mergebillid";

    //工作量法分录
    public static final String WORKLOAD_UNIT="workloadunit";//工作量单位

    /**
     * This shares the string addidepreamount with ADDITIONAL_DEPRE_AMOUNT, so both constants
     * address one field, and a value written through one is read back through the other.
     */
    public static final String MONTH_WORK_LOAD="addidepreamount";//当期工作量

    /**
     * This is the same string as PRE_USING_AMOUNT, so both constants address the field
     * preusingamount.
     */
    public static final String PRETOTAL_WORKLOAD="preusingamount";//工作量单位累计折旧总工作量

    /**
     * This is the same string as DEPRED_AMOUNT, so used workload and depreciated amount share one
     * key; changing either value would separate them.
     */
    public static final String ACCUM_WORKLOAD="depredamount";//已使用工作量

    public static final String ORIGINALDATA="originaldata";//是否是存量字段

    //当月折旧原值字段
    public static final String CURDEPRORIGINALVAL = "curdeproriginalval";

    /**
     * This clearing source bill key is separate from CLEAR_BILL_ID's clearbillid.
     */
    public static final String CLEAR_SOURCEBILL ="clearsourcebill";

}
