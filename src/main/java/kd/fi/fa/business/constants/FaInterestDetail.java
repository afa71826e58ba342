/*
 * Gives the keys of the lease liability interest detail entity. The header holds org, contract,
 * daily rate and currency. The detail entry's rows run from begin balance through payment and
 * interest to end balance. There is also one int display-scale constant, and FaBill's keys are
 * inherited.
 */
package kd.fi.fa.business.constants;

/**
 *
 * @Description 租赁负债利息明细表
 *
 */
public class FaInterestDetail extends FaBill {

    public static final String ENTITY_NAME = "fa_interest_detail";

    public static final String ORG = "org";//组织
    public static final String LEASE_CONTRACT = "leasecontract";//租赁合同
    public static final String DAILY_RATE = "dailyrate";//日利率(%)
    public static final String CURRENCY = "currency";//币别

    public static final String DETAIL_ENTRY = "detailentry";//分录
    public static final String SEQ = "seq";//序号
    public static final String DATE = "date";//日期
    public static final String BEGIN_BALANCE = "beginbalance";//期初余额
    public static final String LEASE_LIAB_PAY = "leaseliabpay";//租赁负债支付
    public static final String LEASE_LIAB_INT = "leaseliabint";//租赁负债利息
    public static final String END_BALANCE = "endbalance";//期末余额
    /**
     * REAL_DAILY_RATE is a per-row field separate from the header DAILY_RATE.
     */
    public static final String REAL_DAILY_RATE = "realdailyrate";//实际日利率
    public static final String SOURCE_TYPE = "sourcetype";//来源
    public static final String AMORTIZATION_PERIOD = "amortizationperiod";//摊销期间
    public static final String LATEST_DATA = "latestdata";//最新数据
    public static final String CONTRACT_VERSION = "contractversion";//合同版本

    public static final int DAILY_RATE_SCALE_4_SHOW = 6;//日利率显示的精度

}
