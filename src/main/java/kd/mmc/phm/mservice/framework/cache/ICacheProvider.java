package kd.mmc.phm.mservice.framework.cache;

/**
 * String cache of one environment.
 */
public interface ICacheProvider {

    void putData(String key, String value);

    String getData(String key);

    void clearData();
}
