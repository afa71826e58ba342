/*
 * Keys for the change type entity and its change type entry.
 */
package kd.fi.fa.business.constants;

public class FaChangeType {

	public static final String ENTITY_NAME = "fa_change_type";

	public static final String EFFECT_SCOPE = "eft_scope";

	public static final String NUMBER = "number";

	public static final String NAME = "name";

	public static final String ENABLE = "enable";

	public static final String IS_SYSTEM = "issystem";

	public static final String CHANGE_TYPE_ENTRY = "changetypeentry";

	public static final String CHANGE_ITEM = "changeitem";


	/**
	 * Held as a string, so the leading zeros are part of the value; compare it as text, not as a
	 * number.
	 */
	public static final String DEPREMETHOD_WORKLOAD_NUMBER = "0001";
}
