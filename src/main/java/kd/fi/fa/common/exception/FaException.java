/*
 * Unchecked exception that carries either a message or a wrapped cause, so callers need no throws
 * clause.
 */
package kd.fi.fa.common.exception;

/**
 * 固定资产业务异常（非受检）
 */
public class FaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FaException(String message) {
        super(message);
    }

    public FaException(Throwable cause) {
        super(cause);
    }
}
