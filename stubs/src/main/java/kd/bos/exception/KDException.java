// Stand-in for the platform API, written from this project's callers: the platform's unchecked exception with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(message(errorCode, args, cause), cause);
        this.errorCode = errorCode;
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    protected KDException(String message) {
        super(message);
        this.errorCode = null;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** The code's message, formatted with the arguments; a code's "%s" without arguments takes the cause's message. */
    static String message(ErrorCode errorCode, Object[] args, Throwable cause) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (msg == null) {
            return cause == null ? null : cause.getMessage();
        }
        if ((args == null || args.length == 0) && cause != null && msg.contains("%s")) {
            args = new Object[] {cause.getMessage()};
        }
        if (args != null && args.length > 0) {
            try {
                return String.format(msg, args);
            } catch (RuntimeException e) {
                return msg;
            }
        }
        return msg;
    }
}
