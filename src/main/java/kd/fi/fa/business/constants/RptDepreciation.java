/*
 * Holds the string keys of the depreciation report: its entity and page ids, the filter panel, the
 * fixed report columns and parameters set at run time. Balance columns come in matched pairs built
 * as <measure>_begin and <measure>_end, for example "original_value_begin" and
 * "original_value_end". The _1 keys extend this pattern so that a period's opening figures can be
 * checked against the previous period's closing ones. ORDER1_MAX is Long.MAX_VALUE formatted with
 * %s, that is, the text 9223372036854775807. Every member is a constant, so the class has no
 * state.
 */
package kd.fi.fa.business.constants;

public class RptDepreciation {
	/**
	 * 实体ID
	 */
	public static final String ENTITY_ID = "fa_rpt_depreciation";
	/**
	 * Page key, distinct from ENTITY_ID; RptAssetList uses the same naming with its own value.
	 */
	public static final String QING_PAGE = "fa_qing_depreciation";
	/**
	 * 过滤区-组织
	 */
	public static final String FILTER_ORG = "q_org";
	/**
	 * 过滤期间类型：会计期间
	 */
	public static final String FILTER_PERIOD_TYPE = "periodtype";
	/**
	 * 过滤期间-开始期间
	 */
	public static final String FILTER_PERIOD_START = "period_start";
	/**
	 * 过滤期间-结束期间
	 */
	public static final String FILTER_PERIOD_END = "period_end";
	/**
	 * 折旧用途
	 */
	public static final String FILTER_DEPRE_USE = "depreuse";
	/**
	 * 汇总方式
	 */
	public static final String SUM_METHOD = "sum_method";
	/**
	 * 显示方式
	 */
	public static final String FILTER_DISPLAY = "display";
	/**
	 * 选择展示方式
	 */
	public static final String SELECT_DETAIL = "detail";
	/**
	 * Paired with SELECT_DETAIL as an option value for how the report is shown.
	 */
	public static final String SELECT_SUM = "sum";
	/**
	 * 不显示所有值为0的项
	 */
	public static final String SHOWEXCEPT0 = "showexcept0";
	/**
	 * 卡片范围
	 */
	public static final String FILTER_CARD_RANGE = "card_range";
	
	public static final String SELECT_1 = "select_1";
	public static final String TEST_ALL = "test_all";

	/**
	 * 工具栏
	 */
	public static final String TOOL_BAR = "toolbarap";

	/**
	 * Same value as RptAssetList.TOOL_QING, so both reports use the same toolbar item key.
	 */
	public static final String TOOL_QING = "tool_qing";
	
	/**
	 * 短归集三个固定字段
	 */
	public static final String FSEQ = "fseq";
	/**
	 * ORG and ORG_NAME complete the three fixed fields named in the comment above FSEQ.
	 */
	public static final String ORG = "org";
	public static final String ORG_NAME = "orgname";
	
	/**
	 * 右侧报表列表固定字段
	 */
	public static final String PERIOD = "period";
	public static final String CATEGORY = "category";
	public static final String CATEGORY_ID = "category_id";
	public static final String BILLNO = "billno";
	public static final String DEPARTMENT = "department";
	public static final String NUMBER = "number";
	public static final String REALCARD = "realcard";
	/**
	 * These keys use snake_case, unlike RptAssetList, where the use-amount and depreciation-amount
	 * fields are "preusingamount" and "depredamount". The two sets are not interchangeable.
	 */
	public static final String PREPARE_USE_AMOUNT="prepare_use_amount";
	public static final String DEPRECIATION_AMOUNT="depreciation_amount";
	public static final String DEPRECIATION_METHOD="depreciation_method";
	public static final String DEPRECIATION_RATE="depreciation_rate";
	/**
	 * 月初
	 */
	public static final String BEGINNING = "beginning";
	/**
	 * 原值_1
	 */
	public static final String BEGIN_ORIGINAL_VALUE = "original_value_begin";
	/**
	 * 累计折旧_1
	 */
	public static final String BEGIN_ACCUMULATED_DEPRE = "accumulated_depre_begin";
	/**
	 * 净值_1
	 */
	public static final String BEGIN_NET_VALUE = "net_value_begin";
	/**
	 * 折旧准备_1
	 */
	public static final String BEGIN_DEPRE_RESERVES = "depre_reserves_begin";
	/**
	 * 净额_1
	 */
	public static final String BEGIN_NET_AMOUNT = "net_amount_begin";
	/**
	 * 本月
	 */
	public static final String CURRENT = "current";
	/**
	 * 本月调整（原值）
	 */
	public static final String ORIGINAL_ADJUST = "original_adjust";
	/**
	 * 本月调整（累计折旧）
	 */
	public static final String ACCUMULATED_DEPRE_ADJUST = "accumulated_depre_adjust";
	/**
	 * 要求折旧
	 */
	public static final String SHOULD_DEPRECIATION = "should_depreciation";
	/**
	 * 实际折旧
	 */
	public static final String ACTUAL_DEPRECIATION = "actual_depreciation";
	/**
	 * 提取折旧前调整
	 */
	public static final String BEF_ADJUST_DEPRECIATION = "bef_adjust_depreciation";
	/**
	 * 提取折旧后调整
	 */
	public static final String AFT_ADJUST_DEPRECIATION = "aft_adjust_depreciation";
	/**
	 * 折旧调整
	 */
	public static final String DEPRE_ADJUST = "depre_adjust";
	/**
	 * 本年折旧
	 */
	public static final String YEAR_DEPRECIATION = "year_depreciation";
	/**
	 * 月末
	 */
	public static final String ENDING = "ending";
	/**
	 * 原值_1
	 */
	public static final String END_ORIGINAL_VALUE = "original_value_end";
	/**
	 * 累计折旧_1
	 */
	public static final String END_ACCUMULATED_DEPRE = "accumulated_depre_end";
	/**
	 * 净值_1
	 */
	public static final String END_NET_VALUE = "net_value_end";
	/**
	 * 折旧准备_1
	 */
	public static final String END_DEPRE_RESERVES = "depre_reserves_end";
	/**
	 * 净额_1
	 */
	public static final String END_NET_AMOUNT = "net_amount_end";


	/**
	 * Same value as RptAssetList.ASSET_BOOK.
	 */
	public static final String ASSET_BOOK = "assetbook";
	/**
	 * 标记满足删除条件的分录
	 */
	public static final String DELETE_CARD = "delete_card";
/**
 *	以下为js动态设置的参数 
 */
	/**
	 * 卡片同步的聚合id
	 */
	public static final String PAGE_ID="page_id";
	/**
	 * 标识上次分析模板的folderId
	 */
	public static final String CHANGE_FLAG="change_flag";
	
	/**
	 * Same value as RptAssetList.SUM_FLG, "summarytype".
	 */
	public static final String SUM_FLG="summarytype";
	/**
	 * 设置排序字段关键因子
	 */
	public static final String ORDER="order";
	/**
	 * 设置排序字段最大值
	 */
	public static final String ORDER1_MAX= String.format("%s",Long.MAX_VALUE);
	
	/**
	 * 设置币别参数
	 */
	public static final String BASECURRENCY="basecurrency";
	
	/**
	 * Same value as RptAssetList.FID.
	 */
	public static final String FID = "fid";
	/**
	 * 添加期间1，方便校验期初是否等于上期末
	 */
	public static final String PERIOD_1 = "period_1";
	/**
	 * 添加两个期初字段方便校验卡片变动，期初是否等于上期末
	 */
	public static final String END_ORIGINAL_VALUE_1 = "original_value_end_1";
	/**
	 * Pairs with END_ORIGINAL_VALUE_1; each adds the suffix _1 to its END_* key, so
	 * accumulated_depre_end becomes accumulated_depre_end_1, and PERIOD_1 does the same for
	 * PERIOD.
	 */
	public static final String END_ACCUMULATED_DEPRE_1 = "accumulated_depre_end_1";
}
