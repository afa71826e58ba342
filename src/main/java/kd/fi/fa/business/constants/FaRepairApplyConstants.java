/*
 * Gives the repair application bill's entity name and field keys as string constants. Applicant
 * header fields come first, then an entry of assets under repair with real and financial card
 * references, burden and repair amounts, and asset value fields such as original value, net worth,
 * accumulated depreciation and residual value. Because it extends FaBill, FaBill's statics can be
 * reached through this class.
 */
package kd.fi.fa.business.constants;

public class FaRepairApplyConstants extends FaBill {

    public static final String ENTITYNAME = "fa_apply_repair";  //维修申请单

    public static final String APPLIER = "applier";
    /**
     * The constant is called USERPICTURE, but its key is picturefield, the same string
     * FaRealCard.PICTURE_FIELD holds.
     */
    public static final String USERPICTURE = "picturefield";
    public static final String APPLIERDEPT = "applierdept";
    public static final String APPLIERORG = "applierorg";
    public static final String PHONE = "phone";
    public static final String REASON = "reason";
    public static final String ENTRY_ENTITY = "entryentity";    //维修资产
    public static final String REALCARD = "realcard";           //实物卡片
    public static final String FINCARD = "fincard";             //财务卡片
    /**
     * The key is the plain string org, so the asset organisation uses the same key text as the ORG
     * constants of other bills in this package.
     */
    public static final String ASSETORG = "org";                //资产组织
    public static final String CHANGEDEPT = "changedept";       //承载部门
    public static final String EBURDENAMOUNT = "eburdenamount"; //待维修承担金额
    public static final String CBURDENAMOUNT = "cburdenamount"; //维修完成承担金额
    public static final String REPAIRAMOUNT = "repairamount";   //待维修维修金额
    public static final String APPLYDATE = "applydate";        //申请时间
    public static final String CURRENCY = "currency";           //资产币别
    public static final String EBALLAMOUNT = "eballamount";     //待维修金额
    public static final String REPAIRALLAMOUNT = "repairallamount"; //待维修合计金额
    public static final String ORIGINALVAL = "originalval";     //原值
    public static final String NETWORTH = "networth";           //净值
    public static final String NETAMOUNT = "netamount";         //净额
    public static final String PREUSINGAMOUNT = "preusingamount";   //预计总工作量
    public static final String DEPREDAMOUNT = "depredamount";       //已提折旧量
    public static final String ACCUMDEPRE = "accumdepre";           //累计折旧
    public static final String DECVAL = "decval";                   //减值准备金额
    public static final String PRERESIDUALVAL = "preresidualval";   //预计净残值
    public static final String HEADUSEDEPT = "headusedept";         //责任部门
    public static final String UNIT = "unit";                   //单位
    public static final String ASSETAMOUNT = "assetamount";     //金额
}
