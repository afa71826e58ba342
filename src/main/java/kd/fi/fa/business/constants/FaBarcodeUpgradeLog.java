/*
 * Holds string constants that name the barcode upgrade log entity and its fields, including a
 * record entry whose rows carry a real card with its old and new barcode.
 */
package kd.fi.fa.business.constants;

public class FaBarcodeUpgradeLog {

    public static final String ENTITY_NAME = "fa_barcode_upgarde_log";

    public static final String ID = "id";

    public static final String START_DATE = "startdate";

    public static final String END_DATE = "enddate";

    public static final String OPERATOR = "operator";

    public static final String STATUS = "status";

    /**
     * STATUS takes one of these three single-letter codes: A while upgrading, B at the end and C
     * on error, so any status comparison must use these exact values.
     */
    public static final String STATUS_UPGRADING = "A";

    public static final String STATUS_END = "B";

    public static final String STATUS_ERR = "C";

    public static final String ERR_MSG = "errmsg";

    public static final String ERR_MSG_TAG = "errmsg_tag";

    public static final String UPGRADE_PARAM = "upgradeparam";

    public static final String UPGRADE_PARAM_TAG = "upgradeparam_tag";

    public static final String TRACE_ID = "traceid";

    public static final String RECORD_ENTRY = "recordentry";

    public static final String REAL_CARD = "realcard";

    public static final String OLD_BARCODE = "oldbarcode";

    public static final String NEW_BARCODE = "newbarcode";
}
