// Stands in for the host platform: facts about this running instance.
package kd.bos.instance;

public class Instance {
	public static boolean isLightWeightDeploy() {
		return Boolean.getBoolean("phm.lightweight");
	}

	public static boolean isPausedServiceByMonitor() {
		return false;
	}
}
