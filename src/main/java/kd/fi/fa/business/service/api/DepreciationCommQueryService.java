package kd.fi.fa.business.service.api;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 折旧统一数据查询接口
 */
public interface DepreciationCommQueryService {

    /**
     * orgId 组织ID
     * currencyId 币别ID
     * isAdjust 是否是调整单据
     * isRealPage 是否是新页面
     */

    DataSet getQueryData(ReportQueryParam queryParam,Object o, long orgId,long bizBookTypId,long reportCurrencyId,long currencyId,boolean isAdjust, boolean isRealPage,boolean showPeriod);
}
