/*
 * Collects the keys of fixed-asset parameters as string constants. Each value is the key used to
 * look a parameter up, not the parameter's value, and the trailing comments give each one's
 * meaning.
 */
package kd.fi.fa.business.constants;

public class FaParam {

    public static final String IS_DEDUCT_VAT_DISCOUNT = "is_deduct_vat_discount";   //是否提取进项税作为利息调整
    public static final String INTEREST_AMORTIZE_SCHEMA = "interest_amortize_schema";   //采购未确认融资费用摊销方案
    public static final String DEPART_SHARING = "depart_sharing";   //允许使用部门分摊
    public static final String TRANSITION_PLAN = "transitionplan";   //过渡期方案
    public static final String FIRST_EXEC_DAY = "firstexecday";   //是否第一天执行
    public static final String DAILY_DISCOUNT_RATE_FORMULA = "dailydiscountrateformula";   //日折现率公式
    public static final String ORIGINVALUE = "originvalue";   //租赁的本金分摊取值
    public static final String SYSTEM_SWITCH_DAY = "systemswitchday";   //系统接入日期
    public static final String LEASE_MONTH_ROUND_UP = "leasemonthroundup";   //向上取整
    public static final String ENABLE_SUM_MUTIL_VOUCHER = "enable_sum_mutil_voucher";   //汇总生成多凭证
    /**
     * The key string is isuse_depredetail, which the constant name does not match; search by the
     * string when tracing where this parameter is stored.
     */
    public static final String SYSISUSERDEPRESUM = "isuse_depredetail";   //折旧分录汇总设置
    public static final String ENABLE_DIS_DEPRE = "enabledisdepre";   //启用使用部门折旧
    /**
     * Unlike most keys here, this key and the next are upper-case strings. Java string comparison
     * treats them as different from lower-case spellings, so keep the case exactly.
     */
    public static final String BusyChgRecordParamConstant = "START_BUSY_RECORD_PERIOD";   //启用闲置记录追溯参数
    public static final String HAS_VALUE_DEPRE_IS_NETAMOUNT_LARGE_PRERESIDUALVAL = "HAS_VALUE_DEPRE_IS_NETAMOUNT_LARGE_PRERESIDUALVAL";   //折旧计提净值规则
    public static final String CHANGE_NOTHING = "change_nothing"; // 不放开修改
    public static final String FUTURE_CHANGE_SYSTEM_PARAMETER = "futurechangesystemparameter";//是否检查系统参数的更改方式
    /**
     * SplitGuideSwitch also mixes upper and lower case, so copy it verbatim.
     */
    public static final String SPLIT_GUIDE_SWITCH = "SplitGuideSwitch";//拆分指南开关
    
}
