package kd.fi.fa.business.busyrecord.constants;

/**
 * <h1>业务情况聚合记录计算常量</h1>
 */
public class FaBusyChgGatherConstants {

	/**
	 * 业务情况变动聚合表实体名称
	 */
	public static final String ENTITYNAME = "fa_busy_chg_gather";

	/**
	 * 所属组织
	 */
	public static final String ORG = "org";

	/**
	 * 所属期间
	 */
	public static final String PERIOD = "period";
	
	
	/**
	 * 业务情况编码
	 */
	public static final String GATHERITEM = "gatheritem";


}
