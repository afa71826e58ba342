/*
 * Maps the change types ONE, TWO and THREE to the stored codes "1", "2" and "3".
 */
package kd.fi.fa.business.enums;

public enum FutureChangeTypeEnum {
        ONE("1"),TWO("2"),THREE("3");
        private final String value;
        FutureChangeTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
}
