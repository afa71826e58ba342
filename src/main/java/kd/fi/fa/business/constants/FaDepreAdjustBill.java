/*
 * Names the depreciation adjustment bill entity and its header and entry field keys; through
 * inheritance it also exposes FaBill's static keys.
 */
package kd.fi.fa.business.constants;

public class FaDepreAdjustBill extends FaBill {
    public static final String ENTITYNAME = "fa_depreadjustbill";
    public static final String ORG = "org";
    public static final String DEPREUSE = "depreuse";
    public static final String PERIOD = "period";
    public static final String CURRENCY = "currency";

    public static final String ENTRY_ENTITY = "entryentity";
    public static final String REALCARD = "realcard";
    /**
     * The before and after keys shorten their values to bfr and aft, so search by value rather
     * than by constant name.
     */
    public static final String BEFORE_DEPRE_AMOUNT = "bfrdepreamount";
    public static final String AFTER_DEPRE_AMOUNT = "aftdepreamount";
    public static final String ISADJUSTDEPRE = "isadjustdepre";
}
