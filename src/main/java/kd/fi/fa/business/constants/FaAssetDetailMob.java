/*
 * String keys for the mobile asset detail list: the entity number, the labels and images in the
 * layout that shows a real card, and the toolbar buttons for transfer, drawback and repair. The
 * class holds constants only and has no behavior.
 */
package kd.fi.fa.business.constants;

/**
 *  资产明细(移动) 列表实体标识
 */
public class FaAssetDetailMob extends FaBill {

	/**
	 * The entity number. The other keys name controls inside this entity's layout, so they only
	 * resolve against that form.
	 */
	public static final String ENTITY_NAME = "fa_asset_detail_mob" ;

	/*
		左图右文左侧图片标识
	 */
	public static final String IMG_REAL_CARD = "real_card_img" ;

	/*
		布局引用图片标识
	 */
	public static final String ASSET_NAME = "asset_name" ;

	/**
	 * 资产编号
	 */
	public static final String LAB_BILLNO = "lab_billno";

	/**
	 * 资产代码
	 */
	public static final String LAB_NUMBER = "lab_number" ;

	/**
	 * 资产型号
	 */
	public static final String LAB_MODEL = "lab_model" ;

	/**
	 * 资产类别
	 */
	public static final String LAB_ASSETCAT = "lab_assetcat" ;

	/**
	 * 启用日期
	 */
	public static final String LAB_REALACCOUNTDATE = "lab_realaccountdate" ;

	/*
		布局引用图片标识2
	 */
	public static final String HEAD_IMG = "head_img" ;

	/**
	 * 使用人
	 */
	public static final String LAB_HEAD_USE_PERSON = "lab_headuseperson" ;

	/**
	 * 使用部门
	 */
	public static final String LAB_HEAD_USE_DEPT = "lab_headusedept" ;

	/**
	 * 存放地点
	 */
	public static final String LAB_STOREPLACE = "lab_storeplace" ;

	/**
	 * 使用状态
	 */
	public static final String LAB_USE_STATUS = "lab_usestatus" ;

	/**
	 * 最新使用时间
	 */
	public static final String LAB_USE_DATE = "lab_usedate" ;

	/**
	 * 实物卡片
	 */
	public static final String REAL_CARD = "real_card" ;

	/**
	 * 资产明细可滚动文本
	 */
	public static final String LAB_ASSETNAME = "lab_assetname" ;


	/**
	 转让按钮
	 */
	public static final String BTN_TRANSFER = "transfer" ;

	/**
	 调出退还
	 */
	public static final String BTN_DRAWBACK = "drawback" ;

	/**
	 维修
	 */
	public static final String BTN_REPAIR = "repair" ;

	/*
		工具栏
	 */
	public static final String BAR_TOOL = "bar_tool" ;

}
