package kd.fi.fa.business;

/**
 * 调拨类型，调拨单 dispatchtype 存的是常量名。
 * A：按账面价值调拨（清理收入取净额）；B：按评估价值调拨（清理收入取评估价值）。
 */
public enum DispatchtypeEnum {
    A,
    B
}
