/*
 * Records the progress of a depreciation run in a log table (t_fa_disdepre_log) and its per-batch
 * task table (t_fa_disdepre_task), using the fa database route. A run starts with
 * insertDisDepreLog, which returns the log id that every later call uses as fid. Task rows are
 * then inserted per batch, claimed for work, and given a final status. Each finished batch either
 * adds its card count to the log's fdepredcount or, on failure, marks the log's waiting tasks
 * failed. The head row is closed through updateDisDepreLog4BillHead or its OnError variant, and
 * the count queries let a caller check whether any tasks are still open or have failed. Most
 * writers can run in their own transaction (TX.requiresNew) so the log survives a rollback of the
 * caller's work.
 */
package kd.fi.fa.business.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.depretask.DepreStatusEnum2;
import kd.fi.fa.business.po.FaDisDepreLogEntryInsertPo;
import kd.fi.fa.business.po.FaDisDepreLogEntryUpdatePo;
import kd.fi.fa.business.po.FaDisDepreLogPo;
import kd.fi.fa.business.po.FaDisDepreLogPo4Repair;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;

public class FaDisDepreLogUtils {

	private static final Log logger = LogFactory.getLog(FaDisDepreLogUtils.class);
	/**
	 * Clears the isnew flag on earlier manual fa_new_depre logs of the same book and period. This
	 * leaves the row saved next as the only one the latest-log queries below match.
	 */
	private static String updateDisDepreLogIsNew = "update t_fa_disdepre_log set fisnew = '0' where fassetbookid = ? and fperiodid = ? and fismanual = '1' and ffromentityname='fa_new_depre' and fisnew = '1'";
	private static String updateDisDepreLogRate = "update t_fa_disdepre_log set fdepredcount = fdepredcount + ? where fid = ? ";
	/**
	 * Matches only on fid, not batch, so one failed batch moves every task of the log still in
	 * status 'A' to 'D'.
	 */
	private static String updateDisDepreLogEntry2Fail = "update t_fa_disdepre_task set fentrystatus = 'D'  where fid = ?  and fentrystatus = 'A'";
	private static String insertInitDisDepreLogEntry = "insert into t_fa_disdepre_task(fid,fbatchno,fids_tag,fentrystatus,fentryid) values(?,?,?,?,?)";
	/**
	 * The fentrystatus = 'A' guard makes this a one-time claim: once a row has moved to 'B',
	 * repeating the update matches nothing.
	 */
	private static String updateInitDisDepreLogEntry = "update t_fa_disdepre_task set fentrystatus = 'B',fconsumeinstance=?,fstarttime=? where fid = ? and fbatchno = ? and fentrystatus = 'A'";
	private static String insertDoingDisDepreLogEntry = "insert into t_fa_disdepre_task(fid,fbatchno,fids_tag,fentrystatus,fstarttime,fentryid) values(?,?,?,?,?,?)";
	private static String queryFailTaskCount = "select count(fentryid) count from t_fa_disdepre_task where fid = ? and fentrystatus in ('D','E')";
	private static String queryInitOrDoingTaskCount  = "select count(fentryid) count from t_fa_disdepre_task where fid = ? and fentrystatus in ('A','B')";
	private static String updateDisDepreLogSubStatus = "update t_fa_disdepre_log set fsubstatus = '1' where fid = ? and fstatus = 'B' and fsubstatus = '0'";

	/**
	 * Builds a new head row in DOING status with substatus "0" and returns its generated id. isnew
	 * is "1" only for manual runs from fa_new_depre. When isNewTran is true, the clearing update
	 * and the save commit together in a separate transaction, and any error rolls both back and is
	 * rethrown. Otherwise they join the caller's transaction. getFromentityname() is only
	 * dereferenced when getIsManual() is true.
	 */
	public static Long insertDisDepreLog(FaDisDepreLogPo logPo,boolean isNewTran) {
		MainEntityType type = EntityMetadataCache.getDataEntityType("fa_disdepre_log");
		DynamicObject dailyDepreObj = new DynamicObject(type);
		dailyDepreObj.set("org", logPo.getOrgId());
		dailyDepreObj.set("depreuse", logPo.getDepreUseId());
		dailyDepreObj.set("period", logPo.getPeriodId());
		dailyDepreObj.set("assetbook", logPo.getAssetbookId());
		if (logPo.getIsManual() && logPo.getFromentityname().equals("fa_new_depre")) {
			dailyDepreObj.set("isnew", "1");
		} else {
			dailyDepreObj.set("isnew", "0");
		}
		dailyDepreObj.set("status", DepreStatusEnum2.DOING.getValue());
		dailyDepreObj.set("allcount", logPo.getAllCount());
		dailyDepreObj.set("ismanual", logPo.getIsManual());
		dailyDepreObj.set("creator", logPo.getUserId());
		dailyDepreObj.set("fromentityname", logPo.getFromentityname());
		dailyDepreObj.set("createtime", new Date());
		dailyDepreObj.set("substatus", "0");
		dailyDepreObj.set("ismqdisdepre", logPo.getIsMqDisdepre());
		if (isNewTran) {
			try (TXHandle h = TX.requiresNew("FaDisDepreLogUtils_insertDisDepreLog")) {
				try {
					Long logId = insertDisDepreLogDb(logPo, dailyDepreObj);
					h.commit();
					return logId;
				} catch (Throwable e) {
					h.markRollback();
					throw e;
				}
			}
		}else{
			return insertDisDepreLogDb(logPo, dailyDepreObj);
		}
	}
	
	/**
	 * Loads the existing log row, replaces allcount and saves it in its own transaction. Errors,
	 * including a missing row, roll back and are rethrown.
	 */
	public static void updateDisLogAllCount(Long disLogId, Integer allCount) {
		try (TXHandle h = TX.requiresNew("FaDisDepreLogUtils_updateDisLogAllCount")) {
			try {
				DynamicObject disLog = BusinessDataReader
						.loadSingle(disLogId, EntityMetadataCache.getDataEntityType("fa_disdepre_log"));
				disLog.set("allcount", allCount);
				DynamicObject[] disLogArr = new DynamicObject[] { disLog };
				SaveServiceHelper.save(disLogArr);
				h.commit();
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}
	}
	
	/**
	 * The isnew reset must run before the save, or the new row would also be cleared by the
	 * update. The id is read from the saved object that the save call returns.
	 */
	private static Long insertDisDepreLogDb(FaDisDepreLogPo logPo, DynamicObject dailyDepreObj) {
		if (logPo.getIsManual() && logPo.getFromentityname().equals("fa_new_depre")) {
			DB.execute(DBRoute.of("fa"), updateDisDepreLogIsNew, new Object[]{logPo.getAssetbookId(), logPo.getPeriodId()});
		}
		Object[] rDataArr = SaveServiceHelper.save(new DynamicObject[]{dailyDepreObj});
		DynamicObject rData = (DynamicObject)rDataArr[0];
		return rData.getLong("id");
	}

	/**
	 * Writes a finished log row directly, with ismanual false and isnew "0". status, result and
	 * comment are left unset when their inputs are null. Unlike the other writers, a save failure
	 * is only logged and rolled back, never thrown to the caller.
	 */
	public static void insertDisDepreLog4Repair(FaDisDepreLogPo4Repair logPo) {
		MainEntityType type = EntityMetadataCache.getDataEntityType("fa_disdepre_log");
		DynamicObject dailyDepreObj = new DynamicObject(type);
		dailyDepreObj.set("org", logPo.getOrgId());
		dailyDepreObj.set("depreuse", logPo.getDepreUseId());
		dailyDepreObj.set("period", logPo.getPeriodId());
		dailyDepreObj.set("assetbook", logPo.getAssetbookId());
		dailyDepreObj.set("isnew", "0");
		if (logPo.getEntryStatus() != null) {
			dailyDepreObj.set("status", logPo.getEntryStatus().getValue());
		}
		dailyDepreObj.set("ismanual", false);
		dailyDepreObj.set("creator", logPo.getUserId());
		dailyDepreObj.set("fromentityname", logPo.getFromentityname());
		dailyDepreObj.set("createtime", new Date());
		if (logPo.getResult() != null) {
			// result keeps the first 100 characters and result_tag the full text. A 250-character
			// result therefore stores characters 0 to 99 in result and all 250 in result_tag.
			int resultSplitLength = logPo.getResult().length();
			if (resultSplitLength > 100) {
				resultSplitLength = 100;
			}
			dailyDepreObj.set("result", logPo.getResult().substring(0, resultSplitLength));
			dailyDepreObj.set("result_tag", logPo.getResult());
		}
		if (logPo.getComment() != null) {
			dailyDepreObj.set("comment", logPo.getComment());
		}
		try (TXHandle h = TX.requiresNew("FaDisDepreLogUtils_insertDisDepreLog4Repair")) {
			try {
				SaveServiceHelper.save(new DynamicObject[]{dailyDepreObj});
				h.commit();
			} catch (Throwable e) {
				logger.error("插入日志异常", ThrowableHelper.toString(e));
				h.markRollback();
			}
		}
	}
	
	/**
	 * Inserts a task row for one batch in the initial status, within the caller's transaction. A
	 * null PO or an id of 0 is silently ignored.
	 */
	public static void insertInitDisDepreLogEntry(FaDisDepreLogEntryInsertPo logEntryPo) {
		if (logEntryPo == null || logEntryPo.getId() == 0) {
			return;
		}
		Object[] params = new Object[5];
		params[0] = logEntryPo.getId();
		params[1] = logEntryPo.getBatchNo();
		if (logEntryPo.getIds() == null) {
			// A null id list is stored as a single space rather than NULL.
			params[2] = " ";
		} else {
			params[2] = logEntryPo.getIds();
		}
		params[3] = DepreStatusEnum2.INIT.getValue();
		// fentryid comes from the id sequence keyed on "fa_disdepre_log", not on the task table.
		params[4] = DB.genLongId("fa_disdepre_log");
		DB.execute(DBRoute.of("fa"), insertInitDisDepreLogEntry, params);
	}
	
	/**
	 * Moves a waiting task of one batch to in-progress and stamps the consuming instance and start
	 * time. It returns the number of rows changed. A result of 0 means the batch was not in status
	 * 'A', for example because it was already claimed, so callers can use the count to tell
	 * whether they own the batch.
	 */
	public static int updateDisDepreLogEntryInit2Doing(Long disLogId, Integer batchNo, String consumeInstance,
			boolean isNewTran) {
		Object[] params = new Object[4];
		params[0] = consumeInstance;
		params[1] = new Date();
		params[2] = disLogId;
		params[3] = batchNo;
		if (isNewTran) {
			try (TXHandle h = TX.requiresNew()) {
				try {
					int count = DB.update(DBRoute.of("fa"), updateInitDisDepreLogEntry, params);
					h.commit();
					return count;
				} catch (Throwable e) {
					h.markRollback();
					throw e;
				}
			}
		}else{
			return DB.update(DBRoute.of("fa"), updateInitDisDepreLogEntry, params);
		}
	}

	/**
	 * Same as insertInitDisDepreLogEntry, but the row starts in DOING with a start time and always
	 * commits in its own transaction.
	 */
	public static void insertDoingDisDepreLogEntry(FaDisDepreLogEntryInsertPo logEntryPo ) {
		if (logEntryPo == null || logEntryPo.getId() == 0) {
			return;
		}
		Object[] params = new Object[6];
		params[0] = logEntryPo.getId();
		params[1] = logEntryPo.getBatchNo();
		if (logEntryPo.getIds() == null) {
			params[2] = " ";
		} else {
			params[2] = logEntryPo.getIds();
		}
		params[3] = DepreStatusEnum2.DOING.getValue();
		params[4] = new Date();
		params[5] = DB.genLongId("fa_disdepre_log");
		try (TXHandle h = TX.requiresNew("FaDisDepreLogUtils_insertDisDepreLogEntry")) {
			try {
				DB.execute(DBRoute.of("fa"), insertDoingDisDepreLogEntry, params);
				h.commit();
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}
	}
	
	/**
	 * Builds one UPDATE for the batch's task row whose SET list depends on the target status.
	 * getEntryStatus() must be non-null. The error text, when present, is split the same way as
	 * result elsewhere: the first 100 characters go to ferrorlog and the full text to
	 * ferrorlog_tag. Each optional column ends with a comma because fentrystatus is always
	 * appended last without one.
	 */
	public static void updateDisDepreLog4SubTask(FaDisDepreLogEntryUpdatePo logEntryPo,boolean isNewTran) {
		if (logEntryPo == null || logEntryPo.getId() == 0) {
			return;
		}
		SqlBuilder sb = new SqlBuilder();
		sb.append("update t_fa_disdepre_task set ", new Object[0]);
		
		if (logEntryPo.getErrorLog() != null && logEntryPo.getErrorLog().length() != 0) {
			int splitLength = logEntryPo.getErrorLog().length();
			if (splitLength > 100) {
				splitLength = 100;
			}
			sb.append("ferrorlog = ?,", new Object[] { logEntryPo.getErrorLog().substring(0, splitLength) });
			sb.append("ferrorlog_tag = ?,", new Object[] { logEntryPo.getErrorLog() });
		}
		if (logEntryPo.getConsumeInstance() != null) {
			sb.append("fconsumeinstance = ?,", new Object[] { logEntryPo.getConsumeInstance() });
		}
		// DOING records a start time. SUC clears the id lists, sets fpercent to 100 and records an
		// end time. INTERRUPT clears the id lists and records an end time. FAI only records an end
		// time. Any other status changes just fentrystatus.
		if (logEntryPo.getEntryStatus().getValue().equals(DepreStatusEnum2.DOING.getValue())) {
			sb.append("fstarttime = ?,", new Object[] { new Date() });
		} else if (logEntryPo.getEntryStatus().getValue().equals(DepreStatusEnum2.SUC.getValue())) {
			sb.append("fids = ?,", new Object[] { " " });
			sb.append("fids_tag = ?,", new Object[] { " " });
			sb.append("fpercent = ?,", new Object[] { 100L });
			sb.append("fendtime = ?,", new Object[] { new Date() });
		} else if (logEntryPo.getEntryStatus().getValue().equals(DepreStatusEnum2.INTERRUPT.getValue())) {
			sb.append("fids = ?,", new Object[] { " " });
			sb.append("fids_tag = ?,", new Object[] { " " });
			sb.append("fendtime = ?,", new Object[] { new Date() });
		} else if (logEntryPo.getEntryStatus().getValue().equals(DepreStatusEnum2.FAI.getValue())) {
			sb.append("fendtime = ?,", new Object[] { new Date() });
		}
		sb.append("fentrystatus = ?", new Object[] { logEntryPo.getEntryStatus().getValue() });
		sb.append(" where ", new Object[0]).append("fid = ?", new Object[] { logEntryPo.getId() })
				.append("and fbatchno = ?", new Object[] { logEntryPo.getBatchNo() });

		if (isNewTran) {
			try (TXHandle h = TX.requiresNew("FaDisDepreLogUtils_updateDisDepreLog4SubTask")) {
				try {
					updateDisDepreLog4SubTask(sb, logEntryPo);
					h.commit();
				} catch (Throwable e) {
					h.markRollback();
					throw e;
				}
			}
		} else {
			updateDisDepreLog4SubTask(sb, logEntryPo);
		}
	}

	/**
	 * Runs the task update first and then the follow-up on the head or sibling tasks, so both land
	 * in the same transaction. On SUC the log's fdepredcount grows by getCardCount(). For example,
	 * 40 plus a batch of 25 cards gives 65. On FAI every still-waiting task of the log is failed,
	 * not just this batch.
	 */
	private static void updateDisDepreLog4SubTask(SqlBuilder updateTaskSb, FaDisDepreLogEntryUpdatePo logEntryPo) {
		DB.update(FaConstants.faDBRoute, updateTaskSb);
		if (logEntryPo.getEntryStatus().getValue().equals(DepreStatusEnum2.SUC.getValue())) {
			DB.execute(DBRoute.of("fa"), updateDisDepreLogRate,
					new Object[]{logEntryPo.getCardCount(), logEntryPo.getId()});
		} else if (logEntryPo.getEntryStatus().getValue().equals(DepreStatusEnum2.FAI.getValue())) {
			DB.execute(DBRoute.of("fa"), updateDisDepreLogEntry2Fail, new Object[]{logEntryPo.getId()});
		}
	}

	/**
	 * Sets the head row's final status, modify time and finish time, and optionally the split
	 * result text. With fromDoing, the update only applies while the row is still in status 'B',
	 * so a head already closed by another path is left alone. In its own transaction, a failure is
	 * swallowed and logged only when the target status is FAI. Any other status rethrows after
	 * rollback.
	 */
	public static void updateDisDepreLog4BillHead(Long disDepreId, DepreStatusEnum2 depreStatus, String result,
			boolean fromDoing, boolean isNewTran) {
		SqlBuilder updateDisDepreLogSb = new SqlBuilder();
		updateDisDepreLogSb.append("update t_fa_disdepre_log set ", new Object[0]);
		updateDisDepreLogSb.append("fstatus = ? ", new Object[] { depreStatus.getValue() });
		if (result != null) {
			int splitLength = result.length();
			if (splitLength > 100) {
				splitLength = 100;
			}
			updateDisDepreLogSb.append(",fresult = ? ", new Object[] { result.substring(0, splitLength) });
			updateDisDepreLogSb.append(",fresult_tag = ? ", new Object[] { result });
		}
		updateDisDepreLogSb.append(",fmodifytime = ? ", new Object[] { new Date() });
		updateDisDepreLogSb.append(",ffinishtime = ? ", new Object[] { new Date() });
		updateDisDepreLogSb.append("where fid = ? ", new Object[] { disDepreId });
		if (fromDoing) {
			updateDisDepreLogSb.append("and fstatus = 'B' ", new Object[0]);
		}
		if (isNewTran) {
			try (TXHandle h = TX.requiresNew("FaDisDepreLogUtils_updateDisDepreLog4BillHead")) {
				try {
					DB.update(DBRoute.of("fa"), updateDisDepreLogSb);
					h.commit();
				} catch (Throwable e) {
					h.markRollback();
					if (!DepreStatusEnum2.FAI.getValue().equals(depreStatus.getValue())) {
						throw e;
					}
					logger.error("插入日志异常", ThrowableHelper.toString(e));
				}
			}
		} else {
			DB.update(DBRoute.of("fa"), updateDisDepreLogSb);
		}
	}
	
	/**
	 * Always writes status FAI. In its own transaction, errors are logged and never rethrown, so
	 * reporting one failure cannot raise another.
	 */
	public static void updateDisDepreLog4BillHeadOnError(Long disDepreId,Throwable throwable,
			boolean fromDoing, boolean isNewTran) {
		SqlBuilder updateDisDepreLogSb = new SqlBuilder();
		updateDisDepreLogSb.append("update t_fa_disdepre_log set ", new Object[0]);
		updateDisDepreLogSb.append("fstatus = ? ", new Object[] { DepreStatusEnum2.FAI.getValue() });
		// The throwable must be non-null; a null message falls back to the throwable's text.
		// fresult gets at most the first 100
		// characters of the message, and fresult_tag gets the full throwable text from
		// ThrowableHelper.
		String errMsg = throwable.getMessage();
		if (errMsg == null) {
			errMsg = throwable.toString();
		}
		int splitLength = errMsg.length();
		if (splitLength > 100) {
			splitLength = 100;
		}
		updateDisDepreLogSb.append(",fresult = ? ", new Object[] { errMsg.substring(0, splitLength) });
		updateDisDepreLogSb.append(",fresult_tag = ? ", new Object[] { ThrowableHelper.toString(throwable) });
		updateDisDepreLogSb.append(",fmodifytime = ? ", new Object[] { new Date() });
		updateDisDepreLogSb.append(",ffinishtime = ? ", new Object[] { new Date() });
		updateDisDepreLogSb.append("where fid = ? ", new Object[] { disDepreId });
		if (fromDoing) {
			updateDisDepreLogSb.append("and fstatus = 'B' ", new Object[0]);
		}
		if (isNewTran) {
			try (TXHandle h = TX.requiresNew("FaDisDepreLogUtils_updateDisDepreLog4BillHead")) {
				try {
					DB.update(DBRoute.of("fa"), updateDisDepreLogSb);
					h.commit();
				} catch (Throwable e) {
					h.markRollback();
					logger.error("插入日志异常", ThrowableHelper.toString(e));
				}
			}
		} else {
			DB.update(DBRoute.of("fa"), updateDisDepreLogSb);
		}
	}
	
	/**
	 * Flips substatus from "0" to "1" only while the head is in status 'B', in its own
	 * transaction. Only the first successful call returns 1; later calls return 0.
	 */
	public static int updateDisDepreLog4SubStatus(Long disDepreId) {
		try (TXHandle h = TX.requiresNew("FaDisDepreLogUtils_updateDisDepreLog4SubStatus")) {
			try {
				int count = DB.update(DBRoute.of("fa"), updateDisDepreLogSubStatus, new Object[]{disDepreId});
				h.commit();
				return count;
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}
	}
	
	/**
	 * The count query yields a single row. The loop keeps its count, and the method returns true
	 * when at least one task is in status 'D' or 'E'.
	 */
	public static boolean haveFailedTask(Long disDepreId){
		try (DataSet dsCounts = DB.queryDataSet("FaDisDepreLogUtils_isFailInEntry", new DBRoute("fa"),
				queryFailTaskCount, new Object[] { disDepreId })) {
			Long count = 0L;
			for (Row countRow : dsCounts) {
			  count = countRow.getLong("count");
			}
			if (count > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true while any task of the log is still in status 'A' or 'B', using the same
	 * single-row count pattern as haveFailedTask.
	 */
	public static boolean haveInitOrDoingTask(Long disDepreId){
		try (DataSet dsCounts = DB.queryDataSet("FaDisDepreLogUtils_isFailInEntry", new DBRoute("fa"),
				queryInitOrDoingTaskCount, new Object[] { disDepreId })) {
			Long count = 0L;
			for (Row countRow : dsCounts) {
			  count = countRow.getLong("count");
			}
			if (count > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses the same filter that insertDisDepreLogDb maintains through isnew to fetch the current
	 * manual fa_new_depre log for one book and period.
	 */
	public static DynamicObject queryLastestDepreLog(Long bookid,Long periodId){
		return QueryServiceHelper.queryOne("fa_disdepre_log",
				"assetbook,allcount,depredcount,creator,createtime,finishtime,status,result,result_tag",
				new QFilter[] { new QFilter("assetbook", "=", bookid), new QFilter("period", "=", periodId),
						new QFilter("ismanual", "=", true), new QFilter("fromentityname", "=", "fa_new_depre"),
						new QFilter("isnew", "=", true) });
	}
	
	/**
	 * Runs one query per period over that period's book ids and returns the matching logs keyed by
	 * asset book id. assetbook is added to queryFields when absent, because the key is read from
	 * it. Periods with no match are skipped. When a book matches more than one row, including
	 * across periods, the last row read replaces the earlier ones in the map.
	 */
	public static Map<Long, DynamicObject> queryLatestDepreLog4Batch(Map<Long, Set<Long>> periodIdBookIdsMap,
			String queryFields) {
		long startTime = System.currentTimeMillis();
		
		if(!queryFields.contains("assetbook")) {
			queryFields = Fa.comma(queryFields, "assetbook");
		}
		Map<Long, DynamicObject> assetBookLogMap = new HashMap<>();
		int assetBookSize = 0;
		for (Map.Entry<Long, Set<Long>> entry : periodIdBookIdsMap.entrySet()) {
			Long periodId = entry.getKey();
			Set<Long> assetBookIds = entry.getValue();
			assetBookSize += assetBookIds.size();
			DynamicObjectCollection logObjs = QueryServiceHelper.query("fa_disdepre_log",
					queryFields,
					new QFilter[] { new QFilter("assetbook", "in", assetBookIds), new QFilter("period", "=", periodId),
							new QFilter("ismanual", "=", true), new QFilter("fromentityname", "=", "fa_new_depre"),
							new QFilter("isnew", "=", true) });
			if(logObjs == null ||  logObjs.isEmpty()) {
				continue;
			}
			for(DynamicObject log : logObjs) {
				Long assetBookId = log.getLong("assetbook");
				assetBookLogMap.put(assetBookId, log);
			}
		}
		
		// assetBookSize counts the requested book ids, not the logs found.
		logger.info("queryLatestDepreLog4Batch: assetBookSize[{}]; cost[{}]ms", assetBookSize,
				System.currentTimeMillis() - startTime);
		return assetBookLogMap;
	}

}
