/*
 * Maps card depreciation record states, namely depreciating, success and fail, to stored codes "1"
 * to "3".
 */
package kd.fi.fa.business.depretask;

/**
     * 卡片折旧记录状态
     */
    @Deprecated
    public enum DepreStatusEnum {
        DEPRECIATING("1"), SUCCESS("2"), FAIL("3");

        private String value;

        DepreStatusEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
