/*
 * Derives a lease contract's calculated fields from fields already present on an IObjWrapper,
 * writing each result back onto the same wrapper. Because each setter reads earlier results,
 * callers must follow an order: the exemption flag needs initconfirmdate, depreciation periods
 * need initconfirmdate or leasetermstartdate, the annual rate needs depremonths and isexempt, and
 * the daily rate needs discountrate. Month spans follow the org's leasemonthroundup system
 * parameter. The annual rate comes from enabled fa_discount_rate data, and falls back to a
 * superior org when the contract's own org has no rate.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.enums.lease.DailyDiscountRateFormula;
import kd.fi.fa.business.enums.lease.LeaseContractDepreTypeEnum;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.enums.lease.TransitionPlan;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaBigDecimalUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

public class LeaseContractCal {

	/**
	 * Missing start or end date writes 0 rather than leaving the field empty, so later readers
	 * always get a number.
	 */
	public static void setLeaseMonths(IObjWrapper wrapper) {
		Date leaseStartDate = (Date) wrapper.getValue("leasestartdate");
		Date leaseEndDate = (Date) wrapper.getValue("leaseenddate");
		if (leaseStartDate == null || leaseEndDate == null) {
			wrapper.setValue("leasemonths", 0);
			return;
		}
		boolean monthRoundUp = getLeaseMonthRoundUpFromSysParam(wrapper);
		// 租赁期限月根据租赁期间进行计算
		int diffMonths = DateUtil.getDiffMonthsByLocalDate(leaseStartDate, leaseEndDate, true, monthRoundUp);
		wrapper.setValue("leasemonths", diffMonths);
	}

	/**
	 * Without an org nothing is written, and any earlier value stays in place.
	 */
	public static void setInitConfirmDate(IObjWrapper wrapper) {
		Date freeLeaseStartDate = (Date) wrapper.getValue("freeleasestartdate");
		Date leaseStartDate = (Date) wrapper.getValue("leasestartdate");
		DynamicObject org = (DynamicObject) wrapper.getValue("org");
		if (org == null) {
			return;
		}
		// The org's first-execution date acts as a floor: the result is the later of this date and
		// the term start, where the free-lease start takes priority over the lease start.
		Date dateFlag = LeaseUtil.getFirstExecDateFromSysParam(org.getLong("id"));
		if (freeLeaseStartDate != null) {
			wrapper.setValue("initconfirmdate", DateUtil.maxDate(freeLeaseStartDate, dateFlag));
		} else if (leaseStartDate != null) {
			wrapper.setValue("initconfirmdate", DateUtil.maxDate(leaseStartDate, dateFlag));
		} else {
			wrapper.setValue("initconfirmdate", null);
		}
	}

	/**
	 * Same priority as setInitConfirmDate, but with no execution-date floor; if both dates are
	 * null the field becomes null.
	 */
	public static void setLeaseTermStartDate(IObjWrapper wrapper) {
		Date freeLeaseStartDate = (Date) wrapper.getValue("freeleasestartdate");
		Date leaseStartDate = (Date) wrapper.getValue("leasestartdate");
		if (freeLeaseStartDate != null) {
			wrapper.setValue("leasetermstartdate", freeLeaseStartDate);
		} else {
			wrapper.setValue("leasetermstartdate", leaseStartDate);
		}
	}

	/**
	 * A contract is exempt when initconfirmdate to leaseenddate spans 12 months or fewer, so 12
	 * gives true and 13 gives false; a missing date gives false, never null. getIsExempt applies
	 * the same test but returns the value.
	 */
	public static void setIsExempt(IObjWrapper wrapper) {
		Date initConfirmDate = (Date) wrapper.getValue("initconfirmdate");
		Date leaseEndDate = (Date) wrapper.getValue("leaseenddate");
		boolean monthRoundUp = getLeaseMonthRoundUpFromSysParam(wrapper);
		if (initConfirmDate != null && leaseEndDate != null && DateUtil
				.getDiffMonthsByLocalDate(initConfirmDate, leaseEndDate, true, monthRoundUp) <= 12) {
			wrapper.setValue("isexempt", Boolean.TRUE);
		} else {
			wrapper.setValue("isexempt", Boolean.FALSE);
		}
	}

	/**
	 * 计算贴现率，即年化利率
	 */
	public static void setDiscountRate(IObjWrapper wrapper) {
		// depremonths and isexempt must already be set, because the casts below unbox them.
		DynamicObject org = (DynamicObject) wrapper.getValue("org");
		DynamicObject currency = (DynamicObject) wrapper.getValue("currency");
		String transitionPlan = (String) wrapper.getValue("transitionplan");
		Date date;
		// Under transition plan C the rate lookup date is the lease term start; under any other
		// plan, including none, it is initconfirmdate.
		if (TransitionPlan.C.name().equals(transitionPlan)) {
			date = (Date) wrapper.getValue("leasetermstartdate");
		} else {
			date = (Date) wrapper.getValue("initconfirmdate");
		}
		int depreMonths = (int) wrapper.getValue("depremonths");
		boolean isExempt = (boolean) wrapper.getValue("isexempt");
		// Missing org, currency or date, zero periods, or an exempt contract leave discountrate
		// untouched rather than clearing it.
		if (org == null || currency == null || date == null || 0 == depreMonths || isExempt) {
			return;
		}
		long orgId = org.getLong("id");
		long currencyId = currency.getLong("id");
		BigDecimal discountRate = getDiscountRate(orgId, currencyId, date, depreMonths);
		wrapper.setValue("discountrate", discountRate);
	}

	/**
	 * 根据年化利率和系统参数中的日折现率公式计算日折现率
	 */
	public static void setDailyDiscountRate(IObjWrapper wrapper) {
		BigDecimal discountRate = (BigDecimal) wrapper.getValue("discountrate");
		if (discountRate == null) {
			return;
		}
		// discountrate holds a percentage, so it is turned into a fraction at 4 decimals, e.g.
		// 4.75 becomes 0.0475.
		discountRate = discountRate.divide(FaBigDecimalUtil.HUNDRED, 4, BigDecimal.ROUND_HALF_UP);
		DynamicObject org = (DynamicObject) wrapper.getValue("org");
		// Compound interest is the default both when there is no org and when the parameter is
		// absent; any other parameter value selects simple interest.
		String dailyDiscountRateFormula = DailyDiscountRateFormula.COMPOUND_INTEREST.getValue();
		if (org != null) {
			dailyDiscountRateFormula = SystemParamHelper.getStringParam("dailydiscountrateformula",
					org.getLong("id"), DailyDiscountRateFormula.COMPOUND_INTEREST.getValue());
		}
		BigDecimal dailyDiscountRate;
		if (DailyDiscountRateFormula.COMPOUND_INTEREST.getValue().equals(dailyDiscountRateFormula)) {
			dailyDiscountRate = calDailyRateByCompoundInterest(discountRate);
		} else {
			dailyDiscountRate = calDailyRateBySimpleInterest(discountRate);
		}
		// Converts back to a percentage at 6 decimals, e.g. simple interest on 0.0475 gives
		// 0.00013014 per day, stored as 0.013014.
		dailyDiscountRate = dailyDiscountRate.multiply(FaBigDecimalUtil.HUNDRED).setScale(6, BigDecimal.ROUND_HALF_UP);
		wrapper.setValue("dailydiscountrate", dailyDiscountRate);
	}

	/**
	 * 折旧期数
	 */
	public static void setDepreMonths(IObjWrapper wrapper) {
		String sourceType = (String) wrapper.getValue("sourcetype");
		Date leaseEndDate = (Date) wrapper.getValue("leaseenddate");

		String transitionPlan = (String) wrapper.getValue("transitionplan");

		// Normally periods count from initconfirmdate.
		Date tempDate = (Date) wrapper.getValue("initconfirmdate");
		// For source type A under transition plan A or C, periods count from the lease term start
		// instead.
		if (LeaseContractSourceType.A.name().equals(sourceType)
				&& (TransitionPlan.A.name().equals(transitionPlan) || TransitionPlan.C.name().equals(transitionPlan))) {
			tempDate = (Date) wrapper.getValue("leasetermstartdate");
		}

		if (tempDate == null || leaseEndDate == null) {
			wrapper.setValue("depremonths", 0);
			return;
		}
		boolean monthRoundUp = getLeaseMonthRoundUpFromSysParam(wrapper);
		int depreMonths = DateUtil.getDiffMonthsByLocalDate(tempDate, leaseEndDate, true, monthRoundUp);
		LeaseContractDepreTypeEnum depreTypeEnum = LeaseContractDepreTypeEnum
				.getByValue((String) wrapper.getValue("depretype"));
		// 若折旧方式为按天就按天计算折旧期数
		if (LeaseContractDepreTypeEnum.DAY == depreTypeEnum) {
			// Under the DAY depreciation type, depremonths holds a day count that replaces the
			// month count; getDiscountRate compares that value directly with the tiers' terms.
			depreMonths = DateUtil.getDiffDays(tempDate, leaseEndDate, true, true);
		}
		wrapper.setValue("depremonths", depreMonths);
	}

	/**
	 * 计算免费租赁月 = 免租期开始日期 - 租赁开始日期
	 */
	public static void setFreeLeaseMonths(IObjWrapper wrapper) {
		Date freeLeaseStartDate = (Date) wrapper.getValue("freeleasestartdate");
		Date leaseStartDate = (Date) wrapper.getValue("leasestartdate");
		if (freeLeaseStartDate == null || leaseStartDate == null) {
			wrapper.setValue("freeleasemonths", 0);
			return;
		}
		boolean monthRoundUp = getLeaseMonthRoundUpFromSysParam(wrapper);
		// 免租期起止间隔的总月数
		int diffMonths = DateUtil.getDiffMonthsByLocalDate(freeLeaseStartDate, leaseStartDate, false, monthRoundUp);
		wrapper.setValue("freeleasemonths", diffMonths);
	}

	public static void setTransitionPlan(IObjWrapper wrapper) {
		DynamicObject org = (DynamicObject) wrapper.getValue("org");
		Date initConfirmDate = (Date) wrapper.getValue("initconfirmdate");
		Date leaseTermStartDate = (Date) wrapper.getValue("leasetermstartdate");
		// isexempt must already be set, because this cast unboxes it.
		boolean isExempt = (boolean) wrapper.getValue("isexempt");
		String transitionPlan = (String) wrapper.getValue("transitionplan");
		// Without an org or either date the plan is cleared, even if one was chosen before.
		if (org == null || initConfirmDate == null || leaseTermStartDate == null) {
			wrapper.setValue("transitionplan", null);
			return;
		}

		// 是否存量合同
		boolean isStock = LeaseUtil.isStockContract(leaseTermStartDate, isExempt);
		// A stock contract with no plan takes the org's transitionplan parameter, defaulting to B;
		// a non-stock contract loses any plan; in the remaining cases the current value is kept.
		if (isStock && StringUtils.isEmpty(transitionPlan)) {
			transitionPlan = SystemParamHelper.getStringParam("transitionplan", org.getLong("id"),
					TransitionPlan.B.name());
		} else if (!isStock && StringUtils.isNotEmpty(transitionPlan)) {
			transitionPlan = null;
		}
		wrapper.setValue("transitionplan", transitionPlan);
	}

	/**
	 * <p>
	 * 取生效的折现率中第一档期间 大于等于 折旧期数的年化利率；没有满足的档位时返回 0。
	 * <p/>
	 * <p>
	 * 当前组织没有有效折现率时，取组织树上离当前组织最近的设置了有效折现率的上级组织。
	 */
	private static BigDecimal getDiscountRate(long orgId, long currencyId, Date date,
											  int depreMonths) {
		// Zero is the result whenever no org, rate record or tier matches.
		BigDecimal rate = BigDecimal.ZERO;
		if (date == null) {
			return rate;
		}
		// The first query only collects which orgs own an enabled rate visible to orgId under
		// base-data sharing; the rates themselves are loaded later.
		QFilter[] usedDiscountRateFilters = new QFilter[]{new QFilter("enable", "=", "1"),
				BaseDataServiceHelper.getBaseDataFilter("fa_discount_rate", orgId)};
		DynamicObjectCollection usedDiscountRate = QueryServiceHelper.query("fa_discount_rate",
				"org", usedDiscountRateFilters);
		Set<Long> orgIdSet = usedDiscountRate.stream().map(v -> v.getLong("org"))
				.collect(Collectors.toSet());
		if (!orgIdSet.contains(orgId)) {
			// When orgId owns no rate, the superior-org list is scanned from its last element back
			// to its first, and the first org that owns a rate replaces orgId.
			List<Long> allSupOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("10", orgId);
			boolean findOrg = false;
			for (int i = allSupOrgIds.size() - 1; i >= 0; i--) {
				if (orgIdSet.contains(allSupOrgIds.get(i))) {
					orgId = allSupOrgIds.get(i);
					findOrg = true;
					break;
				}
			}
			if (!findOrg) {
				return rate;
			}
		}
		String selectFields = Fa.comma("entryentity.term", "entryentity.annualizedrate");
		// Takes the single rate record for this currency with the latest effective date on or
		// before the lookup date.
		QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId),
				new QFilter("currency", "=", currencyId),
				new QFilter("effectivedate", "<=", date),
				new QFilter("enable", "=", "1"),
				BaseDataServiceHelper.getBaseDataFilter("fa_discount_rate", orgId)};
		DynamicObject[] discountRateList = BusinessDataServiceHelper.load("fa_discount_rate", selectFields, filters,
				"effectivedate desc", 1);
		if (discountRateList == null || discountRateList.length == 0) {
			return rate;
		}
		DynamicObject discountRate = discountRateList[0];
		DynamicObjectCollection entry = discountRate.getDynamicObjectCollection("entryentity");
		// Tiers are checked in stored order, and the first term at least depreMonths wins: with
		// terms 12, 60 and 120 and 36 periods, the 60 row's rate is used; if every term is below
		// depreMonths the result is zero.
		for (DynamicObject row : entry) {
			int term = row.getInt("term");
			if (depreMonths <= term) {
				rate = row.getBigDecimal("annualizedrate");
				break;
			}
		}
		return rate;
	}

	/**
	 * 复利率法计算日折现率
	 * <p>
	 * 则每日复利率实际值=(1+年化利率)^(1/365)-1
	 */
	private static BigDecimal calDailyRateByCompoundInterest(BigDecimal discountRate) {
		// 1 + rate is the base for the 365th root, e.g. 0.0475 gives 1.0475.
		BigDecimal number = BigDecimal.ONE.add(discountRate);
		// 日利率都按照365日作为常数处理
		int n = 365;
		BigDecimal root = FaBigDecimalUtil.rooting(number, n, 8, 4);
		return root.subtract(BigDecimal.ONE);
	}

	/**
	 * 单利率法计算日折现率
	 * <p>
	 * 则每日单利率实际值=年化利率/365
	 */
	private static BigDecimal calDailyRateBySimpleInterest(BigDecimal discountRate) {
		// Keeps 8 decimals, rounded half up, before the caller scales the result to a percentage.
		return discountRate.divide(new BigDecimal("365"), 8, BigDecimal.ROUND_HALF_UP);
	}

	// 获取租赁期间取整进一参数
	private static boolean getLeaseMonthRoundUpFromSysParam(IObjWrapper wrapper) {
		// With no org the parameter is read for org id 0, and it defaults to false, i.e. no
		// rounding up.
		DynamicObject org = (DynamicObject) wrapper.getValue("org");
		long orgId = 0L;
		if (org != null) {
			orgId = org.getLong("id");
		}
		return SystemParamHelper.getBooleanParam("leasemonthroundup", orgId, false);
	}

	public static Boolean getIsExempt(IObjWrapper wrapper) {
		Date initConfirmDate = (Date) wrapper.getValue("initconfirmdate");
		Date leaseEndDate = (Date) wrapper.getValue("leaseenddate");
		boolean monthRoundUp = getLeaseMonthRoundUpFromSysParam(wrapper);
		if (initConfirmDate != null && leaseEndDate != null && DateUtil
				.getDiffMonthsByLocalDate(initConfirmDate, leaseEndDate, true, monthRoundUp) <= 12) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}
}
