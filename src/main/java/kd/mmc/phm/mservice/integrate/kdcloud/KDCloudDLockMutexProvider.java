/*
 * Mutex provider whose tryLock reports success for every request without checking anything. Its
 * release force-unlocks the key through DLock, and its notify does nothing.
 */
package kd.mmc.phm.mservice.integrate.kdcloud;

import kd.bos.dlock.DLock;
import kd.mmc.phm.mservice.framework.mutex.IMutexProvider;

class KDCloudDLockMutexProvider implements IMutexProvider {

    @Override
    public boolean tryLock(boolean isStrict, String mutexKey, boolean isWait) {
        return true;
    }

    @Override
    public void releaseLock(String mutexKey) {
        DLock.forceUnlock(mutexKey);
    }

    @Override
    public void notify(String mutexKey) {
    }
}
