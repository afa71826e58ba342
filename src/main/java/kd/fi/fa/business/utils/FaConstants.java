/*
 * Shared constants for fixed assets: string separators, the open end period value, the fa database
 * route, batch sizes and comma-joined lists of entity ids.
 */
package kd.fi.fa.business.utils;

import kd.bos.db.DBRoute;

/**
 * @Description 固定资产常量类
 */
public class FaConstants {

	// ****************************************************************
	// 字符串常量
	// ****************************************************************

	/**
	 * , 字符串常量
	 */
	public static final String COMMA = ",";
	/**
	 * 分号字符串常量
	 */
	public static final String SEMICOLON = ";";

	/**
	 * 冒号字符串常量
	 */
	public static final String COLON = ":";

	/**
	 * . 字符串常量
	 */
	public static final String DOT = ".";

	/**
	 * 换行符 字符串常量
	 */
	public static final String CR = "\r\n";

	/**
	 * _ 字符串常量
	 */
	public static final String UNDERLINE = "_";

	/**
	 * ( 字符串常量
	 */
	public static final String LEFTBRACKET = "(";

	/**
	 * ) 字符串常量
	 */
	public static final String RIGHTBRACKET = ")";

	/**
	 * ? 字符串常量
	 */
	public static final String QUESTION = "?";

	/**
	 * 结束期间
	 */
	public static final long ENDPERIOD = 99999999999L;
	/**
	 * 固定资产数据库路由
	 */
	public static final DBRoute faDBRoute = DBRoute.of("fa");

	/**
	 * 整数0，long型基础数据0的值
	 */
	public static final long ZERO = 0L;
	/**
	 * 实体名称为空 NOENTITYNAME
	 */
	public static final String NOENTITYNAME = "NOENTITYNAME";
	public static final String FROMMANCHINE = "fromManchine";
	/*** 单据被拆分为新单后，在源单增加状态标识 */
	public static final String FROMSPLITBILL = "fromSplitBill";
	/**
	 * 通用是 字符串
	 */
	public static final String YES = "1";
	/**
	 * 单线程批量更新卡片时，一批次卡片数据的大小
	 */
	public static final int DEPRE_BATCH_DATA_SIZE = 1999;

	/**
	 * 一线程产生计提折旧任务并发执行时，一线程一批次卡片的批量大小
	 */
	public static final int DISTRIBUTED_ONE_THREAD_CARD_SIZE = 1999;

	/**
	 * 以单线程方式批量进行计提折旧计算时，单线程一批次卡片的批量大小
	 */
	public static final int SINGLETON_ONE_THREAD_CARD_SIZE = 1999;

	/**
	 * 实物卡片忽略引用实体id：实物卡片、实物卡片基础表、卡片初始化（实物数据）
	 */
	public static String ignorerefentityids_forRealCard = "fa_card_real,fa_card_real_base,fa_initcard_real";

	/**
	 * 财务卡片忽略引用实体id：基础卡片、财务卡片、卡片初始化（财务数据）
	 */
	public static String ignorerefentityids_forFinCard = "fa_card_fin_base,fa_card_fin,fa_initcard_fin";
}
