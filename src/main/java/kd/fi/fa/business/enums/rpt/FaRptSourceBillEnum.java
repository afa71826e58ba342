/*
 * Tags which source bill a row on the asset card report came from. Each constant pairs a localized
 * bill title, built through ResName, with the bill's form key.
 */
package kd.fi.fa.business.enums.rpt;

/**
 * 固定资产业务报表 - 资产卡片页面 - 数据标记
 *
 */
public enum FaRptSourceBillEnum {

    /**
     * Each title is resolved once, when the enum class initializes, so it keeps the language that
     * was in effect at that moment.
     */
    fa_card_fin (new ResName("财务卡片", "FaRptSourceBillEnum_1", "fi-fa-business").loadKDString(), "fa_card_fin"),
    fa_change_assetcat(new ResName("资产类别变更", "FaRptSourceBillEnum_2", "fi-fa-business").loadKDString(),"fa_change_assetcat"),
    fa_change_value(new ResName("原值变更", "FaRptSourceBillEnum_3", "fi-fa-business").loadKDString(),"fa_change_value"),
    fa_mergebill (new ResName("资产合并单", "FaRptSourceBillEnum_4", "fi-fa-business").loadKDString(),"fa_mergebill"),
    fa_clearbill (new ResName("资产清理单", "FaRptSourceBillEnum_5", "fi-fa-business").loadKDString(),"fa_clearbill"),
    fa_asset_devalue (new ResName("资产减值单", "FaRptSourceBillEnum_6", "fi-fa-business").loadKDString(),"fa_asset_devalue"),
    fa_rpt_depreciation (new ResName("计提折旧", "FaRptSourceBillEnum_7", "fi-fa-business").loadKDString(),"fa_rpt_depreciation"),
    fa_assetsplitbill (new ResName("资产拆分单", "FaRptSourceBillEnum_8", "fi-fa-business").loadKDString(),"fa_assetsplitbill"),
    fa_restartrealbill (new ResName("资产重启单", "FaRptSourceBillEnum_9", "fi-fa-business").loadKDString(),"fa_restartrealbill"),
    ;

    private String value;
    private String name;

    /**
     * The first argument is the localized title and is stored in value; the second is the form key
     * and is stored in name. So getValue returns display text and getName returns a key such as
     * "fa_card_fin".
     */
    FaRptSourceBillEnum(String value, String name){
        this.value = value;
        this.name = name;
    }

    public  String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
