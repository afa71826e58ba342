/*
 * Holds parameter key strings whose values mix dotted, camelCase and underscored styles and are
 * not derived from the constant names, so renaming a constant leaves its key unchanged while
 * editing a value changes the key itself.
 */
package kd.fi.fa.business.constants;

public class FaBillParamConstants {

    public static final String ENABLE_PLATFORM_THREAD_POOL = "enableplatformthreadpool";

    public static final String SPLIT_CURRENTPERIOD_ENABLE = "split.currentperiod.enable";

    public static final String CURPERIOD_BIZ_PROMPTING_MODE = "currentperiod.biz.prompting.mode";

    public static final String GEN_CHANGE_BILL_FOR_BOTP = "genChangeBillForBOTP";

    public static final String UPGRADE_BUSY_CHG_TYPEDETAIL = "fa_upgrade_busy_chg_typedetail";

    public static final String DEPREFORECAST_ZERO_SHOW = "depreforecast.zero.show";

    public static final String DEPREFORECAST_DEPREEND_SHOWLASTDATA = "depreforecast.depreend.showlastdata";
}
