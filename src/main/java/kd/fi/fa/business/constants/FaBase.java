/*
 * Field-key constants shared through inheritance, so subclasses such as FaChangeItem and
 * FaChangeMap reach ID, NUMBER, NAME and the rest without redeclaring them.
 */
package kd.fi.fa.business.constants;

public class FaBase {

	public static final String ID = "id";

	public static final String CREATETIME = "createtime";

	public static final String MODIFYTIME = "modifytime";

	public static final String AUDIT_DATE = "auditdate";

	public static final String CREATOR = "creator";

	public static final String MODIFIER = "modifier";

	public static final String STATUS = "status";

	public static final String ENABLE = "enable";

	public static final String NUMBER = "number";

	public static final String NAME = "name";

}
