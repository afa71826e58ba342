/*
 * Lists the keys of the inventory difference bill. The header covers bill, status, creator, org,
 * scheme, currency and estimated loss. The analysis entry compares book and counted quantities per
 * asset and records a difference, a loss amount, a handling mode and a reason.
 */
package kd.fi.fa.business.constants;

/**
 * INVENTSCHEMEID and INVENTSCHEME share the value inventscheme, so both name one field;
 * JSONSTRINGSCHEMETASKFORM sits under the same scheme label but is a key of its own.
 */
public class FaInventoryDiffer {

    //单据主键
    public static final String ENTITYNAME = "fa_invdiffer";
    //单据编号
    public static final String BILLNO = "billno";
    //单据状态
    public static final String BILLSTATUS = "billstatus";
    //创建人
    public static final String CREATOR = "creator";
    //创建日期
    public static final String CREATETIME = "createtime";
    //盘点主组织
    public static final String ORG = "org";



    //盘亏预估金额
    public static final String INVENTORYLOSSAMOUNT = "inventorylossamount";
    //盘点方案
    public static final String INVENTSCHEME = "inventscheme";
    //币别
    public static final String CURRENCY = "currency";
    //盘点方案
    public static final String JSONSTRINGSCHEMETASKFORM = "jsonstringschemetaskform";
    //盘点方案
    public static final String INVENTSCHEMEID = "inventscheme";
    //资产数量
    public static final String ASSETQTY = "assetqty";
    //分析处理分录
    public static final String FA_INVDIFFERERENTRY = "fa_invdiffererentry";
    /**
     * This entry org key, assetunit, is distinct from the header ORG key, org.
     */
    public static final String ASSETUNIT = "assetunit";//组织
    public static final String NUMBER = "number";
    public static final String BARCODE = "barcode";//条形码
    public static final String NAME = "name";//资产名称
    public static final String BOOKQUANTITY = "bookquantity";//账面数量
    public static final String INVENTORYQUANTITY = "inventoryquantity";//盘点数量
    public static final String DIFFERQUANTITY = "differquantity";//差异数量
    public static final String INVENTORYWAY = "inventoryway";//盘点方式
    public static final String INVENTORYTIME = "inventorytime";//盘点日期
    public static final String INVENTORYDIFFER = "inventorydiffer";//盘点差异
    public static final String UNIT = "unit";//计量单位


    public static final String STOREPLACE = "storeplace";//存放地点
    /**
     * HEADUSEDEPT holds headusedept, while FaEnginnering's use-department key is usedepartment, so
     * the two are not interchangeable.
     */
    public static final String HEADUSEDEPT = "headusedept";//使用部门
    public static final String DIFFERAMOUNT = "differamount";//盘亏金额
    public static final String CHANGEMODE = "changemode";//处理方式
    public static final String REMARK = "remark";//差异原因

    /**
     * INVENTORYDIFFERSTATUS is a separate key from both BILLSTATUS and HANDLESTATUS.
     */
    public static final String INVENTORYTASK = "inventorytask";
    public static final String INVENTORYDIFFERSTATUS = "inventorydifferstatus";
    //资产数量
    public static final String ASSETQTYLEFT = "assetqtyleft";
    //卡片
    public static final String REALCARD = "realcard";
    //盘点记录
    public static final String INVENTORYRECORD = "inventoryrecord";
    //处理状态
    public static final String HANDLESTATUS = "handlestatus";
}
