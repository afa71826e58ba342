/*
 * Holds the three arguments that ResManager.loadKDString takes (default text, resource key and
 * resource group), so an enum constant can build its label inline.
 */
package kd.fi.fa.business.enums.rpt;

import kd.bos.dataentity.resource.ResManager;

/**
 * 获取本地化描述
 *
 */
class ResName {
    private String description; //描述
    private String resourceID; // 多语言编号，例如：FaRptSourceBillEnum_1
    private String systemType; // 系统类型：分别能代表一个系统的前缀，例如：fi-fa-business

    public ResName(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    // 获取本地化描述字符串
    public String loadKDString() {
        // Each call does a fresh lookup and caches nothing.
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
