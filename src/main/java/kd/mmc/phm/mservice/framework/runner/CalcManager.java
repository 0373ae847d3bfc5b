/*
 * Keeps two static concurrent maps shared across the process: environments keyed by env id, and
 * event managers keyed by event id. Consumers look up their target here, so an entry must be
 * registered before its messages arrive. A lookup of an absent or removed id returns null, and
 * registering an id again replaces the earlier entry.
 */
package kd.mmc.phm.mservice.framework.runner;

import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.phm.mservice.framework.IEnvProvider;
import kd.mmc.phm.mservice.framework.mq.IEventManager;

/**
 * Registry of the running environments (by model id) and of the event managers (by event id).
 */
public class CalcManager {

    private static final ConcurrentHashMap<String, IEnvProvider> envs = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, IEventManager> eventManagers = new ConcurrentHashMap<>();

    public static void regist(String envId, IEnvProvider env) {
        envs.put(envId, env);
    }

    public static IEnvProvider get(String envId) {
        return envs.get(envId);
    }

    public static IEnvProvider remove(String envId) {
        return envs.remove(envId);
    }

    public static void registEventManager(IEventManager eventManager) {
        eventManagers.put(eventManager.getEventId(), eventManager);
    }

    public static IEventManager getEventManager(String eventId) {
        return eventManagers.get(eventId);
    }

    public static void removeEventManager(String eventId) {
        eventManagers.remove(eventId);
    }
}
