/*
 * Gives the keys of the depreciation method entity: header fields plus two entry lists, one per
 * year and one per period, each with a number and a rate field.
 */
package kd.fi.fa.business.constants;

/**
 * @Description 折旧方法表顶头常量
 */
public class FaDepreMethod {
    public static final String ENTITYNAME = "fa_depremethod";
    public static final String TYPE = "type";
    public static final String CUSTOM_FORMULA = "customformula";

    /**
     * These are the year entry keys, and the period entry below repeats the same number-and-rate
     * shape.
     */
    public static final String ENTRY_YEAR = "entry_year";
    public static final String YEARNUMBER = "yearnumber";
    public static final String YEARDEPRERATE = "yeardeprerate";

    public static final String ENTRY_PERIOD = "entry_period";
    public static final String PERIODNUMBER = "periodnumber";
    public static final String PERIODDEPRERATE = "perioddeprerate";

    public static final String ISSYSTEM="issystem";
}
