/*
 * Lists the keys of the asset dispatch bill: two entity names, header fields for the sending and
 * receiving side, and entry fields for quantity, fare, currency and the asset's values. FaBiz's
 * static keys are inherited.
 */
package kd.fi.fa.business.constants;

/**
 * @Description 资产调拨单
 */
public class FaDispatchBill extends FaBiz {
    public static final String ENTITYNAME = "fa_dispatch";
    /**
     * This is a second entity key, fa_dispatch_in, kept distinct from fa_dispatch.
     */
    public static final String ENTITYNAME_IN = "fa_dispatch_in";
    public static final String DISPATCH_ENTRY = "dispatchentry";
    public static final String ORG = "org";
    public static final String ASSETUNIT = "assetunit";
    public static final String REMARK = "remark";
    public static final String CHANGEMODE = "changemode";
    public static final String DISPATCH_QTY = "dispatchqty";

    public static final String DISPATCH_FARE = "dispatchfare";
    public static final String DISPATCH_DATE = "dispatchdate";
    public static final String APPLIANT = "appliant";
    public static final String OUTUSER = "outuser";
    public static final String INORG = "inorg";
    public static final String INASSETUNIT = "inassetunit";

    public static final String CURRENCY = "currency";
    public static final String CURRENCYRATE = "currencyrate";

    /**
     * The constant UNIT maps to measurement, not unit, so a lookup by the word unit would miss
     * this field.
     */
    public static final String UNIT = "measurement";
    public static final String IN_USE_DEPT = "inusedept";
    /**
     * The value is spelled incostcentrer, matching the costcentrer spelling in FaDepreSplitDetail.
     */
    public static final String IN_COST_CENTER = "incostcentrer";
    public static final String DISPATCHTYPE = "dispatchtype";
    public static final String EVALUATE="evaluate";

    public static final String DETAILCURRENCY="detailcurrency";
    public static final String INSTOREPLACE="instoreplace";
    public static final String INUSESTATUS = "inusestatus";
    /**
     * These value keys reuse the strings that FaFinCard declares, such as originalval, totaldepre
     * is not among them, but networth, netamount, decval and preresidualval are.
     */
    public static final String ORIGINAL_VAL = "originalval";
    public static final String TOTAL_DEPRE = "totaldepre";
    public static final String NET_WORTH = "networth";
    public static final String NET_AMOUNT = "netamount";
    public static final String DEC_VAL="decval";
    public static final String PRE_RESIDUAL_VAL="preresidualval";

}
