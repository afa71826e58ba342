/*
 * Keys for the asset drawback app: the list entity and its admin variant, the head fields, the
 * assetdrawbackentry and storeplace_entry entries, and the nested BizStatusEnum. The enum maps
 * business statuses to the codes A, B and C kept in bizstatus. There are two store-place keys:
 * new_storeplace is the place being entered, and store_place is the value carried from the source
 * bill.
 */
package kd.fi.fa.business.constants;

/**
 * @description：资产调出退还APP
 */
public class FaAssetDrawback extends FaBill  {

    //=================================== 实体编号 ===================================

    /**
     * 资产调出退还APP
     */
    public static final String ENTITY_NAME = "fa_asset_drawback";

    /**
     * 资产调出退还APP资产管理员
     */
    public static final String ENTITY_NAME_ADMIN = "fa_asset_drawback_admin";

    // ================================= 列表实体字段 ===================================

    /**
     * 申请日期
     */
    public static final String APPLY_DATE = "applydate";

    /**
     * 资产组织
     */
    public  static final String ASSET_ORG = "assetorg";

    /**
     * 申请人
     */
    public static final String APPLIER = "applier";

    /**
     * 申请人组织
     */
    public static final String APPLIER_ORG = "applierorg";

    /**
     * 申请人所属部门
     */
    public static final String APPLIER_DEPT = "applierdept";

    /**
     * 申请人电话
     */
    public static final String APPLIER_TELEPHONE = "appliertelephone";

    /**
     * 操作人
     */
    public static final String OPERATOR = "operator";

    /**
     * 存放地点
     */
    public static final String STOREPLACE = "new_storeplace";

    /**
     * 存放地点（源单带过来的）
     */
    public static final String STORE_PLACE = "store_place";


    /**
     * 退还原因
     */
    public static final String REASON = "reason";

    /**
     * 呼叫管理员确认人
     */
    public static final String SIGNER = "signer";

    /**
     * 确认日期
     */
    public static final String SIGNING_DATE = "signingdate";

    /**
     * 业务状态
     */
    public static final String BIZSTATUS = "bizstatus";

    /**
     * 单据状态
     */
    public static final String BILLSTATUS = "billstatus";

    /**
     * 资产信息
     */
    public static final String ASSET_DRAWBACK_ENTRY = "assetdrawbackentry";

    /**
     * 实物卡片
     */
    public static final String REAL_CARD = "realcard";

    /**
     * 数量
     */
    public static final String AMOUNT = "amount";

    /**
     * 使用状况
     */
    public  static final String USE_STATUS = "usestatus";

    /**
     * 存放地点分录
     */
    public static final String STOREPLACE_ENTRY = "storeplace_entry";

    /**
     * 备注
     */
    public static final String COMMENT = "comment";

    /**
     * 单据来源
     */
    public static final String BILL_SOURCETYPE = "sourcetype";

    /**
     * 用户头像
     */
    public static final String USERPICTURE = "picturefield";

    /**
     * 仓库管理员
     */
    public static final String STOREKEEPER ="storekeeper";

    //=================================== 枚举类 ===================================


    /**
     * 业务状态：暂存、已提交、已签收
     */
	public enum BizStatusEnum {
		/**
		 * Codes A, B and C follow the order draft, submitted, signed. There is no lookup from code
		 * back to constant, so stored values are compared with getValue.
		 */
		TEMPORARY("A"), SUBMITTED("B"), SIGNED("C");

		/**
		 * Set only by the constructor and never changed afterwards.
		 */
		private String value;

		BizStatusEnum(String value) {
			this.value = value;
		}
		/**
		 * Returns the one-letter code to write into bizstatus or to compare with a stored value.
		 */
		public String getValue() {
			return value;
		}
	}
}
