/*
 * One daily row of interest detail. The date is fixed at construction, while the opening balance
 * and lease liability payment are mutable doubles that start at 0.
 */
package kd.fi.fa.po;

import java.util.Date;

/**
 * 利息明细的一行（一天）
 */
public class InterestDetailRowPo {

    /**
     * The Date is stored and returned as given, so a change made through any reference to it also
     * shows in the row.
     */
    private final Date date;

    /**
     * 期初余额
     */
    private double beginBalance;

    /**
     * 租赁负债付款
     */
    private double leaseLiabPay;

    public InterestDetailRowPo(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public double getBeginBalance() {
        return beginBalance;
    }

    public void setBeginBalance(double beginBalance) {
        this.beginBalance = beginBalance;
    }

    public double getLeaseLiabPay() {
        return leaseLiabPay;
    }

    public void setLeaseLiabPay(double leaseLiabPay) {
        this.leaseLiabPay = leaseLiabPay;
    }
}
