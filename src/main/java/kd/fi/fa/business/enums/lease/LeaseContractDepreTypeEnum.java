/*
 * Maps the two lease contract depreciation types to the stored codes "1" and "2", and resolves a
 * stored code back to its constant.
 */
package kd.fi.fa.business.enums.lease;

public enum LeaseContractDepreTypeEnum {

    DAY("1"),
    MONTH("2");
    private final String value;
    LeaseContractDepreTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans the constants with an exact equals: "2" gives MONTH, while "3", " 1" or null give
     * null, so callers must handle a null result.
     */
    public static LeaseContractDepreTypeEnum getByValue(String value){
        LeaseContractDepreTypeEnum[] enums = LeaseContractDepreTypeEnum.values();
        for (LeaseContractDepreTypeEnum oneEnum : enums) {
            if (oneEnum.value.equals(value)) {
                return oneEnum;
            }
        }
        return null;
    }

}
