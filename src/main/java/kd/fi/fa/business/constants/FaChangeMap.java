/*
 * Adds the change map entity name and a lease change item key to the FaBase keys.
 */
package kd.fi.fa.business.constants;

public class FaChangeMap extends FaBase {

    public static final String ENTITY_NAME = "fa_change_map";

    public static final String LEASE_CHG_ITEM = "leasechgitem";

}
