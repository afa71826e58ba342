package kd.fi.fa.business.busyrecord.constants;

/**
 * <h1>忙闲期定义表计算常量</h1>
 */
public class FaPeriodBusyChgConstants {

	/**
	 * 账簿情况变动期定义表实体名称
	 */
	public static final String ENTITYNAME = "fa_period_busy_chg";

	/**
	 * 主键id
	 */
	public static final String ID = "id";

	/**
	 * 所属组织
	 */
	public static final String ORG = "org";

	/**
	 * 所属账簿
	 */
	public static final String DEPREUSE = "depreuse";

	/**
	 * 实物卡片id
	 */
	public static final String REAL_CARD_MASTERID = "realcardmasterid";

	/**
	 * 所属期间
	 */
	public static final String PERIOD = "period";

}
