/*
 * Field keys for fa_lease_rent_settle rows, each carrying an org and a lease contract along with
 * the settle date, rent, implicit rate (irr), interest, principal, ending lease liability,
 * interest days, source type, amortization period and currency.
 */
package kd.fi.fa.business.constants;

public class FaLeaseRentSettle extends FaBill {
    public static final String ENTITYNAME = "fa_lease_rent_settle";  // 租赁计提单实体
    public static final String ORG = "org";                                       // 核算组织
    public static final String LEASECONTRACT = "leasecontract";                   // 租赁合同
    public static final String NUMBER = "number";                                 // 编号
    @Deprecated
    public static final String PREVSETTLEDATE = "prevsettledate";                 // 上次计提日期
    @Deprecated
    public static final String NEXTSETTLEDATE = "nextsettledate";                 // 本次计提日期
    @Deprecated
    public static final String SETTLEDATEMONTH = "settledatemonth";                 // 上次计提月份
    @Deprecated
    public static final String NEXTSETTLEDATEMONTH = "nextsettledatemonth";                 // 本次计提月份
    public static final String SETTLEDATE = "settledate";                         // 本次计提日期
    public static final String RENT = "rent";                                     // 租金
    public static final String IRR = "irr";                                     // 隐含利率
    public static final String INTEREST = "interest";                             // 负债计息
    public static final String PRINCIPAL = "principal";                           // 偿还租金
    public static final String ENDLEASELIAB = "endleaseliab";                     // 期末租赁负债
    public static final String INTEREST_DAYS = "interestdays";                     // 负债计息天数
    public static final String SOURCE_TYPE = "sourcetype";                        // 来源类型
    public static final String AMORTIZATION_PERIOD = "amortizationperiod";        // 摊销期间
    public static final String CURRENCY = "currency";                             // 币别
    /**
     * srcid has no label here, so its meaning must be taken from the code that fills it.
     */
    public static final String SRCID = "srcid";
}
