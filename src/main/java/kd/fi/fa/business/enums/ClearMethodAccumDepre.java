/*
 * Lists the clearance methods ADJ, PRE, FIN and MERGE, each stored as a string equal to its
 * constant name.
 */
package kd.fi.fa.business.enums;

/**
 * 清理方式
 */
public enum ClearMethodAccumDepre {

    ADJ("ADJ"), PRE("PRE"), FIN("FIN"), MERGE("MERGE");
    private final String value;

    ClearMethodAccumDepre(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
