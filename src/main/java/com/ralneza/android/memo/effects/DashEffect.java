package com.ralneza.android.memo.effects;

import android.content.Context;

import com.ralneza.android.memo.span.DashSpan;

/**
 * The tool panel's dash button: a dash list (DashSpan, stored as state 6).
 */
public class DashEffect extends Effect<Boolean, DashSpan> {
    DashEffect() {
        super(DashSpan.class);
    }

    @Override
    protected DashSpan newSpan(final Context context, final int number, final int indent,
                               final boolean isEmptyText, final boolean isFirst,
                               final boolean isLast) {
        return new DashSpan(indent, isEmptyText, isFirst, isLast);
    }
}
