/*
 * Holds clear-related error codes as constants, each built once through FaErrorCodeUtil with a
 * localized message.
 */
package kd.fi.fa.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 清理相关错误码
 *
 */
public interface ClearErrorCode {
    ErrorCode NO_ASSETBOOK = FaErrorCodeUtil.create("NO_ASSETBOOK", ResManager.loadKDString("核算组织未设置资产账簿。", "ClearErrorCode_0", "fi-fa-business"));
}
