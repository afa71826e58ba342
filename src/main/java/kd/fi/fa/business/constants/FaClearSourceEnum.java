/*
 * Maps each clearing source to a one-digit code and turns that code into a localized display
 * label; each constant stores the code, not the label.
 */
package kd.fi.fa.business.constants;

import kd.bos.dataentity.resource.ResManager;

public enum  FaClearSourceEnum {
    ADDNEW("0"),APPLY("1"),DISPATCH("2")
    ,SPLIT("3"),COMBIN("4"),INVENTORY_LOSS("5"),LEASE_TERMINATION("6"),MERGE("7");
    /**
     * Holds the code, such as "3" for SPLIT, and is separate from Enum.name(), which returns
     * "SPLIT".
     */
    private String name ;

    FaClearSourceEnum(String name) {
        this.name = name;
    }

    public String getName() {
        // Each case passes the Chinese default text, a resource key ending in the same digit, and
        // the resource project to ResManager.loadKDString; for SPLIT, "3" selects key
        // FaClearSourceEnum_3.
        switch (this.name) {
            case "0" :
                return ResManager.loadKDString("新增", "FaClearSourceEnum_0", "fi-fa-business");
            case "1" :
                return ResManager.loadKDString("清理申请", "FaClearSourceEnum_1", "fi-fa-business");
            case "2" :
                return ResManager.loadKDString("调拨", "FaClearSourceEnum_2", "fi-fa-business");
            case "3" :
                return ResManager.loadKDString("拆分", "FaClearSourceEnum_3", "fi-fa-business");
            case "4" :
                return ResManager.loadKDString("组合", "FaClearSourceEnum_4", "fi-fa-business");
            case "5" :
                return ResManager.loadKDString("盘亏", "FaClearSourceEnum_5", "fi-fa-business");
            case "6" :
                return ResManager.loadKDString("租赁终止", "FaClearSourceEnum_6", "fi-fa-business");
            case "7" :
                return ResManager.loadKDString("合并", "FaClearSourceEnum_7", "fi-fa-business");
            // Every current constant has a case, so this branch is reached only if a constant is
            // added without one, and then it returns the raw code.
            default:
                return name;
        }
    }
}
