/*
 * Holds the keys of the upgrade guide entity and its entry, whose rows record a step, the
 * operating user, the operation time and a status.
 */
package kd.fi.fa.business.constants;

public class FaFinOriginalDataUpgradeGuide {
    /**
     * 上市版固定资产增量存量录入单据
     */
    public static final String ENTITYNAME = "fa_finori_upg_guide";
    /**
     * 分录
     */
    public static final String ENTRYENTITY ="entryentity";
    /**
     * 步骤
     */
    public static final String STEP ="step";
    /**
     * 操作人
     */
    public static final String OPERATEUSER ="operateuser";
    /**
     * 操作时间
     */
    public static final String OPERATETIME ="operatetime";
    /**
     * 状态
     */
    public static final String STATUS ="status";
}
