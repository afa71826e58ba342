/*
 * Subclasses build one LeaseContractData for each contract to be created.
 */
package kd.fi.fa.business.lease.convert;

import java.util.List;

/**
 * 租赁合同转换器：把来源数据转换为生成新租赁合同的数据，由 LeaseContractGenerator 生成合同
 */
public abstract class AbstractLeaseContractConverter {

    public abstract List<LeaseContractData> convert();
}
