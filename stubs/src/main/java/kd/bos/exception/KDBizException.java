// Stand-in for the platform API, written from this project's callers: the business-rule exception the code throws to stop an operation.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(null, errorCode, args);
    }
}
