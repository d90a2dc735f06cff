/*
 * Stand-in for greenrobot's ObjectCache, which no registry serves: a thread-safe in-memory map with
 * the members that CachedWorkExecutor calls. Null values are kept like any other.
 */
package de.greenrobot.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ObjectCache<K, V> {
    private final Map<K, V> values = Collections.synchronizedMap(new HashMap<K, V>());

    public static <K, V> ObjectCache<K, V> create() {
        return new ObjectCache<K, V>();
    }

    public V get(K key) {
        return values.get(key);
    }

    public void put(K key, V value) {
        values.put(key, value);
    }

    public void clear() {
        values.clear();
    }
}
