// Stands in for the host platform: unchecked exception whose message is its error code's pattern formatted with the args.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private final ErrorCode errorCode;
	private final Object[] args;

	public KDException(ErrorCode errorCode, Object... args) {
		this(null, errorCode, args);
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(errorCode == null ? null : errorCode.getMessage(), cause);
		this.errorCode = errorCode;
		this.args = args;
	}

	public KDException(String message) {
		super(message);
		this.errorCode = null;
		this.args = null;
	}

	@Override
	public String getMessage() {
		if (errorCode == null) {
			return super.getMessage();
		}
		try {
			return String.format(errorCode.getMessage(), args);
		} catch (RuntimeException e) {
			return super.getMessage();
		}
	}
}
