/*
 * Checks whether lease contracts may have their termination undone, and returns a list of
 * localized error messages that is empty when every contract passes. validate first rejects a null
 * or empty id list. validateData then loads the contracts in one query, stops if any id has no
 * row, and gathers clear bill ids, renewal contract ids and the contract ids themselves. Five
 * batch lookups turn those ids into sets of blocking ids. A final loop, in the caller's order,
 * reports each blocking condition per row.
 */
package kd.fi.fa.business.validator.lease;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.fa.business.enums.lease.RentSettleSourceType;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 撤销终止校验
 *
 */
public class UndoTerminationValidator {

	/** 待撤销终止的合同id集合 **/
	private final List<Long> contractIds;

	public UndoTerminationValidator(List<Long> contractIds) {
		this.contractIds = contractIds;
	}

	/**
	 * Returns only the empty-input error when there is one, so the queries in validateData never
	 * run on a null or empty list.
	 */
	public List<String> validate() {
		// 校验数据
		List<String> errorInfo = this.validateMustInput();
		if (!errorInfo.isEmpty()) {
			return errorInfo;
		}
		return this.validateData();
	}

	/**
	 * 校验选择的数据
	 */
	private List<String> validateMustInput() {
		List<String> errorInfo = new ArrayList<>(1);
		if (contractIds == null || (contractIds.isEmpty())) {
			errorInfo.add(ResManager.loadKDString("无符合条件的合同。", "UndoTerminationValidator_0", "fi-fa-business"));
		}
		return errorInfo;
	}

	/**
	 * 校验数据
	 */
	@SuppressWarnings("checkstyle:MagicNumber")
	private List<String> validateData() {
		List<String> errorInfo = new ArrayList<>(10);

		String contractFields = Fa.comma("id", "clearbill", "renewalcontractid", "leaseenddate",
				"leaseterminationdate", "isexempt");
		// All ids are fetched in one query; the map keys each row by contract id so the reporting
		// loop can follow the caller's order rather than the query's order.
		DynamicObjectCollection contracts = QueryServiceHelper.query("fa_lease_contract", contractFields,
				new QFilter("id", "in", contractIds).toArray());
		Map<Long, DynamicObject> contractMap = contracts.stream()
				.collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
		// When some ids have no row, removing the found keys leaves contractIds holding only the
		// missing ids, which the message then prints. For example, ids [1, 2, 3] with rows for 1
		// and 3 report [2]. This changes the list passed to the constructor.
		if (!contractMap.keySet().containsAll(contractIds)) {
			contractIds.removeAll(contractMap.keySet());
			errorInfo.add(String.format(
					ResManager.loadKDString("根据合同id找不到对应的合同数据：%s。", "UndoTerminationValidator_1", "fi-fa-business"),
					contractIds));
			return errorInfo;
		}

		List<Object> clearBillIds = new ArrayList<>(contractIds.size());
		List<Long> renewalContractIds = new ArrayList<>(contractIds.size());
		List<Long> terminationContractIds = new ArrayList<>(contractIds.size());

		// A zero clear bill or renewal contract id means there is none, so it is left out of the
		// batch lookups; every contract id goes into terminationContractIds.
		for (DynamicObject contract : contracts) {
			long clearBillId = contract.getLong("clearbill");
			long renewalContractId = contract.getLong("renewalcontractid");
			if (clearBillId != 0) {
				clearBillIds.add(clearBillId);
			}
			if (renewalContractId != 0) {
				renewalContractIds.add(renewalContractId);
			}
			terminationContractIds.add(contract.getLong("id"));
		}
		// Each lookup returns the ids that block undoing, so the loop below only tests set
		// membership instead of querying per contract.
		Set<Long> hasVoucherClearBills = FaDepreUtil.hasVoucher(clearBillIds, "fa_clearbill");
		Set<Long> hasRealCardContracts = this.hasRealCard(renewalContractIds);
		Set<Long> hasRentSettleContracts = this.hasRentSettle(renewalContractIds);
		Set<Long> notStagingContracts = this.isNotStagingContract(renewalContractIds);
		Set<Long> hasVoucherReversalRentSettle = this.hasVoucher4ReversalRentSettle(terminationContractIds);
		// seq is the 1-based row number used in the messages, counted over contractIds in the
		// caller's order. One row can add several messages because the checks are independent.
		int seq = 1;
		for (Long leaseContractId : contractIds) {
			DynamicObject contract = contractMap.get(leaseContractId);
			long clearBillId = contract.getLong("clearbill");
			long renewalContractId = contract.getLong("renewalcontractid");
			if (clearBillId != 0 && hasVoucherClearBills.contains(clearBillId)) {
				errorInfo.add(String.format(ResManager.loadKDString("第%s行：清理单已经生成凭证，不允许撤销终止。",
						"UndoTerminationValidator_2", "fi-fa-business"), seq));
			}
			// The three renewal checks apply only to contracts that have a renewal contract.
			if (renewalContractId != 0) {
				if (hasRealCardContracts.contains(renewalContractId)) {
					errorInfo.add(String.format(ResManager.loadKDString("第%s行：续租合同已经下推卡片，不允许撤销终止。",
							"UndoTerminationValidator_3", "fi-fa-business"), seq));
				}
				if (hasRentSettleContracts.contains(renewalContractId)) {
					errorInfo.add(String.format(
							ResManager.loadKDString("第%s行：续租合同已经生成摊销与计息，不允许撤销终止。", "UndoTerminationValidator_4",
									"fi-fa-business"),
							seq));
				}
				if (notStagingContracts.contains(renewalContractId)) {
					errorInfo.add(String.format(
							ResManager.loadKDString("第%s行：续租合同不是暂存状态，不允许撤销终止。", "UndoTerminationValidator_5",
									"fi-fa-business"),
							seq));
				}
			}
			if (hasVoucherReversalRentSettle.contains(leaseContractId)) {
				errorInfo.add(String.format(
						ResManager.loadKDString("第%s行：冲销的摊销与计息记录已经生成凭证，不允许撤销终止。", "UndoTerminationValidator_6",
								"fi-fa-business"),
						seq));
			}
			seq++;
		}
		return errorInfo;
	}

	/**
	 * 是否下推卡片
	 */
	private Set<Long> hasRealCard(List<Long> contractIds) {
		// Cards may be pushed from either the contract or its init form, so the targets of both
		// are merged. The cards are then queried for srcbillid, which turns card ids back into the
		// source contract ids that the caller tests.
		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("fa_lease_contract",
				contractIds.toArray(new Long[0]));
		Map<String, HashSet<Long>> initTargetBills = BFTrackerServiceHelper.findTargetBills("fa_lease_contract_init",
				contractIds.toArray(new Long[0]));
		Set<Long> cardIds = new HashSet<>(contractIds.size());
		if (targetBills.get("fa_card_real") != null) {
			cardIds.addAll(targetBills.get("fa_card_real"));
		}
		if (initTargetBills.get("fa_card_real") != null) {
			cardIds.addAll(initTargetBills.get("fa_card_real"));
		}
		if (cardIds.size() > 0) {
			QFilter filter = new QFilter("id", "in", cardIds);
			DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "srcbillid",
					filter.toArray());
			return realCards.stream().map(v -> v.getLong("srcbillid")).collect(Collectors.toSet());
		}
		// With no pushed cards, no contract is blocked by this check.
		return Collections.emptySet();
	}

	/**
	 * 是否生成摊销与计息
	 */
	private Set<Long> hasRentSettle(List<Long> contractIds) {
		// Any rent settle row at all for a renewal contract blocks undoing; several rows for one
		// contract collapse into one id in the set.
		QFilter filter = new QFilter("leasecontract", "in", contractIds);
		DynamicObjectCollection rentSettles = QueryServiceHelper.query("fa_lease_rent_settle", "leasecontract",
				filter.toArray());
		return rentSettles.stream().map(v -> v.getLong("leasecontract")).collect(Collectors.toSet());
	}

	/**
	 * 非暂存状态的合同
	 */
	private Set<Long> isNotStagingContract(List<Long> contractIds) {
		// Selects renewal contracts whose status is anything other than BillStatus.A, so an id
		// with no contract row is never flagged here.
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", contractIds),
				new QFilter("status", "!=", BillStatus.A.toString()) };
		DynamicObjectCollection contracts = QueryServiceHelper.query("fa_lease_contract", "id", filters);
		return contracts.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());

	}

	/**
	 * 冲销的摊销与计息记录已经生成凭证的合同
	 */
	private Set<Long> hasVoucher4ReversalRentSettle(List<Long> terminationContractIds) {
		String selectFields = Fa.comma("id", "leasecontract");
		// Only rent settle rows of source type RentSettleSourceType.B that belong to the
		// terminated contracts themselves are checked.
		QFilter[] rentSettleFilter = new QFilter[] { new QFilter("leasecontract", "in", terminationContractIds),
				new QFilter("sourcetype", "=", RentSettleSourceType.B.name()) };
		DynamicObjectCollection reversalRentSettle = QueryServiceHelper.query("fa_lease_rent_settle", selectFields,
				rentSettleFilter);
		if (reversalRentSettle.isEmpty()) {
			return new HashSet<>(1);
		}
		// 冲销的摊销与计息记录id与合同id对应关系
		Map<Long, Long> rentSettleContractMap = reversalRentSettle.stream()
				.collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getLong("leasecontract")));
		// The voucher check works on rent settle ids, and the map converts the hits back to
		// contract ids, so a contract appears once however many of its rows have vouchers.
		List<Object> rentSettleIds = new ArrayList<>(rentSettleContractMap.keySet());
		Set<Long> hasVoucherRentSettleIds = FaDepreUtil.hasVoucher(rentSettleIds, "fa_lease_rent_settle");
		Set<Long> contractIds = new HashSet<>(hasVoucherRentSettleIds.size());
		for (Long rentSettleId : hasVoucherRentSettleIds) {
			contractIds.add(rentSettleContractMap.get(rentSettleId));
		}
		return contractIds;
	}
}
