/*
 * Interface whose batch function maps a list of elements to results.
 */
package edu.byu.lib.util;

import java.util.List;

@Deprecated
@FunctionalInterface
public interface BatchRunnable<E, V> {
    public List<V> run(List<E> elements);
}
