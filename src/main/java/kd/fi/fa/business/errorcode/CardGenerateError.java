/*
 * Defines the error code for a source bill number that cannot be found; its message is localized
 * once, when the interface initializes.
 */
package kd.fi.fa.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 卡片相关错误码
 *
 */
public interface CardGenerateError {
    ErrorCode GET_SRC_BILLNO_ERROR = FaErrorCodeUtil.create("GET_SRC_BILLNO_ERROR", ResManager.loadKDString("获取不到源单据编码，请联系管理员。", "CardGenerateError_0", "fi-fa-business"));
}
