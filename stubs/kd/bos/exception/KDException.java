/* Stand-in for the platform's exception: carries an error code and formats the code's message with its arguments. */
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        try {
            return String.format(errorCode.getMessage(), args);
        } catch (IllegalFormatException e) {
            return errorCode.getMessage();
        }
    }
}
