/*
 * Control and entry keys for the fa_mob_assetschedule mobile page, grouped by tab: transfers
 * awaiting signature, uses awaiting signature, finished history, returns (drawback), uses, repairs
 * and a request page, plus buttons for my assets and inventory. Most field keys carry a fld_ or
 * lab_ prefix and a tab suffix, but several values depart from their constant names:
 * FLD_ASSETTRANSFER_ID is 'assettransferid', FLD_BILLNAME_REPAIR is 'lab_title_apply_repair', and
 * REQ_BILL_PK is 'reqbillpk'.
 */
package kd.fi.fa.business.constants;

/**
 * FLD_REAPIR_DESCRIPTION and FLD_REAPIR_APPLYDATE keep that spelling in their names, while their
 * values spell repair. FLD_ASSETTRANSFER_ID_APPLIER is labelled as the use bill id although its
 * name says transfer. transfer_entry uses the unsuffixed reason, date and name keys, while
 * transfer_entry_applier uses the _applier ones, so each entry needs its own set. The return and
 * use tabs identify their bills through fld_assetdrawbackid and fld_assetapplyid.
 */
public class FaMyAssetBillMob {
    // 实体编码
    public static final String ENTITY_NAME = "fa_mob_assetschedule";
    // 移交待签收分录实体编码
    public static final String TRANSFER_ENTRY = "transfer_entry";
    // 移交待签收-资产名称字段
    public static final String LAB_ASSETNAMES = "lab_assetnames";
    // 移交待签收-原因字段
    public static final String FLD_REASON = "fld_reason";
    // 移交待签收-移交时间字段
    public static final String FLD_APPLYDATE = "fld_applydate";
    // 移交待签收-签字按钮
    public static final String BTN_SIGN = "btn_sign";
    // 移交待签收-资产移交单id
    public static final String FLD_ASSETTRANSFER_ID = "assettransferid";
    // 是否选中
    public static final String FLD_IS_SELECTED = "is_selected";
    // 领用待签收-领用人字段
    public static final String FLD_APPLIER = "fld_applier";
    // 领用待签收分录实体编码
    public static final String TRANSFER_ENTRY_APPLIER = "transfer_entry_applier";
    // 领用待签收-资产名称字段
    public static final String LAB_ASSETNAMES_APPLIER = "lab_assetnames_applier";
    // 领用待签收-原因字段
    public static final String FLD_REASON_APPLIER = "fld_reason_applier";
    // 领用待签收-移交时间字段
    public static final String FLD_APPLYDATE_APPLIER = "fld_applydate_applier";
    // 资产领用单id
    public static final String FLD_ASSETTRANSFER_ID_APPLIER = "assettransferid_applier";
    // 历史单据-领用单接收人字段
    public static final String FLD_RECEIVER = "fld_receiver";
    // 移交领用历史单标签页实体编码
    public static final String ENTRYENTITY_FINISHED = "entryentity_finished";
    // 移交领用历史单标签页-单据名称字段
    public static final String FLD_BILLNAME_FINISHED = "fld_billname_finished";
    // 移交领用历史单标签页-领用原因字段
    public static final String FLD_REASON_FINISHED = "fld_reason_finished";
    // 移交领用历史单标签页-单据编码字段
    public static final String FLD_BILLNO_FINISHED = "fld_billno_finished";
    // 移交领用历史单标签页-日期字段
    public static final String FLD_APPLYDATE_FINISHED = "fld_applydate_finished";
    // 移交领用历史单标签页-单据主键字段
    public static final String FLD_PKID_FINISHED = "fld_pkid_finished";
    // 移交领用历史单标签页-单据formid字段
    public static final String FLD_SHOWFORMID_FINISHED = "fld_showformid_finished";
    // 移交领用历史单标签页-singn或者reject字段
    public static final String FLD_PICICON_FINISHED = "fld_picicon_finished";
    // 退库本标签页-退库单名称字段
    public static final String FLD_ASSETNAMES_DRAWBACK = "fld_assetnames_drawback";
    // 退库本标签页-退库原因字段
    public static final String FLD_REASON_DRAWBACK = "fld_reason_drawback";
    // 退库本标签页-退库日期字段
    public static final String FLD_APPLYDATE_DRAWBACK = "fld_applydate_drawback";
    // 退库本标签页-退库单id字段
    public static final String FLD_ASSETDRAWBACK_ID = "fld_assetdrawbackid";
    // 退库单实体编码
    public static final String ENTRY_ASSETDRAWBACK = "entry_assetdrawback";
    // 领用本标签页实体编码
    public static final String ENTRY_ASSETAPPLY = "entry_assetapply";
    // 领用本标签页-领用单名称字段
    public static final String FLD_ASSETNAMES_APPLY = "fld_assetnames_apply";
    // 领用本标签页-领用原因字段
    public static final String FLD_REASON_APPLY = "fld_reason_apply";
    // 领用本标签页-领用日期字段
    public static final String FLD_APPLYDATE_APPLY = "fld_applydate_apply";
    // 领用本标签页-领用单id字段
    public static final String FLD_ASSETAPPLYID = "fld_assetapplyid";
    // 保修类
    // 维修标签页-保修维修单字段
    public static final String FLD_BILLNAME_REPAIR = "lab_title_apply_repair";
    // 维修标签页实体名称
    public static final String ENTRY_REPAIR = "entry_assetrepair";
    // 维修标签页-维保名称
    public static final String FLD_REPAIR_ASSETNAME = "fld_assetnames_repair";
    // 维修标签页-维修描述
    public static final String FLD_REAPIR_DESCRIPTION = "fld_reason_repair";
    // 维修标签页-维修日期
    public static final String FLD_REAPIR_APPLYDATE = "fld_applydate_repair";
    // 维修标签页-维修单id
    public static final String FLD_ASSET_REPAIR_ID = "fld_assetrepairid";
    // 我的资产按钮
    public static final String BTN_MYASSET = "btn_myasset";
    // 前置页面实体编码
    public static final String REQ_ENTRY = "req_entry";
    // 申请原因
    public static final String REQ_REASON = "req_reason";
    // 申请时间
    public static final String REQ_APPLYDATE = "req_applydate";
    // 申请维修资产名称
    public static final String REQ_ASSETNAME = "req_assetname";
    // 申请单pk
    public static final String REQ_BILL_PK = "reqbillpk";
    // 申请按钮
    public static final String REQ_BUTTON = "req_button";
    // 盘点二维码
    public static final String BTN_INVERTORY = "btn_invertory";
    // 盘点中的单据
    public static final String LAB_INDOINGBILLS = "lab_indoingbills";
}
