/*
 * Pair whose key and value are read directly as final fields that cannot be reassigned.
 */
package kd.mmc.phm.mservice.model;

/**
 * 键值对
 */
public class KV<K, V> {

	public final K key;

	public final V value;

	public KV(K key, V value) {
		this.key = key;
		this.value = value;
	}
}
