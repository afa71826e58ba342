/*
 * lock and unlock take no arguments; an implementation gets its parameter when it is built.
 */
package kd.fi.fa.business.pclock.inter;

/**
 * 分锁：单据占用被锁基础资料，与其他分锁共存，与总锁互斥
 */
public interface PcChildLock {

    void lock();

    void unlock();
}
