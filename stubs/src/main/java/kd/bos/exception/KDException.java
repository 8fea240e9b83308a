// Stand-in for the host platform: the platform's base runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    /**
     * An error of that code; a Throwable among the arguments is the cause.
     */
    public KDException(ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                initCause((Throwable) arg);
            }
        }
    }
}
