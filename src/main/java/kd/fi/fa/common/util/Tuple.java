/*
 * Immutable pair held in two public final fields; it defines no equals or hashCode of its own.
 */
package kd.fi.fa.common.util;

/**
 * 二元组
 */
public class Tuple<A, B> {

    public final A item1;

    public final B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
