/*
 * Business status of a data asset: READY is stored as "0" and DELETE as "1". Each carries a
 * localized label, and getEnum maps a stored code back to its constant.
 */
package kd.fi.fa.business.dataasset;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * desc: 数据资产业务状态
 */
public enum DataAssetBizStatusEnum {
    /**
     * 业务状态
     */
    READY("0", new MultiLangEnumBridge("就绪", "DataAssetBizStatusEnum_0", "fi-fa-business")),
    DELETE("1",new MultiLangEnumBridge("作废","DataAssetBizStatusEnum_1","fi-fa-business"));

    private final String value;

    private MultiLangEnumBridge multiLangEnumBridge;

    DataAssetBizStatusEnum(String value, MultiLangEnumBridge multiLangEnumBridge) {
        this.value = value;
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    /**
     * Linear scan over all constants. An unknown or null code returns null rather than throwing,
     * so callers must handle null.
     */
    public static DataAssetBizStatusEnum getEnum(String value) {
        DataAssetBizStatusEnum[] subStatusEnums = DataAssetBizStatusEnum.values();
        for (DataAssetBizStatusEnum s : subStatusEnums) {
            if (s.getValue().equals(value)) {
                return s;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
