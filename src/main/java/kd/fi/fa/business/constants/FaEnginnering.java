/*
 * Collects the keys of the engineering bill entity in groups: header fields for bill, org, date,
 * build way and asset description; a project entry of supplier and cost amounts with a total; an
 * add entry of project, target, original value and the new asset's details; and a change entry
 * with a card id and before and changed original and residual values. Some values differ from
 * their names: BDPROJECT is dproject, and NEW_ADDASSETQTYCREATE is addassetqtycreate without the
 * new_ prefix.
 */
package kd.fi.fa.business.constants;

/**
 * Extends FaBill, so FaBill's static keys can also be reached as FaEnginnering members, and a key
 * declared here with the same name hides the inherited one.
 */
public class FaEnginnering extends FaBill {

    //表单
    public static final String ENTITYNAME = "fa_engineeringbill";

    //基本信息
    //单据编号
    public static final String BILLNO = "billno";
    //组织
    public static final String ASSETUNIT = "assetunit";
    /**
     * ORG sits beside ASSETUNIT under the org label, giving two different org keys, org and
     * assetunit; they are not interchangeable.
     */
    public static final String ORG = "org";
    //业务日期
    public static final String BUSINESSDATE = "businessdate";
    //建造方式
    public static final String BUILDWAY = "buildway";
    //摘要
    public static final String REMARK = "remark";

    //资产类别
    public static final String ASSETCAT = "assetcat";
    //资产名称
    public static final String ASSETNAME = "assetname";
    //计量单位
    public static final String UNIT = "unit";
    //资产数量
    public static final String ASSETQTY = "assetqty";
    //生成卡片数量
    public static final String ASSETQTYCREATE = "assetqtycreate";
    //规格型号
    public static final String MODEL = "model";
    //存放地点
    public static final String STOREPLACE = "storeplace";
    //使用部门
    public static final String USEDEPARTMENT = "usedepartment";
    //业务类型
    public static final String BUSINESSTYPE = "businesstype";
    //币别
    public static final String BASECURRENCY = "basecurrency";

    //工程信息
    public static final String ASSETSENTRY = "assetsentry";
    //供应商
    public static final String SUPPLIER = "supplier";
    //构建或安装工程金额
    public static final String CONSTRACTAMOUNT = "constractamount";
    //安装材料
    public static final String MATERIALAMOUNT = "materialamount";
    //设备金额
    public static final String EQUIPMENTAMOUNT = "equipmentamount";
    //其他费用（可资本化）
    public static final String OTHERAMOUNT = "otheramount";
    //合计
    public static final String TOTALAMOUNT = "totalamount";
    //摘要
    public static final String ENTRYREMARK = "entryremark";

    //转存列表
    public static final String ASSETSENTRYADD = "assetsentryadd";
    //工程项目
    public static final String BDPROJECT = "dproject";
    //cip目标
    public static final String TARGET = "target";
    //原值
    public static final String ORIGINALVAL = "originalval";
    //新增资产类别
    public static final String NEW_ASSETCAT="new_assetcat";
    //新增资产名称
    public static final String NEW_ASSETNAME="new_assetname";
    //新增计量单位
    public static final String NEW_UNIT="new_unit";
    //新增资产数量
    public static final String NEW_ASSETQTY="new_assetqty";
    //新增规格型号
    public static final String NEW_MODEL="new_model";
    //新增存放地点
    public static final String NEW_STOREPLACE="new_storeplace";
    //新增使用部门
    public static final String NEW_USEDEPARTMENT="new_usedepartment";
    //生成卡片量
    public static final String NEW_ADDASSETQTYCREATE="addassetqtycreate";

    //变更列表
    public static final String ASSETSENTRYCHANGE = "assetsentrychange";
    //变更工程项目
    public static final String CHANGE_BDPROJECT = "change_bdproject";
    //变更cip目标
    public static final String CHANGE_TARGET = "change_target";
    //卡片id
    public static final String REALCARDID = "realcardid";
    //原组织
    public static final String CHANGE_UNIT = "change_unit";
    //原单据编号
    public static final String CHANGE_BILLNO = "change_billno";
    //原资产名称
    public static final String CHANGE_ASSETNAME = "change_assetname";
    //变更前原值
    public static final String BEF_ORIGINALVAL = "bef_originalval";
    //变更前预计净残值
    public static final String BEF_PRERESIDUALVAL = "bef_preresidualval";
    //变更原值
    public static final String CHANGE_ORIGINALVAL = "change_originalval";
    //变更预计净残值
    public static final String CHANGE_PRERESIDUALVAL = "change_preresidualval";

    //变更原因
    public static final String REASON = "reason";
    //是否折旧调整
    public static final String ISADJUSTDEPRE = "isadjustdepre";

    //业务日期
    public static final String BIZDATE = "bizdate";
    //真实卡片
    public static final String REALID = "realid";
    //财务卡片
    public static final String FINCARDID= "fincardid";

    //联查——工程—预付单
    public static final String IEP_ENTITYNAME = "fa_purchasebill_iep";
    //产品线
    public static final String PRODUCT_LINE="productline";

}
