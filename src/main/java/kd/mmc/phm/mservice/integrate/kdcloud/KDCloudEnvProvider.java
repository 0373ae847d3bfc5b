/*
 * Bundles the KDCloud implementations of mutex, message queue, cache, runner and status logging
 * for one environment id. The constructor builds each helper once, and the create methods return
 * those same instances instead of new ones, so all callers of one provider share them. The mutex,
 * cache and runner helpers receive this provider so they can read its id when they need it. One
 * log recorder serves as both the node and the environment status listener.
 */
package kd.mmc.phm.mservice.integrate.kdcloud;

import java.util.UUID;

import kd.mmc.phm.mservice.framework.IEnvProvider;
import kd.mmc.phm.mservice.framework.cache.ICacheProvider;
import kd.mmc.phm.mservice.framework.mq.IMQProvider;
import kd.mmc.phm.mservice.framework.mutex.IMutexProvider;
import kd.mmc.phm.mservice.framework.runner.ICalcRunner;
import kd.mmc.phm.mservice.model.IEnvStatusAware;
import kd.mmc.phm.mservice.model.INodeStatusAware;

public class KDCloudEnvProvider implements IEnvProvider {

    private KDCloudMQMutexProvider mutexProvider;

    private KDCloudMQProvider mqProvider;

    private KDCloudCacheProvider cacheProvider;

    private KDCloudRunner runner;

    private KDCloudLogRecorder logRecorder;

    /**
     * The random default is overwritten in the constructor before any helper is built, so the
     * helpers see the id that was passed in.
     */
    private String envId = UUID.randomUUID().toString();

    public KDCloudEnvProvider(String envId) {
        this.envId = envId;

        mutexProvider = new KDCloudMQMutexProvider(this);
        mqProvider = new KDCloudMQProvider();
        cacheProvider = new KDCloudCacheProvider(this);
        runner = new KDCloudRunner(this);
        logRecorder = new KDCloudLogRecorder();
    }

    @Override
    public String getEnvId() {
        return envId;
    }

    @Override
    public IMutexProvider createMutexProvider() {
        return mutexProvider;
    }

    @Override
    public IMQProvider createMQProvider() {
        return mqProvider;
    }

    @Override
    public ICacheProvider createCacheProvider() {
        return cacheProvider;
    }

    @Override
    public ICalcRunner createRunner() {
        return runner;
    }

    @Override
    public INodeStatusAware createNodeAware() {
        return logRecorder;
    }

    @Override
    public IEnvStatusAware createEnvAware() {
        return logRecorder;
    }
}
