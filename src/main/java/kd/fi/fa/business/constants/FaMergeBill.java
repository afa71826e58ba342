/*
 * Field keys for the fa_mergebill entity, which merges asset cards. The header keys cover org,
 * merge date and period, type, the new real card, voucherflag with its codes A, B and C, and
 * remark. Two entries mirror each other: inentryentity holds the cards being merged and
 * outentryentity holds the merged result, each with real card, values, base currency and before
 * and after financial card fields. The out entry has no keys for real unit, real amount or
 * depredamount, and none for a backup real card. OUTREALCARDMASTERID is upper case while
 * inrealcardmasterid is lower case, so each constant must be used exactly as written.
 */
package kd.fi.fa.business.constants;

/**
 * @Description: 合并单
 */
public class FaMergeBill extends FaBill {
    /** 实体名称 **/
    public static final String ENTITYNAME = "fa_mergebill";
    /** 核算组织 **/
    public static final String ORG = "org";
    /** 合并日期 **/
    public static final String MERGE_DATE = "mergedate";
    /** 合并期间 **/
    public static final String MERGE_PERIOD = "mergeperiod";
    /** 合并类型 **/
    public static final String TYPE = "type";
    /** 拟生产新卡片 **/
    public static final String REALCARD = "realcard";
    /** 凭证生成标记 **/
    public static final String VOUCHERFLAG = "voucherflag";
    /** 生成标记：不需要凭证 A */
    public static final String VOUCHER_FLAG_NO_NEED_VOUCHER = "A";
    /** 生成标记：待生成凭证 B */
    public static final String VOUCHER_FLAG_TOVOUCHER = "B";
    /** 生成标记：已生成凭证 C */
    public static final String VOUCHER_FLAG_VOUCHERED = "C";
    /** 备注 **/
    public static final String REMARK = "remark";
    /** 被合并卡片分录标识 **/
    public static final String IN_ENTRY_ENTITY = "inentryentity";
    /** 折旧用途 **/
    public static final String IN_DEPREUSE = "indepreuse";
    /** 实物卡片 **/
    public static final String IN_REALCARD = "inrealcard";
    /** 转换新卡片前的实物卡片 **/
    public static final String IN_REAL_CARD_BAK = "inrealcardbak";
    /** 资产单位 **/
    public static final String IN_REALUNIT = "inrealunit";
    /** 实物数量 **/
    public static final String IN_REALAMOUNT = "inrealamount";
    /** 原币原值 **/
    public static final String IN_ORIGINALVAL = "inoriginalval";
    /** 原币累计折旧 **/
    public static final String IN_ACCUMDEPRE = "inaccumdepre";
    /** 原币累计减值准备 **/
    public static final String IN_DECVAL = "indecval";
    /** 预计残值率(%) **/
    public static final String IN_PRERESIDUALVAL = "inpreresidualval";
    /** 本位币上期折旧 **/
    public static final String IN_DEPRED_AMOUNT = "indepredamount";
    /** 本位币 **/
    public static final String IN_BASE_CURRENCY = "inbasecurrency";
    /** 财务卡片字段**/
    public static final String IN_FIN_CARD= "infincard";
    /** 合并前 **/
    public static final String BEFORE_IN_FIN = "beforeinfin";
    /** 合并后 **/
    public static final String AFTER_IN_FIN = "afterinfin";
    /** 实物卡片主键字段 **/
    public static final String IN_REALCARD_MASTERID = "inrealcardmasterid";
    /** 前端传递的拟生产新卡对比字段确认信息 **/
    public static final String IN_COMP_FIELDS_V = "incompfieldsv";
    /** 前端传递的拟生产新卡对比字段处理方式 **/
    public static final String IN_CHANGE_MODE = "inchangemode";

    /** 合并卡片分录标识 **/
    public static final String OUT_ENTRY_ENTITY = "outentryentity";
    /** 折旧用途 **/
    public static final String OUT_DEPREUSE = "outdepreuse";
    /** 实物卡片 **/
    public static final String OUT_REALCARD = "outrealcard";
    /** 原币原值 **/
    public static final String OUT_ORIGINALVAL = "outoriginalval";
    /** 原币累计折旧 **/
    public static final String OUT_ACCUMDEPRE = "outaccumdepre";
    /** 原币累计减值准备 **/
    public static final String OUT_DECVAL = "outdecval";
    /** 预计残值率(%) **/
    public static final String OUT_PRERESIDUALVAL = "outpreresidualval";
    /** 本位币 **/
    public static final String OUT_BASE_CURRENCY = "outbasecurrency";
    /** 财务卡片字段**/
    public static final String OUT_FIN_CARD= "outfincard";
    /** 合并后 **/
    public static final String AFTER_OUT_FIN = "afteroutfin";
    /** 合并前 **/
    public static final String BEFORE_OUT_FIN = "beforeoutfin";
    /** 实物卡片主键字段 **/
    public static final String OUT_REALCARD_MASTERID = "OUTREALCARDMASTERID";
    /** 前端传递的拟生产新卡对比字段确认信息 **/
    public static final String OUT_COMP_FIELDS_V = "outcompfieldsv";
    /** 前端传递的拟生产新卡对比字段处理方式 **/
    public static final String OUT_CHANGE_MODE = "outchangemode";

    /** 新旧字段区分字段，1：被合并卡片（旧信息），2：拟生产新卡（新信息）**/
    public static final String TYPE_1 = "1";
    /**
     * TYPE_1 and TYPE_2 are the values '1' and '2' of the marker that tells old from new
     * information: 1 for the cards merged in, 2 for the planned new card. The note names no field
     * key for that marker, and the 'type' key above is labelled merge type, so do not take these
     * codes as values of 'type' without checking.
     */
    public static final String TYPE_2 = "2";

}
