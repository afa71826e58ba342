/*
 * Builds thread-cache key strings: one from a year plus a period type id, one from an asset book
 * id.
 */
package kd.fi.fa.cache;

/**
 * 线程缓存的键
 */
public class FaBusinessThreadKey {

    public static String getYearPeriodTypeKey(int year, long periodTypeId) {
        // For example, year 2023 and type 5 give fa_yearperiodtype_2023_5.
        return "fa_yearperiodtype_" + year + "_" + periodTypeId;
    }

    public static String getAssetBookId(long assetBookId) {
        return "fa_assetbook_" + assetBookId;
    }
}
