package com.android.internal.util;

/**
 * Stand-in for the framework's hidden {@code com.android.internal.util.Predicate}, which Fresco 1.7.1
 * names in its cache code and which the Android 15 framework no longer holds: a test on one value.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
