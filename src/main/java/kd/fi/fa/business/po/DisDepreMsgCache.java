/*
 * Holds extra per-message state for discrete depreciation: an enable switch, a lock-needed flag
 * and a set of card ids. It is Serializable because DisDepreMessage keeps one as a field.
 */
package kd.fi.fa.business.po;

import java.io.Serializable;
import java.util.Set;

/**
 * 离散模型计提消息
 *
 */
public class DisDepreMsgCache implements Serializable {

    private static final long serialVersionUID = 7068297602134170204L;

    /**
     * 启用离散计提开关
     */
    private boolean enabledisdepre = false;

    /**
     * 未入账实物卡片
     */
    private Set<Long> noEnterWkRealSet;


    /**
     * 需要加锁
     */
    private boolean needLock = false;

    public boolean isEnabledisdepre() {
        return enabledisdepre;
    }

    public void setEnabledisdepre(boolean enabledisdepre) {
        this.enabledisdepre = enabledisdepre;
    }

    /**
     * Returns the stored set itself, which is null until setNoEnterWkRealSet is called, so callers
     * must check for null.
     */
    public Set<Long> getNoEnterWkRealSet() {
        return noEnterWkRealSet;
    }

    public void setNoEnterWkRealSet(Set<Long> noEnterWkRealSet) {
        this.noEnterWkRealSet = noEnterWkRealSet;
    }

    public boolean isNeedLock() {
        return needLock;
    }

    public void setNeedLock(boolean needLock) {
        this.needLock = needLock;
    }

    @Override
    public String toString() {
        // An unset card set prints as "null".
        return "DisDepreMsgCache [enabledisdepre=" + enabledisdepre + ", noEnterWkRealSet=" + noEnterWkRealSet
            + ", needLock=" + needLock + "]";
    }


}
