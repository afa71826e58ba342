/*
 * Plain holder for one change record of a bill: its id, number, entity, status, organization,
 * book, period, business and audit dates, card master ids and change type detail. Its fields share
 * their names with the column keys in BusyChgRecordConstants. It has no logic beyond accessors and
 * toString.
 */
package kd.fi.fa.business.busyrecord;

import java.util.Date;
import java.util.Set;

public class FaBusyChgRecordPo {

	/**
	 * 单据id
	 */
	private Long billId;

	/**
	 * 单据编号
	 */
	private String billNo;

	/**
	 * 单据实体编码
	 */
	private String billEntityName;

	/**
	 * 单据状态
	 */
	private String billStatus;

	/**
	 * 所属组织
	 */
	private Long orgId;

	/**
	 * 所属账簿
	 */
	private Long depreUseId;

	/**
	 * 所属期间
	 */
	private Long periodId;

	/**
	 * 业务日期
	 */
	private Date busyDate;

	/**
	 * 单据创建时间
	 */
	private Date billCreateTime;

	/**
	 * 最后修改时间
	 */
	private Date billModifyTime;

	/**
	 * 审核日期
	 */
	private Date billAuditDate;

	/**
	 * 卡片 masterId 集合
	 */
	private Set<Long> masterIds = null;

	/**
	 * 业务情况变动类型明细
	 */
	private String chtypedetail;

	/**
	 * Ids are Long wrappers and stay null until set, so unboxing an unset id throws.
	 */
	public Long getBillId() {
		return billId;
	}

	public void setBillId(Long billId) {
		this.billId = billId;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getBillEntityName() {
		return billEntityName;
	}

	public void setBillEntityName(String billEntityName) {
		this.billEntityName = billEntityName;
	}

	public String getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(String billStatus) {
		this.billStatus = billStatus;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getDepreUseId() {
		return depreUseId;
	}

	public void setDepreUseId(Long depreUseId) {
		this.depreUseId = depreUseId;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public Date getBusyDate() {
		return busyDate;
	}

	public void setBusyDate(Date busyDate) {
		this.busyDate = busyDate;
	}

	/**
	 * Dates are stored and returned by reference, so changing the returned Date changes this
	 * record.
	 */
	public Date getBillCreateTime() {
		return billCreateTime;
	}

	public void setBillCreateTime(Date billCreateTime) {
		this.billCreateTime = billCreateTime;
	}

	public Date getBillModifyTime() {
		return billModifyTime;
	}

	public void setBillModifyTime(Date billModifyTime) {
		this.billModifyTime = billModifyTime;
	}

	public Date getBillAuditDate() {
		return billAuditDate;
	}

	public void setBillAuditDate(Date billAuditDate) {
		this.billAuditDate = billAuditDate;
	}

	/**
	 * Returns the same set that was passed in, or null if none was set.
	 */
	public Set<Long> getMasterIds() {
		return masterIds;
	}

	public void setMasterIds(Set<Long> masterIds) {
		this.masterIds = masterIds;
	}

	public String getChtypedetail() {
		return chtypedetail;
	}

	public void setChtypedetail(String chtypedetail) {
		this.chtypedetail = chtypedetail;
	}

	@Override
	public String toString() {
		// Lists every field except chtypedetail. A null field prints as "null".
		return "FaBusyChgRecordPo [billId=" + billId + ", billNo=" + billNo + ", billEntityName=" + billEntityName
				+ ", billStatus=" + billStatus + ", orgId=" + orgId + ", depreUseId=" + depreUseId + ", periodId="
				+ periodId + ", busyDate=" + busyDate + ", billCreateTime=" + billCreateTime + ", billModifyTime="
				+ billModifyTime + ", billAuditDate=" + billAuditDate + ", masterIds=" + masterIds + "]";
	}

}
