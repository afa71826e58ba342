/*
 * Supports the fixed-asset depreciation flow with queries and two batch updates, all run against
 * the "fa" database route. Voucher checks look in t_ai_daptracker for rows whose source bill id is
 * among the given primary keys, some also filtering by bill type. hasVoucher(org, book, period,
 * include) and getVoucherIds first collect fa_depre_sum keys through QueryServiceHelper, then pass
 * them to those checks. Financial-card queries read T_FA_CARD_FIN by organization, book and period
 * to build depreciation-prediction inputs. The two-argument updateRefRCard4CurPeriodSplitDetail
 * finds the organizations, then calls the three-argument overload to repoint split-detail rows
 * from an original real card to its backup.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depreciation.DepreAlgoInter;
import kd.fi.fa.business.depreciation.DepreSegment;
import kd.fi.fa.common.util.Fa;

public class FaDepreUtil {
	/**
	 * Used as the algo key for the DB.queryDataSet calls in the voucher lookup methods.
	 */
	public static final String ALGOKEY = "kd.fi.fa.business.utils.FaDepreUtil";
	public static final String SHORTCUT_DEPRE_LOG = "shift+m";
	public static final String SHORTCUT_DEPRE_PARAM = "shift+p";
	public static final String SHORTCUT_DEPRE_PARAM_EVENT_ARGS = "[16,80]";
	public static final String SHORTCUT_DEPRE_LOG_EVENT_ARGS = "[16,77]";
	public static final String changDeptFields = "changeDate, auditdate, billno,";
	/**
	 * Projection used by getTraceChangeDeptInfo; the aliases realCard, bizDate, realaccountdate
	 * and isadjustdepre are the names read back from each result row.
	 */
	public static final String selectFields = "changeDate, billno,fieldentry.realcard1 realCard,fieldentry.field field,fieldentry.realcard1.realaccountdate realaccountdate,fieldentry.bizdate1 bizDate,fieldentry.isadjustdepre1 isadjustdepre";



	/**
	 * Result is empty when fa_depre_sum has no depresplitsum entity. Otherwise it holds every
	 * depresplitsum field key that also exists as a property on fa_card_real, minus the two
	 * totals.
	 */
	public static Set<String> getDimField() {
		Set<String> fieldList = new HashSet<>();
		MainEntityType met = EntityMetadataCache.getDataEntityType("fa_card_real");
		EntityType depreSplitSum = (EntityType) EntityMetadataCache.getDataEntityType("fa_depre_sum").getAllEntities().get("depresplitsum");
		if (depreSplitSum != null) {
			Map<String, IDataEntityProperty> tt = depreSplitSum.getFields();
			for (Map.Entry<String, IDataEntityProperty> entryI : tt.entrySet()) {
				if (!"totalsplitdept".equals(entryI.getKey())
						&& !"totalsplitamount".equals(entryI.getKey())
						&& met.getProperty(entryI.getKey()) != null) {
					fieldList.add(entryI.getKey());
				}
			}
		}
		return fieldList;
	}

	/**
	 * Applies the same field filter as getDimField but maps each key to a column alias. A
	 * BasedataProp field gets the suffix "_id", so a basedata key "dept" maps to "dept_id". A
	 * plain field maps to itself.
	 */
	public static Map<String, String> getDimFieldMap() {
		Map<String, String> fieldListMap = new HashMap<>();
		MainEntityType met = EntityMetadataCache.getDataEntityType("fa_card_real");
		EntityType depreSplitSum = (EntityType) EntityMetadataCache.getDataEntityType("fa_depre_sum").getAllEntities().get("depresplitsum");
		if (depreSplitSum != null) {
			Map<String, IDataEntityProperty> tt = depreSplitSum.getFields();
			for (Map.Entry<String, IDataEntityProperty> entry : tt.entrySet()) {
				String key = entry.getKey();
				if (!"totalsplitdept".equals(key)
						&& !"totalsplitamount".equals(key)
						&& met.getProperty(key) != null) {
					Object prop = entry.getValue();
					if (prop instanceof BasedataProp) {
						fieldListMap.put(key, key + "_id");
					} else {
						fieldListMap.put(key, key);
					}
				}
			}
		}
		return fieldListMap;
	}

	/**
	 * 判断组织和账簿在当前计提期间之后（可包含当前期间）的计提凭证单是否已生成凭证.
	 * @param orgId 组织
	 * @param depreuseId 账簿
	 * @param periodId 当前计提期间
	 * @param include 是否包含当前期间
	 * @return
	 */
	public static boolean hasVoucher(Long orgId, Long depreuseId, Long periodId, boolean include) {
	    final List<QFilter> filterList = new ArrayList<>(3);
	    filterList.add(new QFilter("org", "=", orgId));
	    // A null book leaves the book unfiltered, so fa_depre_sum bills of every book in the
	    // organization are checked.
	    if (depreuseId != null) {
			filterList.add(new QFilter("depreuse", "=", depreuseId));
		}
	    // include=true compares with ">=" and also matches the current period itself;
	    // include=false only matches later periods.
	    filterList.add(new QFilter("period", include ? ">=" : ">", periodId));
	    List<Object> fids = QueryServiceHelper.queryPrimaryKeys("fa_depre_sum",
	            "fa_depre_sum", filterList.toArray(new QFilter[1]), null,
	            -1);
	    // Checks the collected bill keys under the bill type fa_depre_sum; an empty key list
	    // returns false without querying.
	    return hashVouncherV2(fids, "fa_depre_sum");
	}

	/**
	 * 判断是否存在凭证.
	 * @param fids 主键id
	 * @return
	 */
	@Deprecated
	public static boolean hashVouncher(Set<Object> fids) {
		// Converts each key to its string form and delegates to the List<String> overload.
		return hashVouncher(fids.stream().map(v -> (v.toString())).collect(Collectors.toList()));
	}

	/**
	 * 判断是否存在凭证.
	 * @param fids 主键id
	 * @return
	 */
	@Deprecated
	public static boolean hashVouncher(List<String> fids) {
		// Empty or null input returns false without running a query.
		if (CollectionUtils.isEmpty(fids)) {
			return false;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(" select ai.FSOURCEBILLID as id ");
		sb.append(" from t_ai_daptracker ai ");
		sb.append(" where ai.FSOURCEBILLID in (");
		// Each id is appended as a literal followed by a comma, and the final comma is then
		// removed; ids 1 and 2 give "in (1,2)". The list must be non-empty, which the guard above
		// ensures.
		for (String fid : fids) {
			sb.append(fid);
			sb.append(",");
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		DataSet ds = DB.queryDataSet(ALGOKEY, DBRoute.of("fa"), sb.toString(), null);
		int rows = 0;
		try {
			// Counts the rows returned for the id column. Any failure is rethrown as a KDException
			// with SQL error code, and the finally block closes the dataset on both paths.
			rows = ds.count("id", false);
		}
		catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", e.getMessage()) });
		}finally {
			ds.close();
		}
		return rows > 0;
	}

	/**
	 * 查询单据所有含有[凭证]的主键id.
	 * @param orgId 组织id
	 * @param depreuseId 账簿id
	 * @param periodId 期间id
	 * @return
	 */
	public static Set<Long> getVoucherIds(Long orgId, Long depreuseId, Long periodId) {
		final List<QFilter> filterList = new ArrayList<>(3);
		filterList.add(new QFilter("org", "=", orgId));
		// Unlike hasVoucher, the book filter here is always applied; only the period filter is
		// optional, and a null period covers every period.
		filterList.add(new QFilter("depreuse", "=", depreuseId));
		if (periodId != null) {
			filterList.add(new QFilter("period", "=", periodId));
		}
		List<Object> fids = QueryServiceHelper.queryPrimaryKeys("fa_depre_sum",
				"fa_depre_sum", filterList.toArray(new QFilter[1]), null,
				-1);
		// Keys are turned into strings so they can be written into the literal IN list of
		// getIds4HaveVouncher.
		return getIds4HaveVouncher(fids.stream().map(v -> (v.toString())).collect(Collectors.toList()), "fa_depre_sum");
	}

	/**
	 * 查询含有[凭证]的单据id.
	 * @param fids
	 * @return
	 */
	public static Set<Long> getIds4HaveVouncher(List<String> fids, String billType) {
		// Empty input returns an empty set. Ids returned by the query are collected into a set, so
		// repeated tracker rows for one bill count once.
		Set<Long> existedVouncherIds = new HashSet<>(fids.size());
		if (CollectionUtils.isEmpty(fids)) {
			return existedVouncherIds;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(" select ai.FSOURCEBILLID as id ");
		sb.append(" from t_ai_daptracker ai ");
		sb.append(" where ai.FSOURCEBILLID in (");
		for (String fid : fids) {
			sb.append(fid);
			sb.append(",");
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		// The bill type is bound as a parameter, while the ids are written literally into the IN
		// list.
		sb.append(" and ai.fbilltype = ?");
		Object[] params = new Object[1];
		params[0] = billType;
		DataSet ds = DB.queryDataSet(ALGOKEY, DBRoute.of("fa"), sb.toString(), params);
		try {
			for (Row row : ds) {
				Long sourceBillId = row.getLong("id");
				existedVouncherIds.add(sourceBillId);
			}
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", e.getMessage()) });
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		return existedVouncherIds;
	}

	/**
	 * Builds the IN list through SqlBuilder.appendIn instead of string concatenation. The query
	 * stops at the first row, so the result is true as soon as any tracker row of this bill type
	 * has a non-null source id.
	 */
	public static boolean hashVouncherV2(List<Object> fids, String entityName) {
		if (CollectionUtils.isEmpty(fids)) {
			return false;
		}

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append(" select top 1,0 ai.FSOURCEBILLID as id ");
		sqlBuilder.append(" from t_ai_daptracker ai ");
		sqlBuilder.append(" where ai.FBILLTYPE = ? and ", entityName);
		sqlBuilder.appendIn(" ai.FSOURCEBILLID", fids);

		try(DataSet ds = DB.queryDataSet(ALGOKEY, DBRoute.of("fa"), sqlBuilder)) {
			for (Row row : ds) {
				Long id = row.getLong("id");
				if (id != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same query shape as hashVouncherV2 without the row limit. It returns every source bill id
	 * that has a tracker row for the bill type, and an empty set for empty input.
	 */
	public static Set<Long> hasVoucher(List<Object> fids, String entityName) {
		Set<Long> hasVoucherBillIds = new HashSet<>(fids.size());
		if (CollectionUtils.isEmpty(fids)) {
			return hasVoucherBillIds;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append(" select ai.FSOURCEBILLID as id ");
		sqlBuilder.append(" from t_ai_daptracker ai ");
		sqlBuilder.append(" where ai.FBILLTYPE = ? ", entityName);
		sqlBuilder.appendIn(" and ai.FSOURCEBILLID ", fids);

		try(DataSet ds = DB.queryDataSet(ALGOKEY, DBRoute.of("fa"), sqlBuilder)) {
			for (Row row : ds) {
				hasVoucherBillIds.add(row.getLong("id"));
			}
		}
		return hasVoucherBillIds;
	}

	/**
	 * 查询含有[凭证]的单据id.
	 * @param fids
	 * @return
	 */
	@Deprecated
	public static Map<String,Object> hashVounchers(List<String> fids) {
		// Maps each source bill id string to its voucher number. Because of the LEFT JOIN, a
		// tracker row without a matching t_gl_voucher row maps to a null number. When an id
		// appears in several rows, the last row read wins.
		Map<String,Object> idAndVouncherMap = new HashMap<>();
		if (CollectionUtils.isEmpty(fids)) {
			return idAndVouncherMap;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(" select ai.FSOURCEBILLID as id,gl.FNUMBER as vounchernumber");
		sb.append(" from t_ai_daptracker ai LEFT JOIN t_gl_voucher gl");
		sb.append(" on ai.FVOUCHERID = gl.FID");
		sb.append(" where ai.FSOURCEBILLID in (");
		for (String fid : fids) {
			sb.append(fid);
			sb.append(",");
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		DataSet ds = DB.queryDataSet(ALGOKEY, DBRoute.of("fa"), sb.toString(), null);
		if (ds == null) {
			return idAndVouncherMap;
		}
		try {
			for (Row row : ds) {
				idAndVouncherMap.put(row.getString("id"), row.getString("vounchernumber"));
			}
		} finally {
			ds.close();
		}
		return idAndVouncherMap;
	}

	/**
	 * Same mapping as hashVounchers, but filtered by bill type and with ids bound through
	 * appendIn. A null dataset yields the empty map.
	 */
	public static Map<String, Object> hashVounchersV2(List<Object> fids, String entityName) {
		Map<String, Object> idAndVouncherMap = new HashMap<>();
		if (CollectionUtils.isEmpty(fids)) {
			return idAndVouncherMap;
		}
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select ai.FSOURCEBILLID as id,gl.FNUMBER as vounchernumber");
		sb.append(" from t_ai_daptracker ai LEFT JOIN t_gl_voucher gl");
		sb.append(" on ai.FVOUCHERID = gl.FID");
		sb.append(" where ai.FBILLTYPE = ?", entityName);
		sb.appendIn(" and ai.FSOURCEBILLID ", fids);
		DataSet ds = DB.queryDataSet(ALGOKEY, DBRoute.of("fa"), sb);
		if (ds == null) {
			return idAndVouncherMap;
		}
		try {
			for (Row row : ds) {
				idAndVouncherMap.put(row.getString("id"), row.getString("vounchernumber"));
			}
		} finally {
			ds.close();
		}
		return idAndVouncherMap;
	}

	/**
	 * Key format is card number, underscore, period id; card "C001" in period 42 gives "C001_42".
	 */
	public static String getWorkLoadKey(DynamicObject workload) {
		String realcardNumber = workload.getString("realcard.number");
		Long periodId = workload.getLong("period.id");
		StringBuilder keySb = new StringBuilder();
		keySb = keySb.append(realcardNumber).append("_").append(periodId);
		return keySb.toString();
	}

	/**
	 * Builds a key in the same number_periodId format as getWorkLoadKey, from the financial card
	 * number and the segment's period.
	 */
	public static String getFinCardWorkLoadKey(DepreAlgoInter depreCard, DepreSegment seg) {
		String number = depreCard.getFinCard().getString("number");
		String periodId = seg.getPeriodId().toString();
		StringBuilder keySb = new StringBuilder();
		keySb = keySb.append(number).append("_").append(periodId);
		return keySb.toString();
	}

	/**
	 * 获取调剂生成情况
	 * @param book
	 * @return
	 */
	public static Map<String, Object> getTraceChangeDeptInfo(DynamicObject book) {

		// 查询类型为5的折旧方法id，用于过滤变动单
		QFilter[] depreMethodfilters = new QFilter[]{ new QFilter("type", "=", "5") };
		// Collects the ids of depreciation methods whose type is "5". The financial-card
		// depreciation method filter below accepts only these ids.
		DynamicObjectCollection depreMethodList = QueryServiceHelper.query("fa_depremethod", "id", depreMethodfilters);
		Long[] depreMethodListIds = new Long[depreMethodList.size()];
		for(int i=0;i<depreMethodList.size();i ++) {
			depreMethodListIds[i] = ((DynamicObject) depreMethodList.get(i)).getLong("id");
		}

		DynamicObject currentPeriod = book.getDynamicObject("curperiod");
		Date curBeginDate = currentPeriod.getDate("beginDate");
		currentPeriod.getDate("endDate");
		// Only audited (status C) change bills of this organization and book qualify, and only for
		// fields listed by ChangeBillUtils.getCanIsAdjustdepreArr.
		QFilter[] filters = new QFilter[]{
				new QFilter("org", "=", book.getLong("org.id")),
				new QFilter("fieldentry.depreuse1", "=", book.getLong("depreuse.id")),
				new QFilter("fieldentry.field", "in", ChangeBillUtils.getCanIsAdjustdepreArr()),
				new QFilter("fieldentry.fincard1.depremethod.id", "in",depreMethodListIds),
				new QFilter("billstatus", "=", BillStatus.C.name())
		};

		DynamicObjectCollection billObjs = QueryServiceHelper.query("fa_change_dept",
				selectFields, filters);
		// 根据【是否调整折旧】分组
		Map<Boolean, List<DynamicObject>> isAdjustDepreMap = billObjs.stream()
				.collect(Collectors.partitioningBy(v -> v.getBoolean("isadjustdepre")));
		// partitioningBy always creates both the true and false keys, so neither list is null even
		// when one group is empty. Bills that adjust depreciation land in noTraceChangDept.
		List<DynamicObject> noTraceChangDept = isAdjustDepreMap.get(true);
		List<DynamicObject> traceChangDept = isAdjustDepreMap.get(false);

		// 调整折旧的变动单：取早于当前期间开始日期的最小生效日期
		Set<Long> realCardIdSet = new HashSet<>(billObjs.size() / 2);
		Date minNoTraceAjustDate = null;
		// For bills that adjust depreciation, only those whose effective date is before the
		// current period's begin date count. Each of these keeps the earliest date and adds its
		// real card to the shared set.
		for (DynamicObject changDept : noTraceChangDept) {
			// 生效日期
			Date bizDate = changDept.getDate("bizdate");
			if (bizDate.compareTo(curBeginDate) >= 0) {
				continue;
			}
			if (minNoTraceAjustDate == null) {
				minNoTraceAjustDate = bizDate;
			} else if (bizDate.compareTo(minNoTraceAjustDate) < 0) {
				minNoTraceAjustDate = bizDate;
			}
			Long realCardId = changDept.getLong("realcard");
			realCardIdSet.add(realCardId);
		}
		// 不调整折旧的变动单：取早于当前期间开始日期的最小实物卡片入账日期
		Date mintraceAjustDate = null;
		// For bills that do not adjust depreciation, the real card's account date is compared with
		// the period start instead of the bill's effective date.
		for (DynamicObject changDept : traceChangDept) {
			// 实物卡片登账日期
			Date realaccountdate = changDept.getDate("realaccountdate");
			if (realaccountdate.compareTo(curBeginDate) >= 0) {
				continue;
			}
			if (mintraceAjustDate == null) {
				mintraceAjustDate = realaccountdate;
			} else if (realaccountdate.compareTo(mintraceAjustDate) < 0) {
				mintraceAjustDate = realaccountdate;
			}

			Long realCardId = changDept.getLong("realcard");
			realCardIdSet.add(realCardId);
		}
		// Takes the earlier of the two minimums, or whichever one exists, or null when neither
		// does. For example, Jan 10 and Feb 1 give Jan 10; for equal dates the second minimum is
		// used.
		Date minAjustDate = null;
		if(minNoTraceAjustDate == null && mintraceAjustDate == null) {
			minAjustDate = null;
		}else if(minNoTraceAjustDate == null && mintraceAjustDate != null) {
			minAjustDate = mintraceAjustDate;
		}else if(minNoTraceAjustDate != null && mintraceAjustDate == null) {
			minAjustDate = minNoTraceAjustDate;
		}else if (minNoTraceAjustDate != null && mintraceAjustDate != null) {
			if(minNoTraceAjustDate.compareTo(mintraceAjustDate) < 0) {
				minAjustDate = minNoTraceAjustDate;
			}else {
				minAjustDate = mintraceAjustDate;
			}

		}

		// Callers read the keys minAjustDate (a Date or null) and realCardIdSet (Set<Long>).
		Map<String,Object> map = new HashMap<>();

		map.put("minAjustDate", minAjustDate);
		map.put("realCardIdSet", realCardIdSet);
		return map;
	}
	public static Map<String, Map<String, Object>> depreHisCardHandle(Long orgId, Long depreUseId, Long preDictPeriodId,
			Set<String> numberSet){
		Map<String, Map<String, Object>> keyValueMap = new HashMap<>(10000);
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Selects audited financial cards whose business period equals the prediction period, with
		// fisneeddepre and foriginaldata both '0'. The number is aliased number2 and is read back
		// under that alias.
		sqlBuilder.append("SELECT fid id,"

				+"fnumber number2,"

				+"foriginalval originalval,"
				+"fmonthdepre monthdepre,"
				+"faddupyeardepre addupyeardepre, "

				+"fpreusingamount preusingamount, "
				+"fdepredamount depredamount, "
				+"fpreresidualval preresidualval," // 预计净残值

				+"faccumdepre accumdepre,"
				+"fnetworth networth,"

				+"fdecval decval,"
				+"fnetamount netamount,"
				+"faddidepreamount addidepreamount"
				+" FROM T_FA_CARD_FIN WHERE fbillstatus=? and forg = ? and fdepreuseid=? and fbizperiodid = ? and fisneeddepre='0' and foriginaldata = '0'",
				"C", orgId, depreUseId, preDictPeriodId);
		// An empty or null number set applies no number filter and so covers every matching card.
		if (!CollectionUtils.isEmpty(numberSet)) {
			sqlBuilder.appendIn(" and fnumber", numberSet.toArray());
		}
		try (DataSet ds = DB.queryDataSet("FaDepreUtil.getDepreHisCardList", DBRoute.of("fa"),
				sqlBuilder)) {
			for (Row row : ds) {
				String number = row.getString("number2");
				Map<String,Object> map = new HashMap<>();
				map.put("number",number);
				// 原值（原币），
				map.put("originalval",row.getBigDecimal("originalval"));
				// 当月折旧(原币)
				map.put("monthdepre",row.getBigDecimal("monthdepre"));
				// 累计折旧(原币)
				map.put("accumdepre",row.getBigDecimal("accumdepre"));
				// 卡片净值(原币),
				map.put("networth",row.getBigDecimal("networth"));
				//减值准备
				map.put("decval",row.getBigDecimal("decval"));
				//可计提原币
				map.put("netamount",row.getBigDecimal("netamount"));
				// 本年累计折旧(原币)
				map.put("addupyeardepre",row.getBigDecimal("addupyeardepre"));
				// 预计工作量总量
				map.put("preusingamount",row.getBigDecimal("preusingamount"));
				// 已计提工作总量
				map.put("depredamount",row.getBigDecimal("depredamount"));
				//  预计残值
				map.put("preresidualval",row.getBigDecimal("preresidualval"));
				//本期新增折旧(原币)
				map.put("addidepreamount",row.getBigDecimal("addidepreamount"));

				// Entries are keyed by card number, so a later row with the same number replaces
				// the earlier entry.
				keyValueMap.put(number, map);
			}
		}
		return keyValueMap;

	}

	 public static Set<Long> queryForDeprePredictFinId(Long orgId, Long depreUseId, Long preDictPeriodId,
			 Set<String> numberSet){
		 Set<Long> cardIds = new HashSet<>();
		 SqlBuilder sqlBuilder = new SqlBuilder();
		 // A card qualifies when it is audited, ends after the prediction period, and either
		 // started earlier or starts in that period with fisneeddepre '1'. It must also be
		 // uncleared (clear period 0) or cleared exactly in that period.
		 sqlBuilder.append("SELECT fid id,fnumber number2 FROM T_FA_CARD_FIN WHERE fbillstatus=? and forg = ? and fdepreuseid=? and fendperiodid > ? and (fbizperiodid < ? or (fbizperiodid = ? and fisneeddepre='1')) and (fclearperiodid = 0 or fclearperiodid = ?)",
		 			"C", orgId, depreUseId, preDictPeriodId, preDictPeriodId,
		 			preDictPeriodId, preDictPeriodId);
		 if (!CollectionUtils.isEmpty(numberSet)) {
			 sqlBuilder.appendIn(" and fnumber", numberSet.toArray());
		 }
		 try(DataSet ds = DB.queryDataSet("FaDepreUtil.queryForDeprePredictFinId", DBRoute.of("fa"),
				 sqlBuilder)) {
			 for (Row row : ds) {
				 cardIds.add(row.getLong("id"));
			 }
		 }
		// 排除本期存在折旧调整单的卡片.
		String selectFields = Fa.comma(Fa.dot("entryentity", "realcard"), "auditdate");
		QFilter[] filters = new QFilter[]{
				new QFilter("org", "=", orgId),
				new QFilter("depreuse", "=", depreUseId),
				new QFilter("period", "=", preDictPeriodId)
		};
		 //本期折旧调整单涉及的实物卡片id
		 DynamicObjectCollection depreAdjustBills = QueryServiceHelper.query("fa_depreadjustbill", selectFields, filters);
		 // Real card ids taken from the entries of the period's depreciation adjustment bills.
		 Set<Object> realIdSet = depreAdjustBills.stream().map(v -> v.get(Fa.dot("entryentity", "realcard"))).collect(Collectors.toSet());

		 // Financial cards of those real cards that are valid in the prediction period: business
		 // period at or before it and end period after it.
		 filters = new QFilter[]{
				new QFilter("org", "=", orgId),
				new QFilter("depreuse", "=", depreUseId),
				new QFilter("bizperiod", "<=", preDictPeriodId),
				new QFilter("endperiod", ">", preDictPeriodId),
				new QFilter("realcardmasterid", "in", realIdSet)
		};
		 //这些实物卡片在本期有效的财务卡片
		 DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "id", filters);
		 Set<Object> _finIds = finCards.stream().map(v -> v.get("id")).collect(Collectors.toSet());
		 //排除这些财务卡片
		 cardIds.removeAll(_finIds);
		 return cardIds;
	}

	/**
	 * 查询【忽略使用状态】选项为【否】时，使用状态下折旧状态为【否】的财务卡片.
	 * @param orgId 财务组织id
	 * @param depreUseId 账簿id
	 * @param preDictPeriodId 会计期间id
	 * @param numberSet 卡片编号set集合
	 * @return Map<String, Long> --> number(卡片编号) , Id(财务卡片id)
	 */
	public static Map<String, Long> queryUnNeedDepreFinMap4IgnoreUseStatus(Long orgId,
			Long depreUseId, Long preDictPeriodId,
			Set<String> numberSet){
		Map<String, Long> results = new HashMap<>(16);
		Set<Long> usestatusIds4NotDepre = new HashSet<>();
		SqlBuilder usestatusSql = new SqlBuilder();
		// Step one of three: use statuses flagged as not depreciating. When there are none, the
		// method returns an empty map at once.
		usestatusSql.append("select fid from T_FA_USESTATUS where FISDEPRE = '0';");
		try(DataSet dataSet = DB.queryDataSet("queryFinMap4IgnoreUseStatus_usestatusSql",
				DBRoute.of("fa"), usestatusSql)) {
			for (Row row : dataSet) {
				usestatusIds4NotDepre.add(row.getLong("fid"));
			}
		}
		if (CollectionUtils.isEmpty(usestatusIds4NotDepre)) {
			return results;
		}
		Set<Long> realCardIds = new HashSet<>();
		SqlBuilder realSql = new SqlBuilder();
		// Step two: real cards of the organization currently in one of those use statuses,
		// narrowed by number when numbers are given.
		realSql.append("select fid from t_fa_card_real where forgid = ? and ",
				orgId);
		realSql.appendIn(" fusestatusid ", usestatusIds4NotDepre.toArray(new Long[0]));
		if (!CollectionUtils.isEmpty(numberSet)) {
			realSql.appendIn(" and fnumber", numberSet.toArray(new String[0]));
		}
		try(DataSet dataSet = DB.queryDataSet("queryFinMap4IgnoreUseStatus_realSql",
				DBRoute.of("fa"), realSql)) {
			for (Row row : dataSet) {
				realCardIds.add(row.getLong("fid"));
			}
		}
		if (CollectionUtils.isEmpty(realCardIds)) {
			return results;
		}
		SqlBuilder finSql = new SqlBuilder();
		// Step three: audited financial cards of the book that are valid in the prediction period
		// and not cleared before it, for the real cards found above. The result maps card number
		// to financial card id.
		finSql.append("select fid,fnumber from t_fa_card_fin where fbillstatus='C' and fdepreuseid = ? and fbizperiodid <= ? and fendperiodid > ? and (fclearperiodid = 0 or fclearperiodid = ?)",
				depreUseId, preDictPeriodId, preDictPeriodId, preDictPeriodId);
		finSql.appendIn(" and frealcardid ", realCardIds.toArray(new Long[0]));
		try(DataSet dataSet = DB.queryDataSet("queryFinMap4IgnoreUseStatus_finSql",
				DBRoute.of("fa"), finSql)) {
			for (Row row : dataSet) {
				String cardNum = row.getString("fnumber");
				Long finId = row.getLong("fid");
				results.put(cardNum, finId);
			}
		}
		return results;
	}

	/**
	 * 适用期间小于启用起始期间的卡片，修正其本年累计折旧.
	 * @param orgId 财务组织id
	 * @param depreUseId 账簿id
	 * @param startPeriodId 启用期间
	 * @param curPeriodId 当前期间
	 * @param numbers 编号
	 * @param lessQualsCurPeriodidsInThisYear 本年内不晚于当前期间的期间id
	 */
	public static void updateLessQualsCurPeriodYearDepre(Long orgId,
			Long depreUseId, Long startPeriodId,
			Long curPeriodId, Set<String> numbers, List<Object> lessQualsCurPeriodidsInThisYear){
		// 无卡片编号时无需修正
		if (numbers.size() == 0) {
			return;
		}
		SqlBuilder queryFinSql = new SqlBuilder();
		queryFinSql.append("SELECT fid,fnumber,fperiodid,fbizperiodid,fmonthdepre",new Object[0]);
		queryFinSql.append("FROM t_fa_card_fin WHERE ",new Object[0]);
		// Only rows whose business period is in this year's period list, up to the current period,
		// are read.
		queryFinSql.appendIn("fnumber", numbers.toArray());
		queryFinSql.appendIn("and fbizperiodid", lessQualsCurPeriodidsInThisYear.toArray());
		queryFinSql.append("and forg = ? ", orgId);
		queryFinSql.append("and fdepreuseid = ? ", depreUseId);
		// col1 = fmonthdepre; col2 = fid
		Map<String, Object[]> number2Vales = new HashMap<>(numbers.size(), 1);
		Set<String> notNewInThisYearNumbers = new HashSet<>(numbers.size(), 1);
		try (DataSet fins = DB.queryDataSet("selectLessQualsFins_depreFinCards", new DBRoute("fa"), queryFinSql);){
			for (Row fin : fins) {
				String number = fin.getString("fnumber");
				Long bizperiodid = fin.getLong("fbizperiodid");
				Long periodidId = fin.getLong("fperiodid");
				// A row whose business period is the current one becomes an update candidate. It
				// is skipped when its applicable period is already in this year's list, where a
				// zero fperiodid falls back to the start period. Rows from earlier periods instead
				// mark the number as already present this year.
				if (bizperiodid.longValue() == curPeriodId.longValue()) {
					// 适用期间（fperiodid为0时取启用期间）在列表中的卡片不处理
					if (periodidId != 0 && lessQualsCurPeriodidsInThisYear.contains(periodidId)
 							|| periodidId == 0 && lessQualsCurPeriodidsInThisYear.contains(startPeriodId)) {
						continue;
					}
					number2Vales.put(number, new Object[]{fin.getBigDecimal("fmonthdepre"), fin.getLong("fid")});
				}else {
					notNewInThisYearNumbers.add(number);
				}
			}
		}
		// Only candidates whose number has no earlier-period row this year are updated. The array
		// order (month depreciation, id) matches the two placeholders, so for such a card
		// FADDUPYEARDEPRE becomes that card's fmonthdepre; monthdepre 100 gives 100.
		List<Object[]> vales2Updated = new ArrayList<>(numbers.size());
		for (Map.Entry<String, Object[]> entry : number2Vales.entrySet()) {
			if (!notNewInThisYearNumbers.contains(entry.getKey())) {
				vales2Updated.add(entry.getValue());
			}
		}
		// 执行更新
		if (vales2Updated.size() > 0) {
			String sql = "UPDATE T_FA_CARD_FIN SET FADDUPYEARDEPRE=? WHERE FID=?";
			DB.executeBatch(DBRoute.of("fa"), sql, vales2Updated);
		}
	}


/**
 * 更新财务卡片详细分摊以及凭证详细分摊的实物卡片id.
 * @param periodId 当前会计期间id
 * @param realCardIdMap <原实物卡片id>, <备份实物卡片id>
 */
public static void updateRefRCard4CurPeriodSplitDetail(long periodId,
		Map<Object, Object> realCardIdMap) {
	// Null or empty mapping returns without querying.
	if (realCardIdMap == null || realCardIdMap.size() == 0) {
		return;
	}
	// 查询实物卡片所属组织
	SqlBuilder queryRealSql = new SqlBuilder();
	queryRealSql.append("SELECT fid,forgid ");
	queryRealSql.append("FROM t_fa_card_real WHERE ");
	queryRealSql.appendIn("fid", realCardIdMap.keySet().toArray());
	// 缓存组织是否打开计提凭证总分录的开关
	Map<Long, Boolean> orgId2EnableTotalSumVoucher = new HashMap<>(16);
	// 缓存当前未打开计提凭证总分录开关的组织set
	Set<Long> notEnableTotalSumVoucherOrgSet = new HashSet<>(3);
	// Looks up the isuse_depredetail parameter once per organization, defaulting to false. Each
	// organization whose parameter is false is collected for the update step.
	try (DataSet dsReal = DB.queryDataSet("updateRefRCard4CurPeriodSplitDetail_fa_card_real", new DBRoute("fa"), queryRealSql);){
		for (Row rowReal : dsReal) {
			Long orgId = rowReal.getLong("forgid");
			Boolean enableTotalSumVoucher = null;
			if (orgId2EnableTotalSumVoucher.get(orgId) == null) {
				enableTotalSumVoucher= SystemParamHelper.getBooleanParam("isuse_depredetail", orgId, false);
				orgId2EnableTotalSumVoucher.put(orgId, enableTotalSumVoucher);
			}else {
				enableTotalSumVoucher = orgId2EnableTotalSumVoucher.get(orgId);
			}
			// 记录未打开该开关的组织
			if (!enableTotalSumVoucher) {
				notEnableTotalSumVoucherOrgSet.add(orgId);
			}
		}
	}
	// 执行子algo
	updateRefRCard4CurPeriodSplitDetail(notEnableTotalSumVoucherOrgSet ,periodId, realCardIdMap);
}

/**
 * 将未打开计提凭证总分录开关的组织中，本期计提凭证单分摊明细引用的原实物卡片id替换为备份实物卡片id.
 *	<li>逆向生成的分摊明细行全部替换；
 *	<li>其余分摊明细行按实物卡片保留最新计提凭证单的一行（该单已生成凭证时也替换），其余替换.
 * @param notEnableTotalSumVoucherOrgSet 未启用计提凭证总分录开关的组织id.
 * @param periodId 当前会计期间id
 * @param realCardIdMap <原实物卡片id>, <备份实物卡片id>
 */
public static void updateRefRCard4CurPeriodSplitDetail(Set<Long> notEnableTotalSumVoucherOrgSet, long periodId,
		Map<Object, Object> realCardIdMap) {
    if (notEnableTotalSumVoucherOrgSet.size()==0) {
    	return;
    }
	// 本算法仅针对未启用计提凭证总分录开关的组织
	QFilter[] filters = new QFilter[] {
            new QFilter("org", "in", notEnableTotalSumVoucherOrgSet),
            new QFilter("period", "=", periodId)
    };
    // 按创建时间倒序，下面的sumId2OrderMap依赖此顺序
    List<Object> sumIds = QueryServiceHelper.queryPrimaryKeys("fa_depre_sum", filters, "createtime desc",10000);
	if (sumIds.size()==0) {
		return;
	}
    // 已经生成凭证的计提凭证单分录Id set<计提凭证单分录Id>
	Set<Long> hasVerSet = hasVoucher(sumIds, "fa_depre_sum");
	Map<Long, Integer> sumId2OrderMap = new HashMap<>(8);
	int sumIndex = 1;
	// Rank 1 is the newest bill, rank 2 the next newest, and so on; a lower rank means a later
	// creation time.
	for (Object sumId : sumIds) {
		sumId2OrderMap.put((Long) sumId, sumIndex);
		sumIndex = sumIndex + 1;
	}
	SqlBuilder queryDetailSql = new SqlBuilder();
	queryDetailSql.append("SELECT FREALCARDID,fdetailsid,fid,freversesplitdetailid",new Object[0]);
	queryDetailSql.append("FROM t_fa_depredetailentry WHERE ",new Object[0]);
	// Reads split-detail rows of the original real cards within the selected bills, ordered by
	// bill id.
	queryDetailSql.appendIn("FREALCARDID", realCardIdMap.keySet().toArray());
	// 上面对sumIds过滤了 没有添加组织
	queryDetailSql.appendIn("and fid", sumId2OrderMap.keySet().toArray());
	queryDetailSql.append(" order by fid asc");
	// Map<原实物卡片id, set<原财务卡片转换过来的所有分摊行detailsId>>
	Map<Long, Set<Long>> realId2HisDetailsIdMap = new HashMap<>(realCardIdMap.size() * 2, 1);
	// 需要替换的<原实物卡片id, newDetailsId, newSumId>
	Map<Long, Long[]> realId2NewSumIdMap = new HashMap<>(realCardIdMap.size(), 1);
	try (DataSet dsDetail = DB.queryDataSet("updateRefRCard4CurPeriodSplitDetail_fa_depredetailentry2detail", new DBRoute("fa"), queryDetailSql);){
		for (Row rowDetail : dsDetail) {
			Long realId = rowDetail.getLong("FREALCARDID");
			Long detailsIdCur = rowDetail.getLong("fdetailsid");
			Long sumIdCur = rowDetail.getLong("fid");
			Long reversesplitdetailidCur = rowDetail.getLong("freversesplitdetailid");
			// 收集原实物卡片id对应的所有需要更新引入的分摊明细fdetailsid
			Set<Long> addedDetailIdSet = new HashSet<>(2, 1);
			// A nonzero freversesplitdetailid marks a reverse-generated row, which is always
			// queued for replacement and never competes as the kept row.
			if (reversesplitdetailidCur != 0) {
				// reversesplitdetailid不为0，说明是逆向生成的分摊明细行，直接加入替换
				addedDetailIdSet.add(detailsIdCur);
				Set<Long> hisDetailsList = realId2HisDetailsIdMap.get(realId);
				if (hisDetailsList == null) {
					hisDetailsList = new HashSet<>();
					hisDetailsList.addAll(addedDetailIdSet);
					realId2HisDetailsIdMap.put(realId, hisDetailsList);
				}else {
					// 添加分摊
					hisDetailsList.addAll(addedDetailIdSet);
				}
				continue;
			}
			// 记录每张实物卡片最新计提凭证单的分摊明细
			Long[] newSumIdArr = realId2NewSumIdMap.get(realId);
			// First ordinary row seen for a real card becomes the kept row. It is still queued for
			// replacement when its bill already has a voucher.
			if (newSumIdArr == null) {
				// 还未存储
				newSumIdArr = new Long[2];
				newSumIdArr[0] = detailsIdCur;
				newSumIdArr[1] = sumIdCur;
				realId2NewSumIdMap.put(realId, newSumIdArr);
				if (hasVerSet.contains(sumIdCur)) {
					// 存在凭证是已经记录的
					addedDetailIdSet.add(detailsIdCur);
				}
			}else {
				Long newSumId = newSumIdArr[1];
				Long newDetailId = newSumIdArr[0];
				int sumIndexNew = sumId2OrderMap.get(newSumId);
				int sumIndexCur = sumId2OrderMap.get(sumIdCur);
				// The same bill and the same detail row read again leave the state unchanged.
				if (newSumId.longValue() == sumIdCur.longValue() && newDetailId.longValue() == detailsIdCur.longValue()) {
					// 是同一个计提单的同一个分录
					// 不替换
					continue;
				}
				// The current row comes from a newer bill, so it becomes the kept row and the
				// previously kept detail is queued. For example, bill B (rank 2) is read first and
				// bill A (rank 1) next: A's row is kept and B's row is replaced.
				if (sumIndexCur < sumIndexNew) {
					// 按照计提凭证单的创建时间倒序排列，即filter中的sumIds
					// sumIndexCur越小的，则创建时间更晚
					Long[] newSumIdArrTemp = new Long[2];
					newSumIdArrTemp[0] = detailsIdCur;
					newSumIdArrTemp[1] = sumIdCur;
					realId2NewSumIdMap.put(realId, newSumIdArrTemp);
					if (hasVerSet.contains(sumIdCur)) {
						// 存在凭证是已经记录的
						addedDetailIdSet.add(detailsIdCur);
					}
					addedDetailIdSet.add(newDetailId);
				}else {
					// 不替换
					addedDetailIdSet.add(detailsIdCur);
				}
			}
			if (addedDetailIdSet.size() > 0) {
				Set<Long> hisDetailsList = realId2HisDetailsIdMap.get(realId);
				if (hisDetailsList == null) {
					hisDetailsList = new HashSet<>();
					hisDetailsList.addAll(addedDetailIdSet);
					realId2HisDetailsIdMap.put(realId,hisDetailsList);
				}else {
					hisDetailsList.addAll(addedDetailIdSet);
				}
			}
		}
	}

	// params <需要更新的实物卡片Id，更新成该备份卡片Id，分录Id（或者滚算分录中的引入分录）>
	List<Object[]> params = new ArrayList<>();
	// realId2HisDetailsIdMap<原实物卡片id, 原卡片的分摊明细行detailsid>
	for (Map.Entry<Long, Set<Long>> entry : realId2HisDetailsIdMap.entrySet()) {
		Object bakId = realCardIdMap.get(entry.getKey());
		if (bakId != null) {
			Set<Long> detailsIds = entry.getValue();
			if (detailsIds==null||detailsIds.size()==0) {
				continue;
			}
			detailsIds.stream().forEach(f->{
				params.add(new Object[]{bakId, entry.getKey(), f});
			});
		}
	}
	// 更新财务卡片分摊信息和临时计提单凭证分录对应的实物卡片
	if (params == null || params.size()<=0) {
		return;
	}
	// Both tables are updated with the same parameter rows, and the placeholder order (new card
	// id, old card id, detailsId) matches the array order.
	DB.executeBatch(DBRoute.of("fa"), "update t_fa_depresplitdetail set FREALCARDID =?  where FREALCARDID = ? and fdetailsid = ?", params);
	DB.executeBatch(DBRoute.of("fa"), "update t_fa_depredetailentry set frealcardid =?  where FREALCARDID = ?  and fdetailsid = ?", params);
    }



}
