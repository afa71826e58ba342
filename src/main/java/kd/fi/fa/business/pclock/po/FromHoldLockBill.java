/*
 * A mutable description of the expected current holder. The status list has no setter, so it is
 * filled through the list that the getter returns.
 */
package kd.fi.fa.business.pclock.po;

import java.util.ArrayList;
import java.util.List;

/**
 * 持锁单据来源：当前应持有锁的单据，以及被锁数据允许的当前业务状态（为空时不校验状态）
 */
public class FromHoldLockBill {

    private String fromHoldLockEntityName;
    private Long fromHoldLockDataId;
    /**
     * Never null, so callers can add to it directly; left empty, status checks are skipped.
     */
    private List<String> fromBizStatusList = new ArrayList<>(2);

    public String getFromHoldLockEntityName() {
        return fromHoldLockEntityName;
    }
    public void setFromHoldLockEntityName(String fromHoldLockEntityName) {
        this.fromHoldLockEntityName = fromHoldLockEntityName;
    }
    public Long getFromHoldLockDataId() {
        return fromHoldLockDataId;
    }
    public void setFromHoldLockDataId(Long fromHoldLockDataId) {
        this.fromHoldLockDataId = fromHoldLockDataId;
    }
    public List<String> getFromBizStatusList() {
        return fromBizStatusList;
    }
}
