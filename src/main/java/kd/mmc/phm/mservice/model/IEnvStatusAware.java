/*
 * Listener for a run's start, its progress in percent, its finish or failure, and for failures
 * during setup.
 */
package kd.mmc.phm.mservice.model;

/**
 * 计算环境状态监听
 */
public interface IEnvStatusAware {

	void onStart(CalcEnv env);

	void onFinish(CalcEnv env);

	void onFail(CalcEnv env);

	void initFail(String resId, Throwable e);

	void updateProgress(int percent);
}
