/*
 * Labels summary rows in reports. Each constant keeps a numeric code string and an index, and
 * getName turns that index into localized text such as subtotal, period subtotal, organization
 * subtotal or grand total.
 */
package kd.fi.fa.business.enums.report;

import kd.bos.dataentity.resource.ResManager;

/**
 * 汇总标识
 *
 */
public enum SumFlagEnum {
    NOT_SUM("0",0),
    SUBTOTAL("1",1),
    SUBTOTAL_PERIOD("2",2),
    SUBTOTAL_ORG("3",3),
    TOTAL("4",4);
    private String name;
    private int index;

    // 构造方法
    SumFlagEnum(String name, int index) {
        this.name = name;
        this.index = index;
    }

    // 普通方法
    public  String getName() {
        // The text is loaded on each call, so it follows the language in effect at that moment.
        // Indices 0 to 4 cover all five constants, so none of them reaches the default branch that
        // returns the raw code.
        switch (index){
            case 0:
                return ResManager.loadKDString("不汇总","SumFlagEnum_0","fi-fa-business");
            case 1:
                return ResManager.loadKDString("小计","SumFlagEnum_1","fi-fa-business");
            case 2:
                return ResManager.loadKDString("期间小计","SumFlagEnum_2","fi-fa-business");
            case 3:
                return ResManager.loadKDString("组织小计","SumFlagEnum_3","fi-fa-business");
            case 4:
                return ResManager.loadKDString("合计","SumFlagEnum_4","fi-fa-business");
            default:
                return name;
        }
    }

    public int getIndex() {
        return index;
    }

}
