/*
 * Spans that can produce their own duplicate; SpanConverter collects and serializes spans by this
 * type.
 */
package com.ralneza.android.memo.span;

public interface CopyableSpan<V> {
    public CopyableSpan<V> copy();
}
