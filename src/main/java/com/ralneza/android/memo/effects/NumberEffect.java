/*
 * Numbered list style: Effect walks the styled lines and restarts the count at 1 after every
 * unstyled line, and this subclass passes that number and the context into each NumberSpan.
 */
package com.ralneza.android.memo.effects;

import android.content.Context;

import com.ralneza.android.memo.span.NumberSpan;

/**
 * Numbers count 1, 2, 3 down consecutive lines of the list.
 */
public class NumberEffect extends Effect<Boolean, NumberSpan> {
    NumberEffect() {
        super(NumberSpan.class);
    }

    @Override
    protected NumberSpan newSpan(final Context context, final int number, final int indent,
                                 final boolean isEmptyText, final boolean isFirst,
                                 final boolean isLast) {
        return new NumberSpan(number, indent, isEmptyText, isFirst, isLast, context);
    }
}
