/*
 * Node identity, queue and log naming helpers for the calculation service, plus its error codes.
 * NODE_ID is read from the phm.node.id system property once, when the class loads, so a later
 * change to the property has no effect.
 */
package kd.mmc.phm.common.consts;

import kd.bos.exception.ErrorCode;

/**
 * 计算服务系统常量
 */
public class SysConsts {

	/** 本计算节点（实例）标识 */
	public static final String NODE_ID = System.getProperty("phm.node.id", "phm-node-1");

	/** 计算环境的控制队列名 */
	public static String createCtrlQueueName(String nodeId, String ctxId) {
		// Example: node n1 and context c7 give the fixed prefix followed by n1.c7, so two nodes
		// never share a queue for the same context.
		return "kd.mmc.phm.phm_ctrl_queue." + nodeId + "." + ctxId;
	}

	/** 计算日志中记录的计算标识 */
	public static String createCtrlMQId(String nodeId, String resId) {
		// PHMServiceUtils looks up the calculation log by this value built from NODE_ID and the
		// model id.
		return nodeId + "." + resId;
	}

	/**
	 * Error codes whose %s placeholders are filled from the message arguments when thrown.
	 */
	public static class Errors {
		public static final ErrorCode PARAMS_ERROR = new ErrorCode("PARAMS_ERROR", "params error: %s");
		public static final ErrorCode INDEX_NOT_INITED = new ErrorCode("INDEX_NOT_INITED", "index not inited.");
		public static final ErrorCode EMPTY_TABLE_JOIN_CONDITIONS = new ErrorCode("EMPTY_TABLE_JOIN_CONDITIONS", "empty table join conditions.");
		public static final ErrorCode WAIT_FAILED = new ErrorCode("WAIT_FAILED", "wait for response failed: %s");
		public static final ErrorCode CALC_STOPPED = new ErrorCode("CALC_STOPPED", "calculation stopped.");
	}
}
