// Stands in for the host platform: the platform's own error codes.
package kd.bos.exception;

public class BosErrorCode {
	public static final ErrorCode mqException = new ErrorCode("bos.mqException", "MQ error: %s");
}
