// Stand-in for the host platform: the platform's error codes.
package kd.bos.exception;

public final class BosErrorCode {

    public static final ErrorCode fulltextException = new ErrorCode("bos.fulltextException", "%s");

    private BosErrorCode() {
    }
}
