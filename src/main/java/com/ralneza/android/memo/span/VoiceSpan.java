/*
 * Clickable span with an empty click handler, so a tap on it does nothing.
 */
package com.ralneza.android.memo.span;

import android.text.style.ClickableSpan;
import android.view.View;

public class VoiceSpan extends ClickableSpan {
    @Override
    public void onClick(View view) {

    }
}
