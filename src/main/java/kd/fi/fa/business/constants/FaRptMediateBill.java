/*
 * Names the intermediate report entity and its fields as string constants, and gathers twenty of
 * them into one array for code that needs the whole field list at once.
 */
package kd.fi.fa.business.constants;

public class FaRptMediateBill {

    public static final String ENITYNAME = "fa_rpt_mediate"; //中间报表
    public static final String SOURCE_BILL_ID = "sourceid";  //源单id
    public static final String SOURCE_BILLNO = "sourcebillno";
    public static final String CREATEDATE = "createdate";
    /**
     * The key string is accountingdate, longer than the constant name.
     */
    public static final String ACCOUNTDATE = "accountingdate";
    public static final String ORG = "org";
    public static final String DEPREUSE = "depreuse";
    public static final String CURRENCY = "currency";
    public static final String PERIOD = "period";
    public static final String REALCARD = "realcard";
    public static final String ASSETNUMBER = "assetnumber";
    public static final String ASSETCAT = "assetcat";
    public static final String SOURCETYPE = "sourcetype";
    public static final String SOURCEFLAG = "sourceflag";
    public static final String CHANGETYPE = "changetype"; //变动类型
    public static final String CHANGEMODE = "changemode";//变动方式
    public static final String ORIGINALVALCHG = "originalvalchg";
    public static final String ADDUPDEPRE = "addupdepre";
    public static final String DECVALCHG = "decvalchg"; //减值准备金变动额
    public static final String MASTERID = "masterid"; //拆分卡片源卡片id
    public static final String FINCARD = "fincard"; //财务卡片id

    /**
     * Holds all twenty keys declared above, from SOURCE_BILL_ID to FINCARD, in declaration order.
     * UPDATE_CHANGE_MODE is declared after it and is not in the list, so any new field has to be
     * added here by hand to appear in it.
     */
    public static final String[] rptMediateFields = {SOURCE_BILL_ID, SOURCE_BILLNO, CREATEDATE, ACCOUNTDATE, ORG, DEPREUSE,
            CURRENCY, PERIOD, REALCARD, ASSETNUMBER, ASSETCAT, SOURCETYPE, SOURCEFLAG,
            CHANGETYPE, CHANGEMODE, ORIGINALVALCHG, ADDUPDEPRE, DECVALCHG, MASTERID, FINCARD};

    public static final String UPDATE_CHANGE_MODE = "updatechangemode"; //更新变动方式
}
