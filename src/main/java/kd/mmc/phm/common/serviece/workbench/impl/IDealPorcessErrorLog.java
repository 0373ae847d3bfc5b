/*
 * Contract for handlers that resolve one process error log through dealError.
 */
package kd.mmc.phm.common.serviece.workbench.impl;

/**
 * 流程异常日志处理
 */
public interface IDealPorcessErrorLog {

	void dealError();
}
