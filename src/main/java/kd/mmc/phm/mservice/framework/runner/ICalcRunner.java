/*
 * Runs one environment's calculations. start and reCalc take the start and refresh events passed
 * on by the control consumer. The status and latest finish time report its state, results are
 * cached or saved as snapshots by filters and user id, and runTask runs named work for it.
 */
package kd.mmc.phm.mservice.framework.runner;

import java.io.Serializable;
import java.util.HashMap;

import kd.mmc.phm.mservice.framework.mq.event.RefreshEvent;
import kd.mmc.phm.mservice.framework.mq.event.StartEvent;
import kd.mmc.phm.mservice.model.status.StatusSummary;

/**
 * Runs the calculations of one environment.
 */
public interface ICalcRunner {

    void start(StartEvent evt);

    void reCalc(RefreshEvent evt);

    void refreshStatus(StatusSummary status);

    StatusSummary getStatus();

    void cacheLatestResult(String key, HashMap<String, Serializable> filters);

    void saveLatestSnapshot(String userId, HashMap<String, Serializable> filters);

    void deleteLastSnapshot(String userId);

    long getLatestFinishTime();

    void runTask(String name, Runnable runnable);

    void shutdown();
}
