/*
 * Lists the items of a month-end close result, both section headings and specific failure reasons,
 * each with a string code, and turns a code into a localized label. These codes are independent of
 * BizStatusEnum: READY is "4" here but "1" there, and DEVALUE is "15" here but "18" there, so
 * values from the two enums must not be mixed. getName has a case for every constant, and each
 * resource key ends in the constant's own code.
 */
package kd.fi.fa.business;

import kd.bos.dataentity.resource.ResManager;

/**
 * 月结失败
 */
public enum MonthCloseFailEnum {
    /**
     * Codes 0 to 2 label the overall result, the check result and the business section. The
     * operation items that follow, ADD to DEPREADJUST, use codes 3 to 16.
     */
    MONTH_CLOSE_TOTAL_RESULT("0"), // 月结最终结果
    MONTH_CLOSE_CHECK_RESULT("1"), //  月结检查结果
    BIZ("2"),   // 业务
    ADD("3"),   // 新增
    READY("4"), // 就绪
    CHG_ORIGINALVAL("5"), // 变更原值
    CHG_USEDEPT("6"), // 变更使用部门
    CHG_PERIOD("7"), // 变更使用期间
    CHG_ASSETCAT("8"), // 变更资产类别
    CLEAR_ALL("9"), // 完全清理
    CLEAR_PART("10"), // 部分清理
    DISPATCH("11"), // 调拨
    SPLIT("12"), // 拆分
    COMBIN("13"), // 组合
    DELETE("14"), // 作废
    DEVALUE("15"), // 减值
    DEPREADJUST("16"), // 折旧调整
    /**
     * Codes 17 to 28 are the permission failures for the operations above, in the same order.
     * Their labels are full sentences ending in a Chinese full stop, and the wording varies: code
     * 19 asks the user to contact an administrator, while code 17 only says there is no
     * permission.
     */
    ADD_NO_PERM("17"), // i新增权限
    READY_NO_PERM("18"), // i就绪权限
    CHG_ORIGINALVAL_NO_PERM("19"), // i变更原值权限
    CHG_USEDEPT_NO_PERM("20"), // i变更使用部门权限
    CHG_PERIOD_NO_PERM("21"), // i变更使用期间权限
    CHG_ASSETCAT_NO_PERM("22"), // i变更资产类别权限
    CLEAR_ALL_NO_PERM("23"), // i完全清理权限
    CLEAR_PART_NO_PERM("24"), // i部分清理权限
    DISPATCH_NO_PERM("25"), // i调拨权限
    SPLIT_NO_PERM("26"), // i拆分权限
    COMBIN_NO_PERM("27"), // i组合权限
    DELETE_NO_PERM("28"), // i作废权限
    /**
     * Codes 29 to 31 label the ready, not-ready and total card counts.
     */
    CARD_READY("29"), // 就绪的卡片
    CARD_UNREADY("30"), // 未就绪的卡片
    CARD_TOTAL("31"), // 所有卡片
    /**
     * From here the codes are grouped as a short heading followed by its detailed messages: period
     * 32 with 33, book 34 with 35, permission 36 with 37, workload 38 with 39 and 40, accounting
     * 41 with 42 to 44, and reconciliation 45 with 46.
     */
    PERIOD("32"), //   使用期间
    PERIOD_NOT_EXIST("33"), //  i下一期间不存在
    BOOK("34"),   // 账簿
    BOOK_NOT_INITIALIZED("35"), //  i账簿未结束初始化
    AUTH("36"),   // 权限
    /**
     * Code 37's label reports a missing close permission for the asset organization.
     */
    HAVE_AUTH("37"), // i无资产组织结账权限
    WORKLOAD("38"),//工作量
    /**
     * The labels for codes 39 and 40 differ only by a comma, so callers must tell these two items
     * apart by code, not by text.
     */
    WORKLOAD_CHECK("39"),//未维护工作量导致折旧不成功
    WORKLOAD_CHECK_NO_PERM("40"),//未维护工作量，导致折旧不成功
    ACCOUNT("41"),  // 记账
    ACCOUNT_RECORD_RULE("42"), //  i 无适用规则或者存在多规则
    ACCOUNT_RECORD_UNBALANCE("43"), // 凭证不平
    ACCOUNT_RECORD_FAIL("44"), // 生成报错
    ACCOUNT_CHECKING("45"),  // 对账
    /**
     * Ends the constant list. A new constant needs a matching case in getName, or its label will
     * be the empty string.
     */
    ACCOUNT_CHECKING_UNBALANCE("46"); // 对账不平

    /**
     * Holds the code string, for example "37" for HAVE_AUTH. Enum.name() still gives the
     * identifier.
     */
    private final String name;

    private MonthCloseFailEnum(String name) {
        this.name = name;
    }

    /**
     * Switches on the code and calls ResManager.loadKDString with the Chinese label, the key
     * MonthCloseFailEnum_ followed by the same code, and the fi-fa-business resource group. For
     * example, CARD_TOTAL ("31") loads key MonthCloseFailEnum_31.
     */
    public String getName() {
        switch (name) {
            case "0":
                return ResManager.loadKDString("月结最终结果", "MonthCloseFailEnum_0", "fi-fa-business", new Object[0]);
            case "1":
                return ResManager.loadKDString("月结检查结果", "MonthCloseFailEnum_1", "fi-fa-business", new Object[0]);
            case "2":
                return ResManager.loadKDString("业务", "MonthCloseFailEnum_2", "fi-fa-business", new Object[0]);
            case "3":
                return ResManager.loadKDString("新增", "MonthCloseFailEnum_3", "fi-fa-business", new Object[0]);
            case "4":
                return ResManager.loadKDString("就绪", "MonthCloseFailEnum_4", "fi-fa-business", new Object[0]);
            case "5":
                return ResManager.loadKDString("变更原值", "MonthCloseFailEnum_5", "fi-fa-business", new Object[0]);
            case "6":
                return ResManager.loadKDString("变更使用部门", "MonthCloseFailEnum_6", "fi-fa-business", new Object[0]);
            case "7":
                return ResManager.loadKDString("变更使用期间", "MonthCloseFailEnum_7", "fi-fa-business", new Object[0]);
            case "8":
                return ResManager.loadKDString("变更资产类别", "MonthCloseFailEnum_8", "fi-fa-business", new Object[0]);
            case "9":
                return ResManager.loadKDString("完全清理", "MonthCloseFailEnum_9", "fi-fa-business", new Object[0]);
            case "10":
                return ResManager.loadKDString("部分清理", "MonthCloseFailEnum_10", "fi-fa-business", new Object[0]);
            case "11":
                return ResManager.loadKDString("调拨", "MonthCloseFailEnum_11", "fi-fa-business", new Object[0]);
            case "12":
                return ResManager.loadKDString("拆分", "MonthCloseFailEnum_12", "fi-fa-business", new Object[0]);
            case "13":
                return ResManager.loadKDString("组合", "MonthCloseFailEnum_13", "fi-fa-business", new Object[0]);
            case "14":
                return ResManager.loadKDString("作废", "MonthCloseFailEnum_14", "fi-fa-business", new Object[0]);
            case "15":
                return ResManager.loadKDString("减值", "MonthCloseFailEnum_15", "fi-fa-business", new Object[0]);
            case "16":
                return ResManager.loadKDString("折旧调整", "MonthCloseFailEnum_16", "fi-fa-business", new Object[0]);
            case "17":
                return ResManager.loadKDString("新增没有权限。", "MonthCloseFailEnum_17", "fi-fa-business", new Object[0]);
            case "18":
                return ResManager.loadKDString("就绪没有权限。", "MonthCloseFailEnum_18", "fi-fa-business", new Object[0]);
            case "19":
                return ResManager.loadKDString("无变更原值的权限，请联系管理员。", "MonthCloseFailEnum_19", "fi-fa-business", new Object[0]);
            case "20":
                return ResManager.loadKDString("变更使用部门没有权限。", "MonthCloseFailEnum_20", "fi-fa-business", new Object[0]);
            case "21":
                return ResManager.loadKDString("变更使用期间没有权限。", "MonthCloseFailEnum_21", "fi-fa-business", new Object[0]);
            case "22":
                return ResManager.loadKDString("无资产类别变更的权限，请联系管理员。", "MonthCloseFailEnum_22", "fi-fa-business", new Object[0]);
            case "23":
                return ResManager.loadKDString("完全清理没有权限。", "MonthCloseFailEnum_23", "fi-fa-business", new Object[0]);
            case "24":
                return ResManager.loadKDString("无部分清理的权限，请联系管理员。", "MonthCloseFailEnum_24", "fi-fa-business", new Object[0]);
            case "25":
                return ResManager.loadKDString("调拨没有权限。", "MonthCloseFailEnum_25", "fi-fa-business", new Object[0]);
            case "26":
                return ResManager.loadKDString("拆分没有权限。", "MonthCloseFailEnum_26", "fi-fa-business", new Object[0]);
            case "27":
                return ResManager.loadKDString("组合没有权限。", "MonthCloseFailEnum_27", "fi-fa-business", new Object[0]);
            case "28":
                return ResManager.loadKDString("作废没有权限。", "MonthCloseFailEnum_28", "fi-fa-business", new Object[0]);
            case "29":
                return ResManager.loadKDString("就绪的卡片", "MonthCloseFailEnum_29", "fi-fa-business", new Object[0]);
            case "30":
                return ResManager.loadKDString("未就绪的卡片", "MonthCloseFailEnum_30", "fi-fa-business", new Object[0]);
            case "31":
                return ResManager.loadKDString("所有卡片", "MonthCloseFailEnum_31", "fi-fa-business", new Object[0]);
            case "32":
                return ResManager.loadKDString("使用期间", "MonthCloseFailEnum_32", "fi-fa-business", new Object[0]);
            case "33":
                return ResManager.loadKDString("下一期间不存在。", "MonthCloseFailEnum_33", "fi-fa-business", new Object[0]);
            case "34":
                return ResManager.loadKDString("账簿", "MonthCloseFailEnum_34", "fi-fa-business", new Object[0]);
            case "35":
                return ResManager.loadKDString("账簿未结束初始化。", "MonthCloseFailEnum_35", "fi-fa-business", new Object[0]);
            case "36":
                return ResManager.loadKDString("权限", "MonthCloseFailEnum_36", "fi-fa-business", new Object[0]);
            case "37":
                return ResManager.loadKDString("无资产组织结账权限。", "MonthCloseFailEnum_37", "fi-fa-business", new Object[0]);
            case "38":
                return ResManager.loadKDString("工作量", "MonthCloseFailEnum_38", "fi-fa-business", new Object[0]);
            case "39":
                return ResManager.loadKDString("未维护工作量导致折旧不成功。", "MonthCloseFailEnum_39", "fi-fa-business", new Object[0]);
            case "40":
                return ResManager.loadKDString("未维护工作量，导致折旧不成功。", "MonthCloseFailEnum_40", "fi-fa-business", new Object[0]);
            case "41":
                return ResManager.loadKDString("记账", "MonthCloseFailEnum_41", "fi-fa-business", new Object[0]);
            // Code 42 covers two cases in one label: no applicable rule, or more than one rule.
            case "42":
                return ResManager.loadKDString("无适用规则或者存在多规则。", "MonthCloseFailEnum_42", "fi-fa-business", new Object[0]);
            case "43":
                return ResManager.loadKDString("凭证不平", "MonthCloseFailEnum_43", "fi-fa-business", new Object[0]);
            case "44":
                return ResManager.loadKDString("生成报错", "MonthCloseFailEnum_44", "fi-fa-business", new Object[0]);
            case "45":
                return ResManager.loadKDString("对账", "MonthCloseFailEnum_45", "fi-fa-business", new Object[0]);
            case "46":
                return ResManager.loadKDString("对账不平", "MonthCloseFailEnum_46", "fi-fa-business", new Object[0]);
        }
        // No current constant reaches this line, since codes 0 to 46 each have a case; it only
        // covers a constant added without one.
        return "";
    }


}
