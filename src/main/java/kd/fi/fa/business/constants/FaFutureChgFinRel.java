/*
 * Names the keys of a relation entity linking future changes to financial records, scoped by org,
 * depreciation use, business period and change-date period.
 */
package kd.fi.fa.business.constants;

/**
 * @Description 动态卡片，未来变动与财务主键关系
 */
public class FaFutureChgFinRel {

    public static final String ENTITYNAME = "fa_future_chg_fin_rel";

    public static final String ID = "id";
    public static final String ORG = "org";
    public static final String DEPREUSE = "depreuse";
    public static final String BIZ_PERIOD = "bizperiod";
    public static final String CHG_DATE_PERIOD = "chgdateperiod";
    public static final String NUMBER = "number";
    public static final String MASTERID = "masterid";
    /**
     * IS_GEN_FIN and IS_DELETED are flag keys kept apart from the id, number and master id keys.
     */
    public static final String IS_GEN_FIN = "isgenfin";
    public static final String CHANGE_BILL_ID = "changebillid";
    public static final String IS_DELETED = "isdeleted";
    public static final String CREATETIME = "createtime";
    public static final String MODIFYTIME = "modifytime";
}
