/*
 * Defines one error code for daily depreciation, whose message takes a single %s detail.
 */
package kd.fi.fa.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public interface DailyDepreError {

    ErrorCode DAILY_DEPRE_ERROR = FaErrorCodeUtil.create("DAILY_DEPRE_ERROR", ResManager.loadKDString("每日折旧发生错误“%s”。", "DailyDepreError_0", "fi-fa-business"));
}
