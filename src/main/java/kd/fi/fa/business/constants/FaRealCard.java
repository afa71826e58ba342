/*
 * Defines the physical asset card's entity names and field keys as string constants. They cover
 * header fields, a department entry with use department, user and split rate, a facility entry of
 * accessory details, code-rule fields, and flags for codes taken from recovered cards. Three
 * entity names appear: fa_card_real, its base-data form fa_card_real_base, and the initial card
 * fa_initcard_real. As a subclass of FaBill, any same-named constant here hides FaBill's when read
 * through FaRealCard.
 */
package kd.fi.fa.business.constants;

public class FaRealCard extends FaBill {

    public static final String ENTITYNAME = "fa_card_real";
    public static final String BASEDATA_ENTITYNAME = "fa_card_real_base";

    public static final String REALACCOUNTDATE = "realaccountdate";
    public static final String ASSETAMOUNT = "assetamount";
    public static final String ASSETCAT = "assetcat";   //资产类别
    public static final String ASSETNAME = "assetname"; //资产名称
    public static final String BARCODE = "barcode";
    public static final String BIZSTATUS = "bizstatus";
    public static final String ORG = "org";
    public static final String ASSETUNIT = "assetunit";
    public static final String PRODUCTCODE = "productcode";
    /**
     * NUMBER and BILLNO are distinct keys. By name, each of them and BARCODE pairs with one rule
     * key (BAR_CODE_RULE, NUMBER_RULE, BILLNO_CODE_RULE) and one recovery flag further down.
     */
    public static final String NUMBER= "number";
    public static final String BILLNO= "billno";
    public static final String HEAD_USEDEPT = "headusedept";
    public static final String HEAD_USEPERSON = "headuseperson";
    public static final String ISCANCEL = "iscancel";
    public static final String ISINITIALCARD = "initialcard";   //是否初始卡片
    /**
     * Unlike the other constants it is named in lower camel case, but it is still a static final
     * entity name, reached as FaRealCard.initCardEntityName.
     */
    public static final String initCardEntityName = "fa_initcard_real";
    public static final String ISMULTIDEPT = "ismultidept";
    public static final String ISFACILITY = "isfacility";
    public static final String UNIT = "unit";
    public static final String JUSTREALCARD = "justrealcard"; //纯实物卡
    public static final String PRICE = "price";
    public static final String ORIGINMETHOD = "originmethod"; //资产来源方式
    public static final String OWNERCOMPANY = "ownercompany";   //产权公司
    public static final String REMARK = "remark";
    /**
     * The key string is srcbillnumber, not sourcebillnumber.
     */
    public static final String SOURCEBILLNUMBER = "srcbillnumber";
    public static final String MODEL = "model";         //型号
    public static final String STOREPLACE = "storeplace";
    public static final String SUPPLIER = "supplier";
    public static final String USEDATE = "usedate";     //使用日期
    public static final String USESTATUS = "usestatus";
    public static final String SOURCEFLAG = "sourceflag";
    public static final String MERGED_CARD = "mergedcard";
    public static final String ORIGINAL_DATA = "originaldata";

    /**
     * The DEP_-prefixed constants name this department entry's fields. Only the entry key has a
     * distinctive string; member keys such as usedept and splitrate carry no prefix.
     */
    public static final String DEP_ENTRY = "department_entry";  //使用部门
    public static final String DEP_USEDEPT = "usedept";         //使用部门
    public static final String DEP_USEPERSON = "useperson";     //使用人
    public static final String DEP_SPLITRATE = "splitrate";     //分摊比例
    public static final String DEP_DEPARTMENTREMARK = "departmentremark"; //备注

    public static final String FACILITY_ENTRY = "facility_entry";       //配件明细
    public static final String FACILITY_AMOUNT = "facilityamount";      //金额
    public static final String FACILITY_BARCODE = "facilitybarcode";    //条码
    public static final String FACILITY_MODEL = "facilitymodel";        //型号
    public static final String FACILITY_NAME = "facilityname";          //名称
    public static final String FACILITY_NUMBER = "facilitynumber";      //编码
    public static final String FACILITY_UNIT = "facilityunit";          //单位
    /**
     * Unlike its neighbours, the quantity key is the bare string qty, with no facility prefix.
     */
    public static final String FACILITY_QTY = "qty";                    //数量
    public static final String FACILITY_REGISTERDATE = "registerdate";  //录入日期
    public static final String FACILITY_REMARK = "facilityremark";      //备注
    public static final String FACILITY_STOREPLACE = "facilitystoreplace"; //存放地点
    
    public static final String SOURCEENTRYID = "sourceentryid";
    public static final String SOURCEENTRYSPLITSEQ = "sourceentrysplitseq";
    
    public static final String BAR_CODE_RULE = "barcoderule";
    public static final String NUMBER_RULE = "numberrule";
    public static final String BILLNO_CODE_RULE = "billnocoderule";
    
    public static final String IS_STORAGED = "isstoraged"; //实物资产是否入库

    public static final String PICTURE_FIELD = "picturefield";  //图片

    public static final String BILLHEAD_LK = "billhead_lk";  //关联引入单据头
    
    public static final String MASTERID = "masterid";

    public static final String ISBAK = "isbak"; //是否备份卡

    public static final String BILLSTATUS = "billstatus";//单据状态

    public static final String CREATOR = "creator"; //创建者

    public static final String CREATETIME = "createtime";//创建时间

    public static final String MATERIALGROUP = "materialgroup";	//物料分组

    /**
     * SRCBILLID and SRCBILLENTITYNAME hold a source bill's id and entity name. They are separate
     * keys from SOURCEBILLNUMBER.
     */
    public static final String SRCBILLID="srcbillid";//源单ID

    public static final String SRCBILLENTITYNAME="srcbillentityname";//源单EntityName

    public static final String BARCODERECOVERY="barcoderecovery";//条码是否来源于已回收的卡片

    public static final String BILLNORECOVERY="billnorecovery";//卡片编号是否来源于已回收的卡片

    public static final String NUMBERRECOVERY="numberrecovery";//资产编码是否来源于已回收的卡片

    public static final String ISIMPORT = "isimport"; //导入

    public static final String PRODUCT_LINE = "productline";  //产品线
}
