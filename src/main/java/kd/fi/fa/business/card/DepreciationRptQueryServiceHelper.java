/*
 * Runs the full depreciation report query batch by batch. It gets batch keys from
 * DepreciationRptQueryServiceImpl, queries and processes each batch in turn, and unions the
 * results into one DataSet, flagging the last batch.
 */
package kd.fi.fa.business.card;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.fa.business.report.FaRptSortQueryService;
import kd.fi.fa.business.service.DepreciationRptQueryServiceImpl;
import kd.fi.fa.business.service.api.DepreciationRptQueryService;

public class DepreciationRptQueryServiceHelper {
	
	public static DataSet queryFullDepreciationData(String algoKey, ReportQueryParam queryParam, Object select) {
		DataSet result = null;
		DepreciationRptQueryService service = new DepreciationRptQueryServiceImpl(algoKey, queryParam, false, select);
		//查询分批依据
		DataSet batchByDataSet = service.getQueryBatchBy();
		// Counting on a copy leaves batchByDataSet available for the loop below.
		int batchNum = batchByDataSet.copy().count(FaRptSortQueryService.BATCH_ORG, false);
		int cnt = 0;
		for (Row row : batchByDataSet) {
			//是否最后一批
			boolean totalLastBatch = (++cnt == batchNum);
			DataSet batchDataSet = service.queryBatchData(row, totalLastBatch);
			batchDataSet = service.processRowData(batchDataSet);
			// If there are no batch rows, the method returns null.
			if (result == null) {
				result = batchDataSet;
			} else {
				result = result.union(batchDataSet);
			}
		}
		return result;
	}
}
