/*
 * Operation keys and option names passed between lease, merge, split and asset card operations.
 * Most values are camelCase and must be used exactly as declared; the Javadoc notes say which ones
 * let a called operation skip its checks.
 */
package kd.fi.fa.business.constants;

public class FaOperationConstants {

    public static final String SAVE_4_RENEWAL = "save4Renewal";
    /**
     * 租赁合同反审核操作由客户逻辑调用，传值标示为了避免末级单据逻辑，跳过校验
     */
    public static final String UN_AUDIT_FROM_LEASE = "unAuditFromLease";
    /**
     * 撤销终止操作由客户逻辑调用，传值标示为了避免末级单据逻辑，跳过校验
     */
    public static final String DELETE_FROM_UNDO_TERMINATION = "deleteFromUndoTermination";
    /**
     * 忽略来源标识处理
     */
    public static final String IGNORE_SOURCE_FLAG_VALIDATE = "ignoreSourceFlagValidate";

    /**
     * 租赁合同变更 变更单审核后，跳转页面ID
     */
    public static final String LEASE_CHANGE_AFT_PAGE_ID = "aftPageId";

    /** 财务信息卡片添加按钮 **/
    public static final String ASSET_CARD_FIN_INFO = "assetCardFinInfo";

    /** 资产导航使用 **/
    public static final String ASSET_CARD_OPERATE = "assetCardOperate";
    /**
     * 合并转资产卡片单反审核操作由客户逻辑调用，传值标示为了避免末级单据逻辑，跳过权限校验
     */
    public static final String UN_AUDIT_FROM_MERGE = "unAuditFromMerge";
    /**
     * 拆分转资产卡片单反审核操作由客户逻辑调用，传值标示为了避免末级单据逻辑，跳过权限校验
     */
    public static final String UN_AUDIT_FROM_SPLIT = "unAuditFromSplit";

    public static final String DELETE_AFT_CHG_BACKUP_CONTRACT = "deleteAftChgBackupContract";
    /**
     * This value is snake_case, unlike the camelCase values above.
     */
    public static final String IGNORE_VALIDATE_INITIAL_FINCARD = "ignore_validate_initial_fincard";
}
