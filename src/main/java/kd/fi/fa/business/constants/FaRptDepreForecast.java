/*
 * Names the depreciation forecast report and its filter and column keys as string constants. The
 * pre-prefixed keys are forecast columns for depreciation, original value, accumulated
 * depreciation, net worth, impairment and workload.
 */
package kd.fi.fa.business.constants;

public class FaRptDepreForecast {

    public static final String ENTITY_NAME = "fa_rpt_depre_forecast";    //折旧预测报表
    /**
     * Only the org and period filters use a q_ prefix. FILTER_DEPRE_USE is the plain key depreuse,
     * the same text as the DEPREUSE keys of other classes in this package.
     */
    public static final String FILTER_ORG = "q_org";
    public static final String FILTER_DEPRE_USE = "depreuse";
    public static final String FILTER_PERIOD = "q_period";
    public static final String NUMBER = "number";  //资产编码
    public static final String REAL_CARD = "realcard";
    public static final String FIN_CARD = "fincard";
    public static final String PRE_DICT_DEPRE = "predictdepre";
    public static final String PRE_ADD_UP_YEAR_DEPRE = "preaddupyeardepre";
    public static final String PRE_DICT_ORIGINAL_VAL = "predictoriginalval";
    public static final String PRE_DICT_ACCUM_DEPRE = "predictaccumdepre";
    public static final String PRE_DICT_NET_WORTH = "predictnetworth";
    public static final String PRE_DICT_DEC_VAL = "predictdecval";
    public static final String PRE_DICT_NET_AMOUNT = "predictnetamount";
    public static final String PRE_USING_AMOUNT = "preusingamount";
    public static final String PRE_DEPRED_AMOUNT = "predepredamount";
    public static final String PRE_REMAINDER_AMOUNT = "preremainderamount";
    public static final String PRE_RESIDUAL_VAL = "preresidualval";
    public static final String CURRENCY = "currency";
    public static final String SUMMARY_TYPE = "summarytype";
}
