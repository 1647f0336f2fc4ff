package com.ralneza.android.memo.effects;

import com.ralneza.android.memo.view.EditTextView;

public final class Effects {
    public static final BulletEffect BULLET = new BulletEffect();
    public static final NumberEffect NUMBER = new NumberEffect();
    public static final DashEffect DASH = new DashEffect();

    /**
     * Brings the list spans in line with the lines as they are now: one span a line, numbers
     * counted again.
     */
    public static void refresh(final EditTextView editor) {
        BULLET.refresh(editor);
        NUMBER.refresh(editor);
        DASH.refresh(editor);
    }
}
