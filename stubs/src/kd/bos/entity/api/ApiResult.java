// Stands in for the host platform: the result of an API call, serialised as {success, data, message, errorCode}.
package kd.bos.entity.api;

public class ApiResult {
	private boolean success;
	private Object data;
	private String message;
	private String errorCode;

	public static ApiResult success(Object data) {
		ApiResult r = new ApiResult();
		r.success = true;
		r.data = data;
		return r;
	}

	public static ApiResult fail(String message) {
		ApiResult r = new ApiResult();
		r.message = message;
		return r;
	}

	public static ApiResult ex(Throwable e) {
		ApiResult r = fail(e.getMessage());
		r.errorCode = e.getClass().getName();
		return r;
	}

	public boolean getSuccess() {
		return success;
	}

	public Object getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
