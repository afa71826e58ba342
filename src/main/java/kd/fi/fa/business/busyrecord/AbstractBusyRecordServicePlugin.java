/*
 * An operation plugin that keeps change records for the bill types listed in its static maps. It
 * asks for createtime, modifytime and auditdate to be loaded onto the bills. At the start of the
 * transaction, audited bills in the period map produce period change records. At the end, bills in
 * the combined map produce change records chosen by operation key. Audit and unaudit also write or
 * delete report data for any bill type.
 */
package kd.fi.fa.business.busyrecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.fa.business.busyrecord.utils.BusyChgRecordUtils;
import kd.fi.fa.business.busyrecord.utils.PeriodBusyChgUtils;
import kd.fi.fa.business.utils.FaRptMediateUtil;

/**
 * <h1>期间忙闲期记录插件</h1>
 */
public class AbstractBusyRecordServicePlugin extends AbstractOperationServicePlugIn {

	/**
	 * 单据的属性包含 账簿情况变动期的处理实体编码与分录标识，只包括需要处理的单据
	 */
	public static final Map<String, String> entity2Entry4PeriodchgMap = new HashMap<String, String>(6, 1f);
	/**
	 * 单据的属性包含 账簿情况变动期的分录标识,不通用
	 */
	public static final Map<String, String> entity2Entry4BusyChgRecordSpecilBillMap = new HashMap<String, String>(2,
			1f);
	/**
	 * 单据的属性包含 业务情况变动的处理实体编码与分录标识，只包括需要处理的单据
	 */
	public static final Map<String, String> entity2Entry4BusyChgRecordMap = new HashMap<String, String>(8, 1f);
	static {
		entity2Entry4PeriodchgMap.put("fa_change_dept", "fieldentry");
		entity2Entry4PeriodchgMap.put("fa_clearbill", "detail_entry");
		entity2Entry4PeriodchgMap.put("fa_asset_devalue", "changebillentry");
		entity2Entry4PeriodchgMap.put("fa_assetsplitbill", "assetsplitentry");
		entity2Entry4PeriodchgMap.put("fa_mergebill", "inentryentity");
		entity2Entry4PeriodchgMap.put("fa_restartrealbill", "restartentity");

		entity2Entry4BusyChgRecordSpecilBillMap.put("fa_depreadjustbill", "entryentity");
		entity2Entry4BusyChgRecordSpecilBillMap.put("fa_dispatch", "dispatchentry");

		// Filled after both source maps. Their keys do not overlap, so this map holds 8 entries.
		// For example, fa_dispatch is handled at the end of the transaction but not at the begin.
		entity2Entry4BusyChgRecordMap.putAll(entity2Entry4PeriodchgMap);
		entity2Entry4BusyChgRecordMap.putAll(entity2Entry4BusyChgRecordSpecilBillMap);
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// Requested so that these values are loaded onto the bills the record utilities receive.
		fieldKeys.add("createtime");
		fieldKeys.add("modifytime");
		fieldKeys.add("auditdate");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Period change records are produced at the begin hook and change records at the end hook.
		// Moving either call changes when it runs relative to the operation's own work.
		genPeriodBusyChgRecord(e);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		genBusyChgRecord(e);

		String operationKey = e.getOperationKey();
		String billName = super.billEntityType.getName();
		// These keys are matched case-sensitively and for every bill type, unlike the helpers
		// below, which ignore case and check the maps first.
		if ("audit".equals(operationKey)) {
			FaRptMediateUtil.record(billName, e.getDataEntities());
		} else if ("unaudit".equals(operationKey)) {
			FaRptMediateUtil.deleteByUnaudit(billName, e.getDataEntities());
		}

	}

	/**
	 * 审核时生成账簿情况变动期记录
	 */
	private void genPeriodBusyChgRecord(BeginOperationTransactionArgs e) {

		String operationKey = e.getOperationKey();
		DynamicObject[] bills = e.getDataEntities();

		// A null or empty bill array leaves nothing to record, so the helpers are never called
		// with it.
		if (bills == null || bills.length == 0) {
			return;
		}

		String entityName = super.billEntityType.getName();
		if (!entity2Entry4PeriodchgMap.containsKey(entityName)) {
			return;
		}

		if (operationKey.equalsIgnoreCase("audit")) {

			PeriodBusyChgUtils.genPeriodBusyChgRecord(entityName, bills);

		}

	}

	/**
	 * 按操作类型生成业务情况变动记录
	 */
	private void genBusyChgRecord(EndOperationTransactionArgs e) {

		String operationKey = e.getOperationKey();
		DynamicObject[] bills = e.getDataEntities();

		if (bills == null || bills.length == 0) {
			return;
		}

		String entityName = super.billEntityType.getName();
		if (!entity2Entry4BusyChgRecordMap.containsKey(entityName)) {
			return;
		}

		// Save and submit share one path, audit and unaudit share another, and delete has its own.
		// Any other key records nothing.
		if (operationKey.equalsIgnoreCase("save") || operationKey.equalsIgnoreCase("submit")) {

			BusyChgRecordUtils.busyChgRecord4SaveUpdate(entityName, bills);

		} else if (operationKey.equalsIgnoreCase("audit") || operationKey.equalsIgnoreCase("unaudit")) {

			BusyChgRecordUtils.busyChgRecord4AuditOp(entityName, bills);

		} else if (operationKey.equalsIgnoreCase("delete")) {

			BusyChgRecordUtils.busyChgRecord4DeleteOp(entityName, bills);

		}

	}

}
