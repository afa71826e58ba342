/*
 * Field keys for the fa_inventory_task entity; since the class extends FaBill, keys declared there
 * are reachable through it too. Six values here (assetunit, status, number, inventprogress,
 * auditprogress, inventperson) equal keys in FaInventoryDifferSchemeTask, so the same names read
 * those fields on both.
 */
package kd.fi.fa.business.constants;

public class FaInventoryTask extends FaBill {
	public static final String ENTITYNAME = "fa_inventory_task"; // 盘点任务实体
	public static final String NUMBER = "number"; // 编号
	public static final String NAME = "name"; // 名称
	public static final String ASSETUNIT = "assetunit"; // 资产单位
	public static final String FINACCOUNTDATE = "finaccountdate"; // 系统账期
	public static final String INVENTPERSON = "inventperson"; // 盘点人
	public static final String SPLITFIELDVALUE = "splitfieldvalue"; // splitfieldvalue
	public static final String STATUS = "status"; // 盘点状态
	public static final String CREATETIME = "createtime"; // 创建时间
	public static final String INVENTSCHEMEENTRY = "inventschemeentry"; // 盘点方案分录
	/**
	 * The value is spelled 'inventsscopeid', with two s before scope; queries must use it exactly
	 * as written.
	 */
	public static final String INVENTSSCOPEID = "inventsscopeid"; // 盘点范围id
	public static final String INVENTORYCHECKER = "inventorychecker"; // 检查者
	public static final String INVENTSCHEMEID = "inventschemeid"; // 盘点方案ID
	public static final String INVENTPROGRESS = "inventprogress"; // 盘点进度
	public static final String AUDITPROGRESS = "auditprogress"; // 审核进度
}
