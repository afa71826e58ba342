package kd.fi.fa.business.constants;

/**
 * 会计期
 */
public class BdPeriod extends FaBase {

    // ============================实体编码=========================================

    /**
     * 会计期
     */
    public static final String ENTITY_NAME = "bd_period";

    /**
     * 期间类型
     */
    public static final String PERIOD_TYPE = "periodtype";

    /**
     * 年份
     */
    public static final String PERIOD_YEAR = "periodyear";

    /**
     * 季度
     */
    public static final String PERIOD_QUARTER = "periodquarter";

    /**
     * 期间号
     */
    public static final String PERIOD_NUMBER = "periodnumber";

    /**
     * 开始日期
     */
    public static final String BEGIN_DATE = "begindate";

    /**
     * 结束日期
     */
    public static final String END_DATE = "enddate";

    /**
     * 是否调整期间
     */
    public static final String IS_ADJUST_PERIOD = "isadjustperiod";

    /**
     * 存档日期
     */
    public static final String PERIOD_OUTLINE_ID = "periodoutlineid";

    // ==========================实体编码（END）======================================

    // ============================实体编码=========================================

    /**
     * 会计期类型
     */
    public static final String PERIOD_TYPE_ENTITY = "bd_period_type";

    // ==========================实体编码（END）======================================
}
