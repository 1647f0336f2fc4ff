/*
 * Bullet list style: Effect chooses the lines and their flags, and this subclass only builds a
 * BulletSpan, ignoring the context and the line's number since bullets show no count.
 */
package com.ralneza.android.memo.effects;

import android.content.Context;

import com.ralneza.android.memo.span.BulletSpan;

public class BulletEffect extends Effect<Boolean, BulletSpan> {
    BulletEffect() {
        super(BulletSpan.class);
    }

    @Override
    protected BulletSpan newSpan(final Context context, final int number, final int indent,
                                 final boolean isEmptyText, final boolean isFirst,
                                 final boolean isLast) {
        return new BulletSpan(indent, isEmptyText, isFirst, isLast);
    }
}
