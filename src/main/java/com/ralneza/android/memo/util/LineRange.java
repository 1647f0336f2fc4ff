package com.ralneza.android.memo.util;

import android.widget.EditText;

import java.io.Serializable;

/**
 * A range of text offsets, start inclusive and end exclusive unless the range is empty.
 */
public class LineRange implements Serializable {
    private final int start;
    private final int end;

    public LineRange(final int start, final int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * The view's current selection, ordered so that start is never past end.
     */
    public LineRange(final EditText editText) {
        this(Math.min(editText.getSelectionStart(), editText.getSelectionEnd()),
                Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean isEmpty() {
        return start == end;
    }

    /**
     * An empty range (a cursor) includes its end, so the cursor's own line counts; a selection
     * ends before its end offset.
     */
    public boolean isEndInclusive() {
        return isEmpty();
    }
}
