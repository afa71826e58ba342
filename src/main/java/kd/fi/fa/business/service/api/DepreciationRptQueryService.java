/*
 * Declares shared report steps: a DataSet of batching fields, a batch query per row, and
 * post-processing of results.
 */
package kd.fi.fa.business.service.api;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * @Description 折旧报表共同实现的方法
 */
public interface DepreciationRptQueryService {


    /**
     * 获取共同数据集分页的字段
     */
    DataSet getQueryBatchBy();

    /**
     * 处理结果集
     */
    DataSet processRowData(DataSet resultSet);

    DataSet queryBatchData(Row row, boolean isJustOrg);
}
