/*
 * A mutable key made of org, depreciation use and period ids, filled through setters and compared
 * by value, so keys with equal ids land in the same hash map bucket.
 */
package kd.fi.fa.business.busyrecord;

import java.util.Objects;

/**
 * 每期变动表的分组键：组织、折旧用途、期间（按值相等）
 */
public class FaPeriodBusyChgKey {

    private Long orgId;

    private Long depreuseId;

    private Long periodId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getDepreuseId() {
        return depreuseId;
    }

    public void setDepreuseId(Long depreuseId) {
        this.depreuseId = depreuseId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    /**
     * Two keys are equal when all three ids match, and two null ids count as a match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FaPeriodBusyChgKey)) {
            return false;
        }
        FaPeriodBusyChgKey that = (FaPeriodBusyChgKey) o;
        return Objects.equals(orgId, that.orgId) && Objects.equals(depreuseId, that.depreuseId)
                && Objects.equals(periodId, that.periodId);
    }

    /**
     * Hashes the same three fields that equals compares, so changing one after the key goes into a
     * map loses it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(orgId, depreuseId, periodId);
    }
}
