/*
 * Bill-level field keys inherited by FaBiz, FaBillFieldMapping and FaChangeDept, and through FaBiz
 * by FaChangeBill and FaClearBill; a subclass field with the same name hides the one declared
 * here.
 */
package kd.fi.fa.business.constants;

public class FaBill {

	public static final String ID = "id";

	public static final String BILLSTATUS = "billstatus";
	
	public static final String BILLNO = "billno";
	
	public static final String CREATETIME = "createtime";
	
	public static final String CREATOR = "creator";
	
	public static final String MODIFIER = "modifier";
	
	public static final String MODIFYTIME = "modifytime";
	
	public static final String AUDITDATE = "auditdate";
	
	public static final String AUDITOR = "auditor";
	
	public static final String COSTCENTER = "costcentrer";

}
