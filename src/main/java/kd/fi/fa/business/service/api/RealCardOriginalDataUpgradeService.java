/*
 * Implemented by RealCardOriginalDataUpgradeServiceImpl, where both methods share one distributed
 * lock key.
 */
package kd.fi.fa.business.service.api;

/**
 * @Description 升级实物卡片“原始数据”字段
 */
public interface RealCardOriginalDataUpgradeService {

    void executeUpgradeService();

    void unlockUpgradeLock();
}
