/*
 * Callback through which an implementer receives a MemoImageSpan in onResult.
 */
package com.ralneza.android.memo.listener;

import com.ralneza.android.memo.span.MemoImageSpan;

public interface NoteCallback {
    void onResult(MemoImageSpan imageSpan);
}
