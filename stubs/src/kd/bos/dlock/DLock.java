// Stands in for the host platform: distributed locks. One process holds no lock of another, so there is nothing to unlock.
package kd.bos.dlock;

public class DLock {
	public static void forceUnlock(String key) {
	}
}
