/*
 * Single point where ErrorCode objects are built, pairing a code with its message.
 */
package kd.fi.fa.business.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * 错误码构建
 */
public class FaErrorCodeUtil {

    public static ErrorCode create(String code, String message) {
        return new ErrorCode(code, message);
    }
}
