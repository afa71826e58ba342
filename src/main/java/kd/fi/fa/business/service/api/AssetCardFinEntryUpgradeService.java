/*
 * Declares two no-argument void operations that implementations supply: executeUpgradeService and
 * unlockUpgradeLock.
 */
package kd.fi.fa.business.service.api;

/**
 * @Description 升级资产卡片财务分录
 */
public interface AssetCardFinEntryUpgradeService {

    void executeUpgradeService();

    void unlockUpgradeLock();
}
