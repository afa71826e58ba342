package kd.fi.fa.business.pclock.enums;

/**
 * 锁类型：P 总锁，C 分锁
 */
public enum PcLockType {
    P, C
}
