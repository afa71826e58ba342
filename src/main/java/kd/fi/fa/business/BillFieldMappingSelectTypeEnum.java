/*
 * Maps each selection type of a bill field mapping to a string code, and resolves a code back to
 * its constant.
 */
package kd.fi.fa.business;

public enum BillFieldMappingSelectTypeEnum {

	//实体字段
	ENTITYFIELD("0"),
	//公式
	FORMULA("1"),
	//条件
	CONDITION("2"),
	//固定值
	FIXEDVAL("3");

	private String value;

	private BillFieldMappingSelectTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Scans values() in order; an unknown or null code returns null.
	 */
	public static BillFieldMappingSelectTypeEnum getEnumByVal(String value){

		BillFieldMappingSelectTypeEnum[] enums = BillFieldMappingSelectTypeEnum.values();
		for(BillFieldMappingSelectTypeEnum oneEnum : enums){
			if(oneEnum.getValue().equals(value)){
				return oneEnum;
			}
		}
		return null;
	}
}
