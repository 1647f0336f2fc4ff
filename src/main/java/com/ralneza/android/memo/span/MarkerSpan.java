/*
 * Empty marker interface that tags the list and checkbox spans; it declares no methods.
 */
package com.ralneza.android.memo.span;

public interface MarkerSpan<V> {
}
