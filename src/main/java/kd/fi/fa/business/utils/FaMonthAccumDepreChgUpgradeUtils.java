/*
 * Subtracts the accumulated depreciation of completed clear bills and split bills from the
 * month-start accumulated depreciation change held in t_fa_card_fin, matched by card master,
 * depreciation use and period. For clear bills, it counts entries to choose between a recent-years
 * range and all data. It then reads ids already recorded in t_fa_upgraded_data so they are
 * skipped, and groups entry rows by clear period. Each period gets its own new transaction that
 * runs the batch update and records the processed bill ids. For split bills, only rows whose
 * change is still zero are picked, and no ids are recorded.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class FaMonthAccumDepreChgUpgradeUtils {

	/**
	 * Written as fpurpose into marker rows and used to filter them, so changing this value makes
	 * bills that were already handled be processed again.
	 */
	public static final String FaMonthAccumDepreChgUpgradeService = "FaMonthAccumDepreChgUp2ClearGradeService";

	/**
	 * 清理业务数据时
	 */
	public static void upgradeAccumDepre2ClearBill() {
		// 统计清理单分录数量，数据量过大时只处理最近两年
		String countNumSql = "select count(FEntrysID) as countNum from T_FA_CLRBILLENTRY_D";
		Long countNum = 0L;
		try (DataSet clrEntryDs = DB.queryDataSet("upgradeAccumDepre2ClearBill", DBRoute.of("fa"), countNumSql)) {
			for (Row clrEntry : clrEntryDs) {
				countNum = clrEntry.getLong("countNum");
			}
		}

		// With more than one million entries, the range is reduced to two years: if the current
		// year is N, bills dated from January 1 of N-1 up to, but excluding, January 1 of N+1.
		if (countNum > 1000000) {
			Calendar calendar = Calendar.getInstance();
			Integer year = calendar.get(Calendar.YEAR);

			upgradeAccumDepre2ClearBill(year - 1, year);
		} else {
			// Null years mean no organisation or date filter is applied.
			upgradeAccumDepre2ClearBill(null, null);
		}

	}

	/**
	 * 清理业务数据时
	 * 
	 * @param startYear 起始年度
	 * @param endYear   结束年度
	 */
	public static void upgradeAccumDepre2ClearBill(Integer startYear, Integer endYear) {
		List<Long> orgIdList = new ArrayList<Long>(100);
		// Organisations are loaded only when a year range is given; if no asset book rows exist,
		// the filter below is skipped and every completed bill is read.
		if (startYear != null) {
			// 查询资产账簿的组织
			String queryBookSql = " select FORGID orgId from t_fa_assetbook";
			try (DataSet bookDs = DB.queryDataSet("upgradeAccumDepre2Fin_queryBook", DBRoute.of("fa"), queryBookSql)) {
				for (Row book : bookDs) {
					orgIdList.add(book.getLong("orgId"));
				}
			}
		}

		// Ids of clear bills already handled under this purpose, read in full before the main
		// query.
		Set<Long> upgradedIdSet = new HashSet<Long>(150000);
		SqlBuilder queryUpgradedSql = new SqlBuilder();
		queryUpgradedSql.append("select fupgradedid from t_fa_upgraded_data ");
		queryUpgradedSql.append(" where fpurpose = ? ", FaMonthAccumDepreChgUpgradeService);
		queryUpgradedSql.append(" and fupgradedentieyname = ? ", "fa_clearbill");

		try (DataSet bookDs = DB.queryDataSet("upgradeAccumDepre2Fin_queryUpgradedSql", DBRoute.of("fa"),
				queryUpgradedSql)) {
			for (Row book : bookDs) {
				upgradedIdSet.add(book.getLong("fupgradedid"));
			}
		}

		SqlBuilder queryClearSql = new SqlBuilder();
		queryClearSql.append(
				"select t.fid,t.fclearperiodid,d.faddupdepre,d.frealcardid,d.fdepreuseid ");
		queryClearSql.append("from t_fa_clrbill t,t_fa_clrbillentry_d d ");
		queryClearSql.append("where t.fid = d.fid and t.fbillstatus = 'C' ");
		// endYear must be non-null whenever startYear is, because it is unboxed for the upper
		// bound.
		if (startYear != null && orgIdList.size() > 0) {
			queryClearSql.appendIn("and forgid ", orgIdList.toArray());

			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, startYear);
			// Day 1 of the year with the time fields zeroed gives midnight on January 1 of
			// startYear.
			calendar.set(Calendar.DAY_OF_YEAR, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			Date beginDate = calendar.getTime();

			// Exclusive upper bound, January 1 of endYear+1, so all of endYear is included.
			calendar.set(Calendar.YEAR, endYear + 1);
			calendar.set(Calendar.DAY_OF_YEAR, 1);
			Date endDate = calendar.getTime();

			queryClearSql.append(" and t.fcleardate >= ? ", beginDate);
			queryClearSql.append("and t.fcleardate < ? ", endDate);

		}

		Map<Long, List<Object[]>> clrPeriod2DataMap = new HashMap<Long, List<Object[]>>(1000);
		Map<Long, Set<Object>> clrPeriod2UpgradIdMap = new HashMap<Long, Set<Object>>(1000);
		try (DataSet dsExitSum = DB.queryDataSet("upgradeAccumDepre2Fin_queryClear", new DBRoute("fa"),
				queryClearSql)) {
			for (Row rowExistSum : dsExitSum) {
				Long clearbillId = rowExistSum.getLong("fid");
				// The skip depends on the marker rows inserted together with the update, which
				// lets a rerun after a failure continue without subtracting twice.
				if (upgradedIdSet.contains(clearbillId)) {
					// 跳过已处理过的单据
					continue;
				}

				Long clearPeriodId = rowExistSum.getLong("fclearperiodid");
				List<Object[]> updateDataParamter = clrPeriod2DataMap.get(clearPeriodId);
				if (updateDataParamter == null) {
					updateDataParamter = new ArrayList<Object[]>(10000);
					clrPeriod2DataMap.put(clearPeriodId, updateDataParamter);
				}
				Object realMasterId = rowExistSum.get("frealcardid");
				Object depreuseid = rowExistSum.get("fdepreuseid");

				Object clrAccunDepre = rowExistSum.get("faddupdepre");
				// Element order must match the update placeholders: amount, card master id,
				// depreciation use id, period id.
				updateDataParamter.add(new Object[] { clrAccunDepre, realMasterId, depreuseid, clearPeriodId });

				// 记录单据id
				Set<Object> clearbillIds = clrPeriod2UpgradIdMap.get(clearPeriodId);
				if (clearbillIds == null) {
					clearbillIds = new HashSet<Object>(10000);
					clrPeriod2UpgradIdMap.put(clearPeriodId, clearbillIds);
				}
				// A bill has many entries, so the set keeps each bill id once per period.
				clearbillIds.add(rowExistSum.getLong("fid"));
			}
		}

		// Each period is committed separately, so a failure in one period leaves periods already
		// committed in place.
		for (Map.Entry<Long, List<Object[]>> entry : clrPeriod2DataMap.entrySet()) {
			updateFinForAPeriod2Clear(entry.getKey(), entry.getValue(), clrPeriod2UpgradIdMap.get(entry.getKey()));
		}

	}

	/**
	 * 更新清理进度账-月初累计折旧变动
	 *
	 * @param clearPeriodId 清理期间
	 * @param parameters    参数
	 * @param clearbillIds  清理ids
	 */
	private static void updateFinForAPeriod2Clear(Long clearPeriodId, List<Object[]> parameters,
			Set<Object> clearbillIds) {
		List<Object[]> upGradedIdsParamter = null;
		if (clearbillIds != null && clearbillIds.size() > 0) {
			upGradedIdsParamter = new ArrayList<Object[]>(clearbillIds.size());
			// One generated primary key per bill id, taken in iteration order.
			long[] ids = DB.genLongIds("t_fa_upgraded_data", clearbillIds.size());
			int i = 0;
			for (Object clearbillId : clearbillIds) {
				upGradedIdsParamter.add(new Object[] { ids[i], clearbillId, "fa_clearbill",
						FaMonthAccumDepreChgUpgradeService });
				i++;
			}
		}

		if (parameters.size() > 0) {
			// 需要更新总表的财务账月初折旧异动
			try (TXHandle h = TX.requiresNew()) {
				try {
					DB.executeBatch(DBRoute.of("fa"),
							"update t_fa_card_fin set fmonthaccumdeprechg = fmonthaccumdeprechg - ?  "
									+ "where frealcardmasterid = ? and fdepreuseid = ? and fbizperiodid = ? ",
							parameters);
					if (upGradedIdsParamter != null && upGradedIdsParamter.size() > 0) {
						DB.executeBatch(DBRoute.of("fa"),
								"insert into t_fa_upgraded_data(fid,fupgradedid,fupgradedentieyname,fpurpose) values(?,?,?,?)",
								upGradedIdsParamter);
					}
					h.commit();
				} catch (Throwable ex) {
					// After marking the rollback, the rethrow stops the remaining periods in the
					// caller loop.
					h.markRollback();
					throw ex;
				}
			}
		}

	}

	/**
	 * 分割时升级
	 */
	public static void upgradeAccumDepre2SplitBill() {
		SqlBuilder querySplitSql = new SqlBuilder();
		// Joins each split entry before the split (a) to its entry after the split (d) and to the
		// fin row of the split period. The zero check on fmonthaccumdeprechg is the only thing
		// that limits which rows are picked.
		querySplitSql
				.append("select a.frealcardid,a.fdepreuseid,t.fsplitperiod,a.faccumdepre befaccumdepre,d.faccumdepre aftaccumdepre ")
				.append("from t_fa_assetsplitbill t,t_fa_assetsplitentry a,t_fa_assetsplitentry_d d,t_fa_card_fin f ")
				.append(" where t.fid = a.fid and a.fentryid = d.fentryid ")
				.append(" and t.fbillstatus = 'C' ").append(" and a.frealcardid = d.frealcardid and a.fdepreuseid = d.fdepreuseid")
				.append(" and a.frealcardid = f.frealcardmasterid and a.fdepreuseid = f.fdepreuseid and t.fsplitperiod = f.fbizperiodid").append(" and f.fmonthaccumdeprechg  = 0 ");
		
		Map<Long, List<Object[]>> splitPeriod2DataMap = new HashMap<Long, List<Object[]>>(1000);
		try (DataSet splitDs = DB.queryDataSet("upgradeAccumDepre2SplitBill", DBRoute.of("fa"), querySplitSql)) {
			for (Row splitRow : splitDs) {
				Long splitperiod = splitRow.getLong("fsplitperiod");
				List<Object[]> updateDataParamter = splitPeriod2DataMap.get(splitperiod);
				if (updateDataParamter == null) {
					updateDataParamter = new ArrayList<Object[]>(10000);
					splitPeriod2DataMap.put(splitperiod, updateDataParamter);
				}
				Object realMasterId = splitRow.get("frealcardid");
				Object depreuseid = splitRow.get("fdepreuseid");
				BigDecimal befaccumdepre = (BigDecimal) splitRow.get("befaccumdepre");
				BigDecimal aftaccumdepre = (BigDecimal) splitRow.get("aftaccumdepre");
				// The amount subtracted is before minus after: for example, 1000 before and 600
				// after subtracts 400, so a change of 0 becomes -400. A null in either column
				// makes subtract throw.
				updateDataParamter.add(new Object[] { befaccumdepre.subtract(aftaccumdepre), realMasterId, depreuseid, splitperiod });
			}
		}

		for (Map.Entry<Long, List<Object[]>> entry : splitPeriod2DataMap.entrySet()) {
			// The period key only groups the rows here; each group is updated in its own
			// transaction.
			updateFinForAPeriod2Split(entry.getValue());
		}

	}
	
	/**
	 * 更新分割进度账-月初累计折旧变动
	 *
	 * @param parameters    参数
	 */
	private static void updateFinForAPeriod2Split(List<Object[]> parameters) {
		
		if (parameters.size() > 0) {
			// 需要更新总表的财务账月初折旧异动
			try (TXHandle h = TX.requiresNew()) {
				try {
					DB.executeBatch(DBRoute.of("fa"),
							"update t_fa_card_fin set fmonthaccumdeprechg = fmonthaccumdeprechg - ?  "
									+ "where frealcardmasterid = ? and fdepreuseid = ? and fbizperiodid = ? ",
							parameters);
					h.commit();
				} catch (Throwable ex) {
					h.markRollback();
					throw ex;
				}
			}
		}

	}

}
