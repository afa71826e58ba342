/*
 * Gives each asset business status a string code and turns that code into a localized display
 * label through ResManager. The code is stored in the field called name, but getBizStatusEnum
 * compares against the constant's identifier, so the two methods key on different strings. The
 * constants ext_02 to ext_50 carry codes 27 to 75 and have no label.
 */
package kd.fi.fa.business;

import kd.bos.dataentity.resource.ResManager;

public enum BizStatusEnum {

    /**
     * Codes are strings, not numbers, so callers compare them with equals. They run consecutively
     * except for WHOLEALLO, which uses "122".
     */
    ADD("0"), // 新增
    READY("1"), // 就绪
    CHG("2"), // 变更
    CHG_ORIGINALVAL("3"), // 变更原值
    CHG_USEDEPT("4"), // 变更使用部门
    CHG_PERIOD("5"), // 变更使用期间
    CHG_ASSETCAT("6"), // 变更资产类别
    CHG_USESTATUS("7"), // 变更使用状态
    DEPRE("8"), // 折旧
    CLEAR_ALL("9"), // 完全清理
    CLEAR_PART("10"), // 部分清理
    DISPATCH("11"), // 调拨
    SPLIT("12"), // 拆分
    COMBIN("13"), // 组合
    DELETE("14"), // 作废
    TRANSFERING("15"), // 移交中
    DRAWBACKING("16"), // 退库中
    SIGNED("17"), // 已签收
    DEVALUE("18"), // 减值
    DEPREADJUST("19"), // 折旧调整
    RECALCULATE("20"), // 重估
    COLLECTING("21"), // 领用中
    MERGING("22"), // 合并中
    /**
     * "122" is a different string from "22" and "12", so it does not clash with MERGING or SPLIT
     * in the switch of getName.
     */
    WHOLEALLO("122"), // 整体调拨
    PARTALLO("23"),// 部分调拨
    ALLSCRAP("24"),//完全报废中
    PRARSCRAP("25"),//部分报废中
    RESTARTING("26"),//重启
    /**
     * These are extension slots. getName has no case for codes 27 to 75, so each of these
     * constants gets the empty string as its label.
     */
    ext_02("27"),
    ext_03("28"),
    ext_04("29"),
    ext_05("30"),
    ext_06("31"),
    ext_07("32"),
    ext_08("33"),
    ext_09("34"),
    ext_10("35"),
    ext_11("36"),
    ext_12("37"),
    ext_13("38"),
    ext_14("39"),
    ext_15("40"),
    ext_16("41"),
    ext_17("42"),
    ext_18("43"),
    ext_19("44"),
    ext_20("45"),
    ext_21("46"),
    ext_22("47"),
    ext_23("48"),
    ext_24("49"),
    ext_25("50"),
    ext_26("51"),
    ext_27("52"),
    ext_28("53"),
    ext_29("54"),
    ext_30("55"),
    ext_31("56"),
    ext_32("57"),
    ext_33("58"),
    ext_34("59"),
    ext_35("60"),
    ext_36("61"),
    ext_37("62"),
    ext_38("63"),
    ext_39("64"),
    ext_40("65"),
    ext_41("66"),
    ext_42("67"),
    ext_43("68"),
    ext_44("69"),
    ext_45("70"),
    ext_46("71"),
    ext_47("72"),
    ext_48("73"),
    ext_49("74"),
    ext_50("75");

    /**
     * Holds the code, such as "8", not the label. Enum.name() still returns the identifier, such
     * as "DEPRE".
     */
    private final String name;

    private BizStatusEnum(String name) {
        this.name = name;
    }

    /**
     * Switches on the code and passes three things to ResManager.loadKDString: the Chinese label,
     * a resource key and the fi-fa-business resource group. A code with no case falls through to
     * the empty string.
     */
    public String getName() {
        switch (name) {
        case "0":
            return ResManager.loadKDString("新增", "BizStatusEnum_0", "fi-fa-business", new Object[0]);
        case "1":
            return ResManager.loadKDString("就绪", "BizStatusEnum_1", "fi-fa-business", new Object[0]);
        case "2":
            return ResManager.loadKDString("变更", "BizStatusEnum_2", "fi-fa-business", new Object[0]);
        case "3":
            return ResManager.loadKDString("变更原值", "BizStatusEnum_3", "fi-fa-business", new Object[0]);
        case "4":
            return ResManager.loadKDString("变更使用部门", "BizStatusEnum_4", "fi-fa-business", new Object[0]);
        case "5":
            return ResManager.loadKDString("变更使用期间", "BizStatusEnum_5", "fi-fa-business", new Object[0]);
        case "6":
            return ResManager.loadKDString("变更资产类别", "BizStatusEnum_6", "fi-fa-business", new Object[0]);
        case "7":
            return ResManager.loadKDString("变更使用状态", "BizStatusEnum_7", "fi-fa-business", new Object[0]);
        case "8":
            return ResManager.loadKDString("折旧", "BizStatusEnum_8", "fi-fa-business", new Object[0]);
        case "9":
            return ResManager.loadKDString("完全清理", "BizStatusEnum_9", "fi-fa-business", new Object[0]);
        case "10":
            return ResManager.loadKDString("部分清理", "BizStatusEnum_10", "fi-fa-business", new Object[0]);
        case "11":
            return ResManager.loadKDString("调拨", "BizStatusEnum_11", "fi-fa-business", new Object[0]);
        case "12":
            return ResManager.loadKDString("拆分", "BizStatusEnum_12", "fi-fa-business", new Object[0]);
        case "13":
            return ResManager.loadKDString("组合", "BizStatusEnum_13", "fi-fa-business", new Object[0]);
        case "14":
            return ResManager.loadKDString("作废", "BizStatusEnum_14", "fi-fa-business", new Object[0]);
        case "15":
            return ResManager.loadKDString("移交中", "BizStatusEnum_15", "fi-fa-business", new Object[0]);
        case "16":
            return ResManager.loadKDString("退库中", "BizStatusEnum_16", "fi-fa-business", new Object[0]);
        case "17":
            return ResManager.loadKDString("已签收", "BizStatusEnum_17", "fi-fa-business", new Object[0]);
        case "18":
            return ResManager.loadKDString("减值", "BizStatusEnum_18", "fi-fa-business", new Object[0]);
        case "19":
            return ResManager.loadKDString("折旧调整", "BizStatusEnum_19", "fi-fa-business", new Object[0]);
        case "20":
            return ResManager.loadKDString("重估", "BizStatusEnum_20", "fi-fa-business", new Object[0]);
        case "21":
            return ResManager.loadKDString("领用中", "BizStatusEnum_21", "fi-fa-business", new Object[0]);
        case "22":
            return ResManager.loadKDString("合并中", "BizStatusEnum_22", "fi-fa-business", new Object[0]);
        // From here the key suffix runs one ahead of the code. WHOLEALLO ("122") uses key
        // BizStatusEnum_23, PARTALLO ("23") uses BizStatusEnum_24, and so on up to RESTARTING
        // ("26") with BizStatusEnum_27. Changing a key here changes which translation is loaded.
        case "122":
            return ResManager.loadKDString("整体调拨", "BizStatusEnum_23", "fi-fa-business", new Object[0]);
        case "23":
            return ResManager.loadKDString("部分调拨", "BizStatusEnum_24", "fi-fa-business", new Object[0]);
        case "24":
            return ResManager.loadKDString("完全报废中", "BizStatusEnum_25", "fi-fa-business", new Object[0]);
        case "25":
            return ResManager.loadKDString("部分报废中", "BizStatusEnum_26", "fi-fa-business", new Object[0]);
        case "26":
            return ResManager.loadKDString("重启", "BizStatusEnum_27", "fi-fa-business", new Object[0]);
        }
        // Only ext_02 to ext_50 reach this line, because every other constant (codes 0 to 26 and
        // 122) has a case above.
        return "";
    }

    /**
     * Matches Enum.name(), the identifier, exactly. "CHG_USEDEPT" returns CHG_USEDEPT, while the
     * code "4", any unknown string or null returns null.
     */
    public static BizStatusEnum getBizStatusEnum(String bizStatus) {
        for (BizStatusEnum bizStatusEnum : BizStatusEnum.values()) {
            if (bizStatusEnum.name().equals(bizStatus)) {
                return bizStatusEnum;
            }
        }
        return null;
    }

}
