/*
 * Holds the keys of the workload entity for a single form and a batch form, and inherits FaBill's
 * static keys.
 */
package kd.fi.fa.business.constants;

public class FaDepreWorkload extends FaBill {

    public static final String ENTITY_NAME = "fa_workload";
    public static final String ENTITY_NAME_BATCH = "fa_workload_batch";

    public static final String ORG = "org";
    public static final String DEPRE_USE = "depreuse";
    public static final String PERIOD = "period";
    public static final String REAL_CARD = "realcard";
    public static final String WORK_LOAD = "workload";
    public static final String DATE = "date";
    public static final String ENTRY_ENTITY = "workloadentry";

    /**
     * These dotted paths join ENTRY_ENTITY with a field key, so workloadentry.realcard addresses
     * realcard inside the entry rather than the header field REAL_CARD.
     */
    public static final String ENTRY_REAL_CARD = "workloadentry.realcard";
    public static final String ENTRY_WORK_LOAD = "workloadentry.workload";

    public static final String WORK_LOAD_UNIT_ID = "workloadunitid";
}
