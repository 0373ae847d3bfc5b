// Stands in for the host platform: unchecked business exception.
package kd.bos.exception;

public class KDBizException extends KDException {
	public KDBizException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
	}

	public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}

	public KDBizException(String message) {
		super(message);
	}
}
