// Stands in for the hidden Android interface com.android.internal.util.Predicate, which Fresco 1.7.1
// refers to and the Android 15 jar no longer holds.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
