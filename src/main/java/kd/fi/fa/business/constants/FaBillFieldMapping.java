/*
 * Keys for the bill field mapping entity: header keys for the target object and source bill, plus
 * the bill keys inherited from FaBill.
 */
package kd.fi.fa.business.constants;

public class FaBillFieldMapping extends FaBill {
	public static final String ENTITYNAME = "fa_billfieldmapping";
	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String TARGETOBJ = "targetobj";
	public static final String SOURCEBILL = "sourcebill";
	public static final String BIZAPP = "bizapp";
	public static final String ISENABLE = "isenable";
	public static final String ISSYSINIT = "issysinit";

	/**
	 * Keys of rows in the "colsmap" entry, with target column, select type, source column, fixed
	 * value and formula fields; ENTRY_ISENABLEE and ENTRY_ISSYSINITE end in an extra "e", so they
	 * stay distinct from the header's ISENABLE and ISSYSINIT.
	 */
	public static final String ENTRY = "colsmap";
	public static final String ENTRY_TARGETOBJCOLNO = "targetobjcolno";
	public static final String ENTRY_TARGETOBJCOL = "targetobjcol";
	public static final String ENTRY_SELECTTYPE = "selecttype";
	public static final String ENTRY_SOURCEBILLCOLNO = "sourcebillcolno";
	public static final String ENTRY_FIXEDVALUE = "fixedvalue";
	public static final String ENTRY_FORMULADESC = "formuladesc";
	public static final String ENTRY_SOURCEBILLCOL = "sourcebillcol";
	public static final String ENTRY_FORMULA = "formula";
	public static final String ENTRY_ISENABLEE = "isenablee";
	public static final String ENTRY_ISSYSINITE = "issysinite";

}
