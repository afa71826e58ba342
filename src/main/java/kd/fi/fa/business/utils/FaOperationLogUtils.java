/*
 * Writes and updates rows of the fa_operation_log entity through LogORM. Long texts are kept in
 * full in the *_tag fields, and their first 100 characters go into the short fields. In the usual
 * flow, the one-argument insert records a DOING entry and returns its ID; updateOperationLog later
 * sets the final status, finish time and result for that ID. The three-argument insert writes an
 * already finished entry in one step. ORM failures are logged and not thrown: a failed insert
 * returns null, and updateOperationLog ignores a null ID, so the pair keeps running without a log
 * row.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 操作日志工具类
 */
public class FaOperationLogUtils {

	private static final Log log = LogFactory.getLog(FaOperationLogUtils.class);

	/**
	 * The cap, in characters, for the short params and result fields, shared by every method here.
	 */
	private static int SHORT_CONTENT_LENGTH = 100;

	/**
	 * 存储操作日志
	 */
	public static Long insertOperationLog(FaOperationLogInsertPo insertPo) {
		MainEntityType type = EntityMetadataCache.getDataEntityType("fa_operation_log");
		DynamicObject logObj = new DynamicObject(type);
		List<DynamicObject> logList = new ArrayList<>(1);
		logObj.set("username", ContextUtil.getUsername());
		logObj.set("orgname", insertPo.getOrgName());
		logObj.set("depreusename", insertPo.getDepreUseName());
		logObj.set("period", insertPo.getPeriod());
		logObj.set("assetbookname", insertPo.getAssetBookName());
		logObj.set("status", FaOperationStatusEnum.DOING.name());
		logObj.set("depredcount", insertPo.getDepredCount());
		logObj.set("fromentityname", insertPo.getFromEntityname());
		logObj.set("params_tag", insertPo.getParams());
		// Unlike the other insert, params are read without an emptiness check, so a null params
		// value throws NullPointerException here. For example, 250 characters of params give a
		// params field holding the first 100.
		int paramsSplitLength = insertPo.getParams().length();
		if (paramsSplitLength > SHORT_CONTENT_LENGTH) {
			paramsSplitLength = SHORT_CONTENT_LENGTH;
		}
		logObj.set("params", insertPo.getParams().substring(0, paramsSplitLength));
		logObj.set("optype", insertPo.getOpType().name());
		logObj.set("opdate", new Date());

		logList.add(logObj);

		LogORM logORM = LogORM.create();
		// Starting from an empty array makes a failed insert fall through to a null return instead
		// of an exception.
		long[] resultArray = new long[0];
		try {
			resultArray = logORM.insert(logList);
		}catch (Throwable e) {
			log.error("插入日志异常", e);
		}
		return ArrayUtils.isEmpty(resultArray) ? null : resultArray[0];
	}

	public static Long insertOperationLog(FaOperationLogInsertPo insertPo,FaOperationStatusEnum statusEnum, String result) {
		MainEntityType type = EntityMetadataCache.getDataEntityType("fa_operation_log");
		DynamicObject logObj = new DynamicObject(type);
		List<DynamicObject> logList = new ArrayList<>(1);
		logObj.set("username", ContextUtil.getUsername());
		logObj.set("orgname", insertPo.getOrgName());
		logObj.set("depreusename", insertPo.getDepreUseName());
		logObj.set("period", insertPo.getPeriod());
		logObj.set("assetbookname", insertPo.getAssetBookName());
		logObj.set("status", statusEnum.name());
		logObj.set("depredcount", insertPo.getDepredCount());
		logObj.set("fromentityname", insertPo.getFromEntityname());
		logObj.set("params_tag", insertPo.getParams());
		// Null or empty params leave the short params field unset, while params_tag still receives
		// the value as given.
		if (StringUtils.isNotEmpty(insertPo.getParams())) {
			int paramsSplitLength = insertPo.getParams().length();
			if (paramsSplitLength > SHORT_CONTENT_LENGTH) {
				paramsSplitLength = SHORT_CONTENT_LENGTH;
			}
			logObj.set("params", insertPo.getParams().substring(0, paramsSplitLength));
		}
		// result_tag is written even when result is null or empty. The truncated result field is
		// set only for non-empty text.
		logObj.set("result_tag", result);
		if(StringUtils.isNotEmpty(result)) {
			int resultSplitLength = result.length();
			if (resultSplitLength > SHORT_CONTENT_LENGTH) {
				resultSplitLength = SHORT_CONTENT_LENGTH;
			}
			logObj.set("result", result.substring(0, resultSplitLength));
		}
		logObj.set("optype", insertPo.getOpType().name());
		logObj.set("opdate", new Date());
		// The entry is written already finished, so its finish time is set at the same moment as
		// its operation date.
		logObj.set("finishtime", new Date());
		logList.add(logObj);
		LogORM logORM = LogORM.create();
		long[] resultArray = new long[0];
		try {
			resultArray = logORM.insert(logList);
		}catch (Throwable e) {
			log.error("插入日志异常", e);
		}
		return ArrayUtils.isEmpty(resultArray) ? null : resultArray[0];
	}
	/**
	 * 更新日志
	 */
	public static void updateOperationLog(Long logId, FaOperationStatusEnum statusEnum, String result) {
		// A zero or null ID, such as the null from a failed insert, makes the update a no-op.
		if (logId == null || logId == 0) {
			return;
		}
		LogORM logORM = LogORM.create();
		DynamicObjectCollection logList = logORM.query("fa_operation_log", Fa.comma("id","status","result","result_tag","finishtime"),
				new QFilter[]{new QFilter("id", "=", logId)}, 1, 0);
		// The loop variable named log hides the static logger inside this loop only. The log used
		// in the catch below is the static logger again.
		for(DynamicObject log : logList) {
			log.set("status", statusEnum.name());
			log.set("finishtime", new Date());
			// A null result leaves the stored result fields as they were. An empty string clears
			// both of them.
			if (result != null) {
				int resultSplitLength = result.length();
				if (resultSplitLength > SHORT_CONTENT_LENGTH) {
					resultSplitLength = SHORT_CONTENT_LENGTH;
				}
				log.set("result", result.substring(0, resultSplitLength));
				log.set("result_tag", result);
			}
		}
		try {
			logORM.update(logList);
		}catch (Throwable e) {
			// A failed update is only logged, so the status may stay DOING while the caller
			// continues.
			log.error("更新日志异常", e);
		}
	}
}
