package kd.mmc.phm.mservice.framework.mutex;

/**
 * Mutex by key; notify wakes a waiter of the key.
 */
public interface IMutexProvider {

    boolean tryLock(boolean isStrict, String mutexKey, boolean isWait);

    void releaseLock(String mutexKey);

    void notify(String mutexKey);
}
