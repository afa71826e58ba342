/*
 * Field keys for fa_lease_term_records, which record a termination for one lease contract with its
 * change mode, renewal end date and amortization date and period. Two user and date pairs hold who
 * did a termination and who undid it, and when, while undotermination is a field key of its own.
 */
package kd.fi.fa.business.constants;

public class FaLeaseTermRecords extends FaBill {

    public static final String ENTITY_NAME = "fa_lease_term_records";
    public static final String LEASE_CONTRACT = "leasecontract";
    public static final String LEASE_TERMINATION_DATE = "leaseterminationdate";
    public static final String CHANGE_MODE = "changemode";
    public static final String RENEWAL_END_DATE = "renewalenddate";
    public static final String AMORTIZATION_DATE = "amortizationdate";
    public static final String AMORTIZATION_PERIOD = "amortizationperiod";
    // 终止操作
    public static final String TERM_OPER_USER = "termoperuser";
    public static final String TERM_OPER_DATE = "termoperdate";

    // 撤销终止操作
    public static final String UNDO_TERMINATION = "undotermination";
    public static final String UNDO_TERM_OPER_USER = "undotermoperuser";
    public static final String UNDO_TERM_OPER_DATE = "undotermoperdate";

}
