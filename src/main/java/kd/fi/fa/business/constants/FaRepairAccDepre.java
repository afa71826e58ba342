/*
 * Names the existing-card depreciation check bill's entity and fields as string constants. Org,
 * depreciation use, number, business period and finid key the bill, which also has a base currency
 * and two year-depreciation amounts. It extends FaBill, whose same-named statics these would hide.
 */
package kd.fi.fa.business.constants;

public class FaRepairAccDepre extends FaBill {

    public static final String ENTITYNAME = "fa_rs_yaccudepre";  //已存卡修折校验单
    public static final String ORG = "org";
    public static final String DEPREUSE = "depreuse";
    public static final String NUMBER = "number";
    public static final String BIZPERIOD = "bizperiod";
    public static final String FINID = "finid";

    public static final String BASECURRENCY = "basecurrency";
    public static final String BFYEARDEPRE = "bfyeardepre"; //前期年度累计折旧额
    public static final String YEARDEPREADJUST = "yeardepreadjust"; //年度累计折旧额调整金额
    
}
