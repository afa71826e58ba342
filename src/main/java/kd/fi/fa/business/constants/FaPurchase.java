/*
 * Lists the purchase card bill's entity names and field keys as string constants, grouped as
 * header fields, an asset entry, a component sub-entry, and currency, rate and amount fields.
 * Because it extends FaBill, FaBill's statics can be reached through this class. A constant
 * declared here with the same name as one in FaBill hides FaBill's when read as FaPurchase.X.
 */
package kd.fi.fa.business.constants;

public class FaPurchase extends FaBill {

    public static final String ENTITYNAME = "fa_purchasebill";  // 购置卡片单

    public static final String SOURCEBILLNO = "sourcebillno";
    public static final String SOURCEBILLSIGN = "sourcebillsign";
    public static final String CURRENCY = "currency";
    /**
     * From ASSETCAT to ENTRYREMARK, and in the amount and price keys below, the key strings have
     * no entry prefix, so the string alone does not show whether a field sits on the header or on
     * this entry.
     */
    public static final String ASSETSENTRY = "assetsentry";   //实物资产分录
    public static final String ASSETCAT = "assetcat";
    public static final String ASSETNAME = "assetname";
    public static final String ASSETQTY = "assetqty";
    /**
     * The key drops the underscore: it is assetqtyleft.
     */
    public static final String ASSETQTY_LEFT = "assetqtyleft";
    public static final String UNIT = "unit";
    public static final String ASSETUNIT = "assetunit";
    public static final String ORG = "org";
    public static final String PURCHASEDATE = "purchasedate";
    public static final String ENTRYREMARK = "entryremark";

    public static final String BUILDWAY = "buildway";           //新建方式
    public static final String SUPPLIER = "supplier";           //供应商
    public static final String HANDLER = "handler";             //经手人
    public static final String HANDLEORG = "handleorg";         //经办组织
    public static final String STOREPLACE = "storeplace";       //存放地点
    public static final String ISDEDUCTIONTAX = "isdeductiontax";   //是否提取进项税
    public static final String ISCOMPONENT = "iscomponent";         //是否含有配件
    public static final String NOTAXAMOUNT = "notaxamount";
    public static final String TAXAMOUNT = "taxamount";
    public static final String TOTALAMOUNT = "totalamount";
    public static final String UNITPRICE = "unitprice";
    public static final String TAXUNITPRICE = "taxunitprice";
    
    /**
     * This entity name is separate from ENTITYNAME, so code that works on this entity uses this
     * constant, not fa_purchasebill.
     */
    public static final String IEP_ENTITYNAME = "fa_purchasebill_iep";  // 购置卡片单承接价税分摊
    
    /**
     * The amount keys of the component sub-entry start with com (comnotaxamount, comtaxamount,
     * comtotalamount), which keeps them apart from the asset-level notaxamount, taxamount and
     * totalamount keys.
     */
    public static final String COMPONETSUBENTRY = "componetsubentry";   //配件分录
    public static final String COMPONENT = "component";
    public static final String COMUNIT = "comunit";             //配件单位
    public static final String COMNUM = "comnum";               //配件数量
    public static final String COMNOTAXAMOUNT = "comnotaxamount";   //配件不含税金额
    public static final String COMTAXAMOUNT = "comtaxamount";       //配件税额
    public static final String COMTOTALAMOUNT = "comtotalamount";   //配件含税金额
    
    public static final String MATERIEL = "materielfield";
    
    public static final String BASECURRENCY = "basecurrency"; //资产账簿本位币
    /**
     * The constant name says purchase base currency, but the key string is purchasecurrency;
     * stored data uses the string.
     */
    public static final String PURCHASEBASECURRENCY = "purchasecurrency"; //购置本位币币别
    public static final String EXCHANGERATETYPE = "exchangeratetype";//汇率类型
    public static final String EXCHANGERATE = "exchangerate";   //汇率
    public static final String TAXRATE = "taxrate";
    public static final String NEWUNITPRICE = "newunitprice";
    
    /**
     * The three origin keys repeat TOTALAMOUNT, NOTAXAMOUNT and TAXAMOUNT with an origin prefix.
     * This constant's key is spelled origintotalamount.
     */
    public static final String ORIGINTOTALMOUNT = "origintotalamount";
    public static final String ORIGINNOTAXAMOUNT = "originnotaxamount";
    public static final String ORIGINTAXAMOUNT = "origintaxamount";
    public static final String ISMAINLINE = "ismainline";	//是否主反向关系线
    public static final String PRODUCT_LINE = "productline";

}
