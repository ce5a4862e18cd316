package cyvalor;

/**
 * A record held in the CyvaLor heap: key, value, partition and the run flag it belongs to.
 */
public class HeapEntry<K, V> {
	private final K key;
	private final V value;
	private final int partition;
	private boolean active;

	/**
	 * active is unboxed into a primitive field, so a null flag throws NullPointerException here
	 * and in setActive.
	 */
	public HeapEntry(K key, V value, int partition, Boolean active) {
		this.key = key;
		this.value = value;
		this.partition = partition;
		this.active = active;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	public int getPartition() {
		return partition;
	}

	/**
	 * Boxed through Boolean.valueOf, so == against another canonical Boolean compares the flags.
	 */
	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
}
