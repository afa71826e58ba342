/*
 * Parameter for generating interest details: a contract id fixed at construction, plus an optional
 * termination date set fluently afterwards.
 */
package kd.fi.fa.po;

import java.util.Date;

/**
 * 生成利息明细/摊销与计息的参数：租赁合同及退租日期
 */
public class GenInterestDetailParamPo {

    private final long contractId;

    private Date terminationDate;

    public GenInterestDetailParamPo(long contractId) {
        this.contractId = contractId;
    }

    /**
     * Returns this so the call can be chained onto the constructor. Until it is called,
     * getTerminationDate returns null.
     */
    public GenInterestDetailParamPo buildTerminationDate(Date terminationDate) {
        this.terminationDate = terminationDate;
        return this;
    }

    public long getContractId() {
        return contractId;
    }

    public Date getTerminationDate() {
        return terminationDate;
    }
}
