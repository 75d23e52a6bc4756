package edu.byu.lib.util;

import java.util.Map;

/**
 * {@link Map} interface that allows providing a default value to be returned if
 * the key is not found.
 */
@Deprecated
public interface DefaultMap<K, V> extends Map<K, V> {

    /**
     * Gets the value at {@code key} or returns {@code defaultValue} if null or
     * non-existent.
     * 
     * @param key
     *            the key to get
     * @param defaultValue
     *            the default value to return
     * 
     * @return the value that is either not null or {@code defaultValue}
     */
    public V get(Object key, V defaultValue);
}
