package kd.fi.fa.business.utils;

import kd.fi.fa.business.constants.FaChangeItem;

/**
 * Change-bill rules on change fields, written as entity.field paths such as
 * fa_card_fin.originalval.
 */
public class ChangeBillUtils {

    /**
     * The change fields for which the adjust-depreciation flag may be set.
     */
    public static String[] getCanIsAdjustdepreArr() {
        return FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.toArray(new String[0]);
    }

    /**
     * Whether a change of this field affects depreciation (real-card fields included).
     */
    public static boolean canAdjustDepre(String field) {
        return FaChangeItem.SYS_INIT_DEPRE_ITEM.contains(field);
    }
}
