/*
 * Names the data access modes; ORM is the only constant declared.
 */
package kd.fi.fa.business;

/**
 * 数据访问方式
 */
public enum DBTypeEnum {
    ORM
}
