package kd.fi.fa.business.model;

import java.util.Date;

/**
 * One lease contract to terminate: the contract, the termination date, the change mode of the clear
 * bill and, for a renewal, the end date of the new contract. An id of 0 means "not given".
 */
public class LeaseTerminationParam {

    private final long contractId;
    private final Date terminationDate;
    private final long changeModeId;
    private final Date renewalEndDate;

    public LeaseTerminationParam(long contractId, Date terminationDate, long changeModeId, Date renewalEndDate) {
        this.contractId = contractId;
        this.terminationDate = terminationDate;
        this.changeModeId = changeModeId;
        this.renewalEndDate = renewalEndDate;
    }

    public long getContractId() {
        return contractId;
    }
    public Date getTerminationDate() {
        return terminationDate;
    }
    public long getChangeModeId() {
        return changeModeId;
    }
    public Date getRenewalEndDate() {
        return renewalEndDate;
    }
}
