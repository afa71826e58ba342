package kd.fi.fa.business.operate;

/**
 * A fixed-asset bill's audit and unaudit effect on the cards.
 */
public interface IFaOpCmd {

    void doAudit();

    void doUnaudit();
}
