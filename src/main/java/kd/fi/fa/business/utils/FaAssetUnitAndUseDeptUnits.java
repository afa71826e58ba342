package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Relation between asset units and the use departments available to them.
 */
public class FaAssetUnitAndUseDeptUnits {

    /**
     * A use department is available to an asset unit when its asset business org (view "09",
     * looked up through its superiors as FaUserUtils does for users) is that unit. Without an
     * asset unit the card's org is taken.
     */
    public static boolean checkUseDeptByAssetUnit(DynamicObject org, DynamicObject assetUnit, long deptId) {
        DynamicObject unit = assetUnit == null ? org : assetUnit;
        DynamicObject bizOrg = FaUserUtils.getBizOrg(deptId, "09");
        return unit != null && bizOrg != null && bizOrg.getLong("id") == unit.getLong("id");
    }
}
