// Stand-in for the platform API, written from this project's callers: the platform's own error codes.
package kd.bos.exception;

public final class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("systemError", "%s");
    public static final ErrorCode sQL = new ErrorCode("sQL", "%s");

    private BosErrorCode() {
    }
}
