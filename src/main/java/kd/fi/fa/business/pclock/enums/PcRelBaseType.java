package kd.fi.fa.business.pclock.enums;

/**
 * 单据引用被锁基础资料的方式：HEAD 单据头，ONEENTITY 单据体，UNSUPPORTED 不支持（由调用方给出）
 */
public enum PcRelBaseType {
    HEAD, ONEENTITY, UNSUPPORTED
}
