/*
 * Generic business error code whose whole message is the single %s argument.
 */
package kd.mmc.phm.common.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * 业务错误码
 */
public class PHMErrorCode {

	public static final ErrorCode bizException = new ErrorCode("bizException", "%s");
}
