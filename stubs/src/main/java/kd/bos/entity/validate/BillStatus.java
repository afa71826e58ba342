// Stand-in for the platform API, written from this project's callers: the bill status values.
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C, D
}
