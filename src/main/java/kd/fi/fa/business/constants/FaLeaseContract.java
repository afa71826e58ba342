/*
 * Field keys, entity names and numeric scales for lease contracts, grouped as header, asset
 * detail, lease terms, the payment rule entry (payruleentryentity), the payment plan entry
 * (payplanentryentity), valuation results, termination, change records and backup or version
 * fields. The plan figures feed the valuation ones: for each split row, unpaid rent times a
 * discount factor gives a liability present value, and leaseliab is the sum of those values. Keys
 * ending in 2 (discountdays2, discountfactor2, presentvalue2) hold the asset-side version of the
 * same figures. The int scales near the end set how many decimals are shown and how many are kept
 * for calculation.
 */
package kd.fi.fa.business.constants;

/**
 * Extends FaBase, so keys declared there are also reachable through FaLeaseContract. Some keys are
 * plain shared names such as amount, seq and billno, while the rule_ and plan_ prefixes keep rule
 * columns and plan columns apart.
 */
public class FaLeaseContract extends FaBase {

    /**
     * Main contract entity; the field keys below do not say which entity each one belongs to.
     */
    public static final String ENTITY_NAME = "fa_lease_contract";
    /**
     * A separate entity key next to ENTITY_NAME; isinitdata and initconfirmdate below concern
     * initial data, but this class does not tie them to either entity.
     */
    public static final String ENTITY_NAME_INIT = "fa_lease_contract_init";
    /**
     * Payment plan entity, distinct from payplanentryentity, the plan entry key on the contract;
     * plan keys such as billno and billstatus below are named for that context.
     */
    public static final String PAY_PLAN_ENTITY_NAME = "fa_lease_pay_plan";

    public static final String ASSET_UNIT = "assetunit";
    public static final String ORG = "org";
    /**
     * Holds 'number', not 'billno'; PLAN_BILL_NO is the one mapped to 'billno', so the two are not
     * interchangeable despite their names.
     */
    public static final String BIllNo = "number";
    public static final String LEASER = "leaser";
    public static final String CURRENCY = "currency";
    // 单据状态
    public static final String BIZ_STATUS = "bizstatus";
    // 信息卡片数量
    public static final String ASSET_QTY_CREATE = "assetqtycreate";
    //  是否期初日初始化契约
    public static final String IS_INIT_DATA = "isinitdata";
    //  来源类型
    public static final String SOURCE_TYPE = "sourcetype";
    /**
     * Letters allowed for sourcetype; their meanings are not given here. FaLeaseRentSettle has its
     * own sourcetype key and lists no codes.
     */
    public static final String SOURCE_TYPE_A = "A";
    public static final String SOURCE_TYPE_B = "B";
    public static final String SOURCE_TYPE_C = "C";
    // 折旧类型
    public static final String DEPRETYPE = "depretype";

    // 明细信息
    public static final String ASSET_CAT = "assetcat";
    /**
     * Asset detail keys; assetamount is a different key from amount, which sits in the rule entry
     * section.
     */
    public static final String ASSET_NAME = "assetname";
    public static final String STORE_PLACE = "storeplace";
    public static final String UNIT = "unit";
    public static final String ASSET_AMOUNT = "assetamount";

    //  租赁信息
    /**
     * 租赁开始日期
     */
    public static final String LEASE_START_DATE = "leasestartdate";
    /**
     * 租赁到期日期
     */
    public static final String LEASE_END_DATE = "leaseenddate";
    /**
     * 租赁月数
     */
    public static final String LEASE_MONTHS = "leasemonths";
    /**
     * 免租期开始日期
     */
    public static final String FREE_LEASE_START_DATE = "freeleasestartdate";
    /**
     * 免租期月数
     */
    public static final String FREE_LEASE_MONTHS = "freeleasemonths";
    /**
     * 租赁付款周期
     */
    public static final String PAY_PERIOD = "payperiod";
    /**
     * 是否可抵扣
     */
    public static final String IS_DEDUCTIBLE = "isdeductible";
    /**
     * 是否可抵扣 为'是'时显示
     */
    public static final String DEDUCT_INPUT_TAX = "deductinputtax";
    /**
     * 预付租金
     */
    public static final String PRE_PAY_RENT = "prepayrent";
    /**
     * 预付租金可抵扣进项税 租赁日负债表预付账款=预付租金-预付租金可抵扣进项税
     */
    public static final String DE_INPUT_TAX_FOR_PRE = "deinputtaxforpre";
    /**
     * 付款计划分录
     */
    public static final String PAY_RULE_ENTRY_ENTITY = "payruleentryentity";
    /**
     * 付款项目
     */
    public static final String RULE_PAY_ITEM = "rule_payitem";
    /**
     * 频率
     */
    public static final String FREQUENCY = "frequency";
    /**
     * 起始日期
     */
    public static final String RULE_START_DATE = "rule_startdate";
    /**
     * 结束日期
     */
    public static final String RULE_END_DATE = "rule_enddate";
    /**
     * 基本点
     */
    public static final String PAY_POINT = "paypoint";
    /**
     * 相对支付日期
     */
    public static final String RELATIVE_PAY_DATE = "relativepaydate";
    /**
     * 发票类型
     */
    public static final String RULE_INVOICE_TYPE = "rule_invoicetype";
    /**
     * 是否可抵扣 默认继承租赁信息中的是否可抵扣，可更改
     */
    public static final String RULE_DEDUCTIBLE = "rule_deductible";

    /**
     * 税率
     */
    public static final String RULE_TAX_RATE = "rule_taxrate";
    /**
     * 金额
     */
    public static final String AMOUNT = "amount";
    /**
     * 税额
     */
    public static final String RULE_TAX = "rule_tax";

    /**
     * 条目来源id
     */
    public static final String RULE_ENTRY_SRC_ID = "ruleentrysrcid";

    /**
     * 付款计划
     */
    public static final String PAY_PLAN_ENTRY_ENTITY = "payplanentryentity";
    /**
     * 序号
     */
    public static final String SEQ = "seq";
    /**
     * 编号
     */
    public static final String PLAN_NUMBER = "plannumber";

    /**
     * 付款计划 没有编号
     */
    public static final String PLAN_BILL_NO = "billno";
    /**
     * 付款项目
     */
    public static final String PLAN_PAY_ITEM = "plan_payitem";
    /**
     * 起始日期
     */
    public static final String PLAN_START_DATE = "plan_startdate";
    /**
     * 结束日期
     */
    public static final String PLAN_END_DATE = "plan_enddate";
    /**
     * 支付日期
     */
    public static final String PLAN_PAY_DATE = "planpaydate";
    /**
     * 发票类型
     */
    public static final String PLAN_INVOICE_TYPE = "plan_invoicetype";
    /**
     * 是否可抵扣 默认继承租赁信息中的是否可抵扣，可更改
     */
    public static final String PLAN_DEDUCTIBLE = "plan_deductible";

    /**
     * 税率
     */
    public static final String PLAN_TAX_RATE = "plan_taxrate";
    /**
     * 不含税租金
     */
    public static final String RENT_NO_TAX = "rentnotax";
    /**
     * 税额
     */
    public static final String TAX = "tax";
    /**
     * 租金=不含税租金+税额
     */
    public static final String RENT = "rent";
    /**
     * 节点回写此字段，未引用的数量
     */
    public static final String UN_RENT = "plan_unpay";
    /**
     * 计划内实际支付金额
     */
    public static final String PLAN_REAL_PAY = "realpayamount";
    /**
     * 未支付
     */
    public static final String PLAN_REAL_UNPAY = "real_unpay";

    /**
     * 推送数量
     */
    public static final String PLAN_PUSHED_AMOUNT = "pushedamount";

    /**
     * 付款计划的币别
     */
    public static final String PLAN_CURRENCY = "plan_currency";

    /**
     * 付款计划结算状态
     */
    public static final String PLAN_STATUS = "billstatus";

    // 租赁信息拆分字段,同付款计划
    /**
     * 未付租金
     */
    public static final String UNPAID_RENT = "unpaidrent";
    /**
     * 负债贴现期
     */
    public static final String LIAB_DISCOUNT_DAYS = "discountdays";
    /**
     * 负债贴现期所对应的折现因子 折现因子 = 1 ÷ (1 + 每日折现率 × 负债贴现期)
     */
    public static final String LIAB_DISCOUNT_FACTOR = "discountfactor";
    /**
     * 负债现值 未付租金 × 负债期对应折现因子
     */
    public static final String LIAB_PRESENT_VALUE = "presentvalue";

    /**
     * 资产贴现期
     */
    public static final String ASSETS_DISCOUNT_DAYS = "discountdays2";
    /**
     * 资产贴现期所对应折现因子
     */
    public static final String ASSETS_DISCOUNT_FACTOR = "discountfactor2";
    /**
     * 资产现值 未付租金 × 资产期对应折现因子
     */
    public static final String ASSETS_PRESENT_VALUE = "presentvalue2";

    /**
     * 付款计划来源id
     */
    public static final String PLAN_ENTRY_SRC_ID = "planentrysrcid";

    /**
     * 合同变更、到期、续租、撤销，付款计划来源分录id，生成契约时，保持一致
     */
    public static final String PLAN_ENTRY_SRC_CONTRACT_ID = "contractsrcid";

    /**
     * 期初数据初始化日期
     */
    public static final String INIT_CONFIRM_DATE = "initconfirmdate";

    /**
     * 是否免租房租
     */
    public static final String IS_EXEMPT = "isexempt";

    /**
     * 折现率 精度为2
     */
    public static final String DISCOUNT_RATE = "discountrate";
    /**
     * 每日折现率，精度为8
     */
    public static final String DAILY_DISCOUNT_RATE = "dailydiscountrate";
    /**
     * 负债现值总和，负债初始计量 精度为2
     */
    public static final String LEASE_LIAB = "leaseliab";
    /**
     * 负债现值总和，负债初始计量,精度10
     */
    public static final String LEASE_LIAB_ORI = "leaseliabori";
    /**
     * 使用权资产
     */
    public static final String LEASE_ASSETS = "leaseassets";
    /**
     * 负债初始计量值+初始直接费用
     */
    public static final String INIT_COST = "initcost";
    /**
     * 折旧月数
     */
    public static final String DEPRE_MONTHS = "depremonths";
    /**
     * 租期开始日期
     */
    public static final String LEASE_TERM_START_DATE = "leasetermstartdate";
    /**
     * 使用权资产累计折旧
     */
    public static final String ASSETS_ACCUM_DEPRE = "assetsaccumdepre";

    /**
     * 使用权资产本年累计折旧
     */
    public static final String ASSETS_ADD_UP_YEAR_DEPRE = "assetsaddupyeardepre";

    /**
     * 已折旧月数
     */
    public static final String HAS_DEPRE_MONTHS = "hasdepremonths";
    /**
     * 累计租金付款
     */
    public static final String ACCUM_RENT = "accumrent";
    /**
     * 本年累计租金付款
     */
    public static final String ADD_UP_YEAR_RENT = "addupyearrent";
    /**
     * 累计负债计息
     */
    public static final String ACCUM_INTEREST = "accuminterest";
    /**
     * 本年累计负债计息
     */
    public static final String ADD_UP_YEAR_INTEREST = "addupyearinterest";
    /**
     * 系统切换日
     */
    public static final String SYS_SWITCH_DATE = "sysswitchdate";
    /**
     * 结算计划表
     */
    public static final String TRANSITION_PLAN = "transitionplan";

    // 终止租赁
    /**
     * 终止日
     */
    public static final String LEASE_TERMINATION_DATE = "leaseterminationdate";
    /**
     * 终止日租赁负债余额
     */
    public static final String LEASE_LIAB_ORI_BALANCE = "leaseliaboribalance";
    /**
     * 终止日租赁负债余额
     */
    public static final String LEASE_LIAB_BALANCE = "leaseliabbalance";
    /**
     * 清理单据
     */
    public static final String CLEAR_BILL = "clearbill";

    /**
     * 相关续租合同id，建立双向联系
     */
    public static final String RENEWAL_CONTRACT_ID = "renewalcontractid";

    /**
     * Entity key for related source contracts; srccontract and srccontractshow below carry the
     * same label but are distinct fields.
     */
    public static final String SRC_CONTRACT_ENTITY = "srccontractentity";
    /**
     * 相关单据
     */
    public static final String SRC_CONTRACT = "srccontract";

    /**
     * 相关单据
     */
    public static final String SRC_CONTRACT_SHOW = "srccontractshow";

    /**
     * Termination entry; leaseterminationdate, leaseliaboribalance and leaseliabbalance each have
     * a matching key ending in show, so code must choose the plain or the show key to match the
     * field it means.
     */
    public static final String TERMINATION_ENTRY = "terminationentry";

    public static final String LEASE_TERMINATION_DATE_SHOW = "leaseterminationdateshow";

    /**
     * Shares its label with leaseliabbalanceshow; the two keys differ by 'ori' in the same way
     * leaseliab (2 decimals) and leaseliabori (10 decimals) do.
     */
    public static final String LEASE_LIAB_ORI_BALANCE_SHOW = "leaseliaboribalanceshow";

    public static final String LEASE_LIAB_BALANCE_SHOW = "leaseliabbalanceshow";

    public static final String TERMINATION_AGENT = "terminationagent";
    /**
     * 相关清理单据
     */
    public static final String CLEAR_BILL_SHOW = "clearbillshow";
    /**
     * 清理单据来源
     */
    public static final String CLEAR_BILL_NO = "clearbillno";

    /**
     * 相关续租
     */
    public static final String RENEWAL_CONTRACT_SHOW = "renewalcontractshow";

    /**
     * 摊销日期
     */
    public static final String TERM_AMORTIZATION_DATE = "termamortizationdate";

    /**
     * 合同变更记录
     */
    public static final String LEASE_CHANGE_ENTRY = "leasechangeentry";

    /**
     * 合同变更单编号
     */
    public static final String LEASE_CHANGE_BILL_NO = "leasechangebillno";

    /**
     * 合同变更单id
     */
    public static final String LEASE_CHANGE_BILL_ID = "leasechangebillid";
    /**
     * 生效日期
     */
    public static final String CHANGE_EFFECTIVE_DATE = "changeeffectivedate";
    /**
     * 摊销日期
     */
    public static final String CHG_AMORTIZATION_DATE = "chgamortizationdate";
    /**
     * 租赁变更项目
     */
    public static final String LEASE_CHANGE_ITEM = "leasechangeitem";
    /**
     * 变更前
     */
    public static final String BEF_VALUE = "befvalue";

    /**
     * 变更后
     */
    public static final String AFT_VALUE = "aftvalue";

    /**
     * 变更前版本号，用于恢复旧信息用
     */
    public static final String BEF_CHANGE_VERSION = "befchangeversion";
    /**
     * 变更前备份契约id，用于恢复旧信息用
     */
    public static final String BEF_CHG_CONTRACT_ID = "befchgcontractid";
    /**
     * 审核人
     */
    public static final String LEASE_CHANGE_AUDITOR = "leasechangeauditor";


    /**
     * Tax rates keep 4 decimals for calculation and show 2, so a rate of 5.6789 is used as 5.6789
     * in calculation and displayed with two places (5.68 if rounded half-up). Rounding to the
     * display scale before calculating would drop the last two digits.
     */
    public static final int TAX_RATE_SCALE_4_SHOW = 2;
    public static final int TAX_RATE_SCALE_4_CAL = 4;

    /**
     * 折现因子精度
     */
    public static final int DISCOUNT_FACTOR_SCALE_4_SHOW = 6;

    /**
     * Discount rate follows the same split: discountrate shows 2 decimals while calculation keeps
     * 4, so 4.7512 is used as 4.7512 and shown as 4.75.
     */
    public static final int DISCOUNT_RATE_SCALE_4_SHOW = 2;
    public static final int DISCOUNT_RATE_SCALE_4_CAL = 4;
    /**
     * 每日折现率精度
     */
    public static final int DAILY_DISCOUNT_RATE_SCALE_4_SHOW = 6;
    /**
     * The daily discount rate keeps 8 decimals for calculation and shows 6. Through the
     * discountfactor formula, a rate of 0.00013699 over 365 days gives 1 + 0.05000135 = 1.05000135
     * and a factor of about 0.952380 at the 6-decimal display scale, so unpaid rent of 10000 has a
     * liability present value near 9523.80. Cutting the rate to 6 decimals (0.000137) would give
     * 1.050005 and a factor of about 0.952376, shifting the sixth decimal.
     */
    public static final int DAILY_DISCOUNT_RATE_SCALE_4_CAL = 8;

    /**
     * Version and backup keys; befchangeversion and befchgcontractid above record which version
     * and which backup contract a change started from.
     */
    public static final String BACK_TIME = "backtime";
    public static final String VERSION = "version";

    public static final String PREVIOUS_BACK_ID = "previousbackid";
    public static final String SETTLE_SHARE_SRC_ID = "settlesharesrcid";
    public static final String IS_BAK = "isbak";
    /**
     * The same 'masterid' value is also declared as MASTER_ID in FaLeaseInit.
     */
    public static final String MASTERID = "masterid";
    /**
     * 是否计提租金标识
     */
    public static final String RENT_SETTLE_STATUS = "rentsettlestatus";
    /**
     * 依赖包
     */
    public static final String NET_GROUP_ID = "leaseContractRentSettle";
    /**
     * 依赖算子
     */
    public static final String OPERATION_KEY = "generateRentSettle";
}
