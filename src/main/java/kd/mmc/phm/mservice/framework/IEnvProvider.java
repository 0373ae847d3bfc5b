/*
 * PHMServiceUtils asks these create methods for the runner, control queue and cache each time it
 * needs them, rather than storing them.
 */
package kd.mmc.phm.mservice.framework;

import kd.mmc.phm.mservice.framework.cache.ICacheProvider;
import kd.mmc.phm.mservice.framework.mq.IMQProvider;
import kd.mmc.phm.mservice.framework.mutex.IMutexProvider;
import kd.mmc.phm.mservice.framework.runner.ICalcRunner;
import kd.mmc.phm.mservice.model.IEnvStatusAware;
import kd.mmc.phm.mservice.model.INodeStatusAware;

/**
 * A calculation environment: its id and the providers it runs with.
 */
public interface IEnvProvider {

    String getEnvId();

    IMutexProvider createMutexProvider();

    IMQProvider createMQProvider();

    ICacheProvider createCacheProvider();

    ICalcRunner createRunner();

    INodeStatusAware createNodeAware();

    IEnvStatusAware createEnvAware();
}
