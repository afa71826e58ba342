/*
 * Keys for the asset transfer apply entity and its admin query entity, the head fields, the
 * assettransferentry and storeplace_entry entries, and BizStatusEnum. Unlike the drawback keys,
 * the transfer applier's org uses the field "org", not applierorg. This BizStatusEnum uses the
 * same A, B and C codes as the drawback one but is a separate type, so constants of one cannot
 * stand in for the other.
 */
package kd.fi.fa.business.constants;

/**
 * 功能描述： 资产转移
 */
public class FaAssetTranfer extends FaBill {

	//=================================== 实体编号 ==============================================

	/**
	 * 资产调拨申请
	 */
	public static final String ENTITY_NAME = "fa_asset_transfer";

	/**
	 * 资产可调拨查询
	 */
	public static final String ENTITY_NAME_ADMIN = "fa_asset_transfer_admin";

	//=================================== 列表实体字段 ============================================

	/**
	 * 申请日期
	 */
	public static final String APPLYDATE = "applydate";

	/**
	 * 调拨人
	 */
	public static final String SENDER = "sender";

	/**
	 * 用户头像
	 */
	public static final String USERPICTURE = "picturefield";

	/**
	 * 调拨人所属部门
	 */
	public static final String SENDER_DPT = "dptnames";

	/**
	 * 调拨人电话
	 */
	public static final String APPLIER_TELEPHONE = "appliertelephone";

	/**
	 * 调拨人组织
	 */
	public static final String APPLIER_ORG = "org";

	/**
	 * 归属组织
	 */
	public  static final String ASSETORG = "assetorg";

	/**
	 * 接收人
	 */
	public  static final String RECEIVER = "receiver";

	/**
	 * 接收人部门
	 */
	public  static final String RECEIVER_DPT = "receiver_dpt";

	/**
	 * 接收人电话
	 */
	public  static final String RECEIVER_TELEPHONE = "receivertelephone";

	/**
	 * 转入存放地点
	 */
	public  static final String STOREPLACE = "storeplace";

	/**
	 * 调拨原因
	 */
	public  static final String REASON = "reason";

	/*
	 * 呼叫管理员确认人
	 */
	public  static final String SIGNER = "signer";

	/**
	 * 确认日期
	 */
	public  static final String SIGNING_DATE = "signingdate";

	/**
	 * 资产信息
	 */
	public  static final String ASSET_TRANSFER_ENTRY = "assettransferentry";

	/*
	 * 实物卡片
	 */
	public  static final String REALCARD = "realcard";

	/*
	 * 数量
	 */
	public  static final String AMOUNT = "amount";

	/*
	 * 使用部门
	 */
	public  static final String USEDEPT = "usedept";

	/**
	 * 业务状态
	 */
	public  static final String BIZSTATUS = "bizstatus";

	/**
	 * 存放地点分录
	 */
	public  static final String STOREPLACE_ENTRY = "storeplace_entry";

	/**
	 * 单据来源
	 */
	public static final String BILL_SOURCETYPE = "sourcetype";


	//=================================== 枚举类 ===================================

	/**
	 * 业务状态：暂存、已提交、已签收
	 */
	public enum BizStatusEnum {
		/**
		 * Draft, submitted and signed map to A, B and C. Match them by getValue against the stored
		 * bizstatus string.
		 */
		TEMPORARY("A"), SUBMITTED("B"), SIGNED("C");

		/**
		 * Fixed when each constant is created.
		 */
		private String value;

		BizStatusEnum(String value) {
			this.value = value;
		}
		/**
		 * Returns the code that is stored in the bizstatus field.
		 */
		public String getValue() {
			return value;
		}
	}
}
