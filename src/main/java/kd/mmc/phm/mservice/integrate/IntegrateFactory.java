/*
 * Creates the environment provider for a given id, always backed by the KDCloud implementation.
 */
package kd.mmc.phm.mservice.integrate;

import kd.mmc.phm.mservice.framework.IEnvProvider;
import kd.mmc.phm.mservice.integrate.kdcloud.KDCloudEnvProvider;

public class IntegrateFactory {
    public static IEnvProvider createEnv(String envId) {
        return new KDCloudEnvProvider(envId);
    }
}
