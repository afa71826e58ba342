/*
 * Field keys for the fa_lease_change_bill entity, which ties a change to one lease contract with
 * an effective date, change items and an amortization date. The befcontract, aftcontract and
 * changebakcontract keys are three separate fields, for the contract before the change, after it,
 * and a backup copy.
 */
package kd.fi.fa.business.constants;

public class FaLeaseChangeBill extends FaBill {
    public static final String ENTITY_NAME = "fa_lease_change_bill";

    public static final String BILL_NO = "billno";
    public static final String ORG = "org";
    public static final String LEASE_CONTRACT = "leasecontract";
    public static final String EFFECTIVE_DATE = "effectivedate";
    public static final String CHANGE_ITEMS = "changeitems";
    public static final String AMORTIZATION_DATE = "amortizationdate";
    public static final String REMARK = "remark";

    public static final String BEF_CONTRACT = "befcontract";
    public static final String AFT_CONTRACT = "aftcontract";
    public static final String CHANGE_BAK_CONTRACT = "changebakcontract";
    // 生成凭证状态
    public static final String PUSH_STATUS = "pushstatus";
    /**
     * The letters A, B and C go with pushstatus, but their meanings are not given in this class,
     * so read the code that sets that field before relying on one.
     */
    public static final String PUSH_STATUS_A = "A";
    public static final String PUSH_STATUS_B = "B";
    public static final String PUSH_STATUS_C = "C";

}
