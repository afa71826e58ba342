/*
 * Lists the asset category application types with stored codes "1" to "8", each paired with a
 * localized display name resolved through MultiLangEnumBridge.
 */
package kd.fi.fa.business.enums;

import kd.fi.fa.common.util.MultiLangEnumBridge;

public enum AssetCatApplyTypeEnum {
    REAL("1", new MultiLangEnumBridge("固定资产","AssetCatApplyTypeEnum_0","fi-fa-business")),
    INTANGIBLE("2", new MultiLangEnumBridge("无形资产（不含数据）","AssetCatApplyTypeEnum_1","fi-fa-business")),
    DATA("3", new MultiLangEnumBridge("数据资产","AssetCatApplyTypeEnum_2","fi-fa-business")),
    INVESTMENT_PROPERTY("4", new MultiLangEnumBridge("投资性房地产","AssetCatApplyTypeEnum_3","fi-fa-business")),
    RIGHT_OF_USE_ASSET("5", new MultiLangEnumBridge("使用权资产","AssetCatApplyTypeEnum_4","fi-fa-business")),
    BIOLOGICAL_ASSET("6", new MultiLangEnumBridge("生产性生物资产","AssetCatApplyTypeEnum_5","fi-fa-business")),
    LOW_VALUE_CONSUMABLE("7", new MultiLangEnumBridge("低值易耗品","AssetCatApplyTypeEnum_6","fi-fa-business")),
    LONG_TERM_EXPENSE("8", new MultiLangEnumBridge("长期待摊费用","AssetCatApplyTypeEnum_7","fi-fa-business"));

    private final String value;
    private final MultiLangEnumBridge name;

    AssetCatApplyTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The localized text is resolved from the bridge on every call.
        return name.getDescription();
    }

    /**
     * Compares the string form of any value, so both "3" and the integer 3 match DATA. Null or an
     * unknown code returns an empty string, never null.
     */
    public static String getNameByValue(Object value) {
        String name = "";
        if (value != null) {
            String valueStr = String.valueOf(value);
            for (AssetCatApplyTypeEnum applyTypeEnum : values()) {
                if (valueStr.equals(applyTypeEnum.getValue())) {
                    name = applyTypeEnum.name.getDescription();
                    break;
                }
            }
        }
        return name;
    }
}
