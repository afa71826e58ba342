/*
 * Exposes a single no-argument upgrade call that returns nothing to the caller.
 */
package kd.fi.fa.business.service.api;

/**
 * 更新资产变动单卡片标识升级接口
 */
public interface FaBillUpdateCardMasterIdUpgradeService {

    void executeUpgradeService();
}
