/*
 * Turns merge bills into FaBizInfo records that describe value changes on the incoming cards. The
 * overriding getters tell the base strategy which entity, selected fields, business date, plan
 * field and card field to use. build then walks the queried rows and keeps only those whose card
 * is in the given set. For each kept row it emits one record per nonzero amount among four value
 * fields.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

public class MergeBillStrategy extends FaBizStrategy {
	/**
	 * Maps each financial-card field to the merge bill entry field that holds its change. A
	 * capacity of 4 with load factor 1 holds the four entries without resizing.
	 */
	private static Map<String, String> inFinField2BillFiledMap = new HashMap<>(4, 1);
	static {
		inFinField2BillFiledMap.put("originalval", "inoriginalval");
		inFinField2BillFiledMap.put("accumdepre", "inaccumdepre");
		inFinField2BillFiledMap.put("decval", "indecval");
		inFinField2BillFiledMap.put("preresidualval", "inpreresidualval");
	}

	@Override
	public String getEntityName() {
		return "fa_mergebill";
	}

	@Override
	protected String getSelectFields() {
		StringBuilder selectFields = new StringBuilder();
		selectFields.append("mergedate,auditdate,billno,mergeperiod");
		// The aliases give each row the entry's card and amounts under the short names that build
		// reads.
		selectFields.append(",inentryentity.inrealcardmasterid inrealcard");
		selectFields.append(",inentryentity.inoriginalval inoriginalval");
		selectFields.append(",inentryentity.inaccumdepre inaccumdepre");
		selectFields.append(",inentryentity.indecval indecval");
		selectFields.append(",inentryentity.inpreresidualval inpreresidualval");
		return selectFields.toString();
	}

	@Override
	public List<FaBizInfo> build(FaBizInfoPool pool, DataSet bizBills, Set<Object> realcardMasterIdSet) {

		List<FaBizInfo> lst = new ArrayList<>(1600);

		MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityName());
		String typeName = type.getDisplayName().getLocaleValue();

		for (Iterator<Row> it = bizBills.iterator(); it.hasNext();) {
			Row bizBill = it.next();
			Object realCardId = bizBill.get("inrealcard");
			// A null set means no card restriction; otherwise rows for cards outside the set are
			// skipped.
			if (realcardMasterIdSet != null && !realcardMasterIdSet.contains(realCardId)) {
				/* 按给定的卡片过滤 */
				continue;
			}

			String bizName = String.format("%s(%s)", typeName, bizBill.getString("billno"));

			Date billDate = bizBill.getDate("mergedate");
			Date auditDate = bizBill.getDate("auditDate");
			Date bizDate = billDate;

			Long mergeperiodId = bizBill.getLong("mergeperiod");
			// One row can produce up to four records, one per field. For example, inoriginalval
			// 1000 with the other three amounts zero or null gives a single record for originalval
			// with diff 1000.
			for (Map.Entry<String, String> finField2BillFiled : inFinField2BillFiledMap.entrySet()) {

				BigDecimal diffValue = bizBill.getBigDecimal(finField2BillFiled.getValue());
				if (diffValue == null || diffValue.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				FaBizInfo bizInfo = new FaBizInfo(bizName, bizBill.get("inrealcard"), billDate, auditDate,
						bizDate, 1);

				bizInfo.setField(finField2BillFiled.getKey());
				bizInfo.setDiffValue(diffValue);
				// The merge period is used as both the bill-date period and the business-date
				// period, which matches bizDate being the merge date.
				bizInfo.setBillDatePeriodId(mergeperiodId);
				bizInfo.setBizDatePeriodId(mergeperiodId);
				lst.add(bizInfo);
			}

		}

		return lst;
	}

	@Override
	protected String getBizDateFieldName() {
		return "mergedate";
	}

	@Override
	protected String getDepreUseFieldName() {
		return "inentryentity.indepreuse";
	}

	@Override
	public Tuple<Boolean, String> getBillDateTuple() {
		return new Tuple<>(false, "mergedate");
	}

	@Override
	protected String getRealCardMasterIdFieldName() {
		return Fa.dot("inentryentity", "inrealcardmasterid");
	}

}
