/*
 * Stores string values in the distributed sessionless cache named "mmc". The owning environment's
 * id is used as the cache type, so each environment's entries are kept apart from other
 * environments' entries and can be dropped together.
 */
package kd.mmc.phm.mservice.integrate.kdcloud;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.mmc.phm.mservice.framework.cache.ICacheProvider;

class KDCloudCacheProvider implements ICacheProvider {
    private KDCloudEnvProvider env;

    public KDCloudCacheProvider(KDCloudEnvProvider env) {
        this.env = env;
    }

	@Override
	public void putData(String key, String value) {
		DistributeSessionlessCache cache = CacheFactory
                .getCommonCacheFactory()
                .getDistributeSessionlessCache("mmc");
		// The id is read from the environment on each call, not copied at construction.
		cache.put(env.getEnvId(), key, value);
	}

	@Override
	public String getData(String key) {
		DistributeSessionlessCache cache = CacheFactory
                .getCommonCacheFactory()
                .getDistributeSessionlessCache("mmc");
		return (String)cache.get(env.getEnvId(), key);
	}

	@Override
	public void clearData() {
		DistributeSessionlessCache cache = CacheFactory
                .getCommonCacheFactory()
                .getDistributeSessionlessCache("mmc");
		// Removes every entry stored under this environment's id, and leaves other environments'
		// entries in place.
		cache.removeType(env.getEnvId());
	}
}
