package edu.byu.lib.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes the in-memory maps that ObjectCache keeps in front of its table.
 */
public class Cache {

    /**
     * Creates a thread-safe map that drops its least recently used entry once it holds more than
     * maxElements entries. A get counts as a use.
     *
     * @param maxElements the most entries the map keeps
     * @return the new, empty map
     */
    public static <K, V> Map<K, V> createCache(final int maxElements) {
        // The third argument, true, orders entries by access, so the eldest entry is the least
        // recently used. Because a get reorders the map, even reads need the synchronized wrapper.
        return Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // This runs after each insert. With maxElements of 0 or less, the entry just put
                // is dropped at once.
                return size() > maxElements;
            }
        });
    }
}
