/*
 * init must be called before lock or unlock, which take no arguments and act on the parameter
 * passed to init.
 */
package kd.fi.fa.business.pclock.inter;

import kd.fi.fa.business.pclock.po.PcParentLockParameter;

/**
 * 总锁：把被锁基础资料从来源持锁单据转给目标持锁单据
 */
public interface PcParentLock {

    void init(PcParentLockParameter parameter);

    void lock();

    void unlock();
}
