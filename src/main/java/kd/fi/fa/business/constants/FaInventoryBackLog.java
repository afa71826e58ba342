/*
 * Names the inventory backlog entity, its entry list and two entry keys, one for an inventory
 * record and one for an inventory entrust.
 */
package kd.fi.fa.business.constants;

public class FaInventoryBackLog {
    public static final String ENTITYNAME = "fa_inventory_backlog";
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String INVENTORY_RECORD = "inventoryrecord";
    public static final String INVENTORY_ENTRUST = "inventoryentrust";
}
