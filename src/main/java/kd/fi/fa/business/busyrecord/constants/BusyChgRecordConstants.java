/*
 * Entity and field keys of the business change record table (fa_busy_chg_record), gathered so that
 * code reading or writing that entity uses one spelling. Each value must match the entity's
 * metadata key exactly. realcardmasterid belongs to the same table, next to the entryentity key.
 */
package kd.fi.fa.business.busyrecord.constants;

/**
 * <h1>业务情况变动记录计算常量</h1>
 */
public class BusyChgRecordConstants {

	/**
	 * 业务情况变动记录 实体名称
	 */
	public static final String ENTITYNAME = "fa_busy_chg_record";

	// 业务情况变动记录表的字段
	public static final String BILLID = "billid";

	public static final String BILLNO = "billno";

	public static final String BILL_ENTITY_NAME = "billentityname";

	public static final String BILLSTATUS = "billstatus";

	public static final String ORG = "org";

	public static final String DEPREUSE = "depreuse";

	public static final String PERIOD = "period";

	public static final String BUSYDATE = "busydate";

	public static final String BILLCREATETIME = "billcreatetime";

	public static final String BILLMODIFYTIME = "billmodifytime";

	public static final String BILLAUDITDATE = "billauditdate";

	public static final String ISDELETE = "isdelete";

	public static final String ENTRYENTITY = "entryentity";

	public static final String REAL_CARD_MASTERID = "realcardmasterid";

	/**
	 * 业务情况变动类型明细
	 */
	public static final String CHTYPEDETAIL = "chtypedetail";
	
}
