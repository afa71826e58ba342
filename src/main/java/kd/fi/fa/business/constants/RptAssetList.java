/*
 * Holds the string keys of the asset list report: its page and entity ids, filter and toolbar
 * controls, selection options, card field names and constants used in aggregation. Every member is
 * a public static final String, so the class has no state. Several values, such as "q_org",
 * "toolbarap", "tool_qing", "summarytype", "page_id" and "fid", are the same as in
 * RptDepreciation.
 */
package kd.fi.fa.business.constants;

public class RptAssetList {

	/**
	 * Page key, kept apart from the report entity key ENTITY_ID.
	 */
	public static final String QING_PAGE="fa_qing_asset_list";
	// 实体ID
	public static final String ENTITY_ID = "fa_rpt_card";
	// 过滤区属组织
	public static final String FILTER_ORG = "q_org";

	// 财务期间
	public static final String FILTER_PERIOD = "q_period";
	/**
	 * Same value as RptDepreciation.FILTER_DEPRE_USE; FILTER_PERIOD_TYPE below likewise matches
	 * that class.
	 */
	public static final String FILTER_DEPRE_USE="depreuse";
	public static final String FILTER_PERIOD_TYPE ="periodtype";
	// 工具栏
	public static final String TOOL_BAR = "toolbarap";

	public static final String TOOL_QING = "tool_qing";

	// 全选初始化卡片
	public static final String SELECT_INIT_CARD = "list_initcard";
	// 全选清理卡片
	public static final String SELECT_CLEAR_CARD = "list_clearcard";
	// 录入和审核
	public static final String SELECT_UNADUIT = "list_unaduit";
	// 新增
	public static final String SELECT_ADD = "list_add";
	// 变动
	public static final String SELECT_CHANGE = "list_change";
	// 其他
	public static final String SELECT_CLEAR = "list_clear";
	// 单据列表
	public static final String REPORT_LIST = "reportlistap";

	// 资产账簿
	public static final String ASSET_BOOK = "assetbook";
	// 资产类别
	public static final String CATEGORY = "assetcat";
	
	/**
	 * Card number field key, with the same value as RptDepreciation.NUMBER.
	 */
	public static final String NUMBER = "number";
	// 资产名称
	public static final String NAME = "assetname";
	// 入账日期
	public static final String FIN_ACCOUNT_DATE = "finaccountdate";
	// 折旧方法
	public static final String DEPRECIATION_METHOD = "depremethod";
	// 原值
	public static final String ORIGINAL_VALUE = "originalval";
	// 规定可使用月份
	public static final String PREPARE_USE_AMOUNT = "preusingamount";
	// 已折旧月份
	public static final String DEPRECIATION_AMOUNT = "depredamount";
	// 累计折旧
	public static final String ACCUMULATED_DEPRECIATION = "accumdepre";
	// 预计净残值
	public static final String PREPARE_NET_SALVAGE = "preresidualval";
	// 净值
	public static final String NET_VALUE = "networth";

	// 折旧准备
	public static final String DEPRECIATION_RESERVES = "decval";
	// 净额
	public static final String NET_AMOUNT = "netamount";
	// 是否一次性税前扣除标识
	public static final String SOURCE_FLAG = "sourceflag";
	public static final String BIZ_STATUS = "bizstatus";
	/**
	 * 汇总类型
	 */
	public static final String SUM_FLG = "summarytype";
	// 税前扣除
	public static final String INCOMETAX = "incometax";
	// 折旧用途名称
	public static final String DEPREUSENAME = "depreusename";
	
	/**
	 * 配置币别
	 */
	public static final String BASE_CURRENCY="currency";
	/**
	 * 账簿期间
	 */
	public static final String ASSET_BOOK_CUR_PERIOD="assetbookcurperiod";
	/**
	 * 实体字段名称，供后台使用
	 */
	public static final String FIN_CARD="fincard";
	public static final String FID="fid";
	public static final String MONFID="monfid";
	public static final String PERIOD="period";
	
/**
 *以下聚合中常量
 */	
	
	public static final String NULL_LONG="0";
	
	/**
	 * Unlike NULL_LONG, which is the bare text 0, this value carries its own single quotes, so it
	 * is the quoted text 'null' rather than an empty or missing value.
	 */
	public static final String NULL_STR="'null'";
	/**
	 * 卡片同步的聚合id
	 */
	public static final String PAGE_ID="page_id";

}
