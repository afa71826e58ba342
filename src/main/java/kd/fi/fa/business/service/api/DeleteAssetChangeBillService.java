/*
 * Declares deletion of asset change bills chosen by source ids or by bill ids, each also in an
 * IgnoreRight variant, returning OperationResult.
 */
package kd.fi.fa.business.service.api;

import java.util.Set;

import kd.bos.entity.operate.result.OperationResult;

public interface DeleteAssetChangeBillService {


    OperationResult deleteBySourceIds(Set<Long> sourceIds);

    OperationResult deleteBySourceIdsIgnoreRight(Set<Long> sourceIds);

    OperationResult deleteByIds(Set<Long> ids);

    OperationResult deleteByIdsIgnoreRight(Set<Long> ids);
}
