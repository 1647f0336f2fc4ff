/*
 * A title view for search results that flattens the text to one line while keeping the match
 * highlight.
 */
package com.ralneza.android.memo.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.Log;

public class ListItemTitleTextView extends AppCompatTextView {
  public ListItemTitleTextView(Context context) {
    super(context);
  }

  public ListItemTitleTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ListItemTitleTextView(Context context, AttributeSet attrs,
                               int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Copies the text with each "\n" turned into a space. Since that keeps the length, the span
   * offsets read from builder stay valid on builder2. Only the first TextAppearanceSpan is carried
   * over; any other spans are dropped. A null argument throws at toString.
   */
  public void setSearchTitle(CharSequence charSequence) {
    Log.d("TEMP", "Get hightlight string = " + charSequence.toString());
    // Get highlighted string
    SpannableStringBuilder builder = new SpannableStringBuilder(charSequence);
    TextAppearanceSpan tSpans[] = builder.getSpans(0,
        builder.length(), TextAppearanceSpan.class);
    String titleString = charSequence.toString().replace("\n", " ");

    SpannableStringBuilder builder2 = new SpannableStringBuilder(titleString);
    if (tSpans.length > 0) {
      TextAppearanceSpan span = tSpans[0];
      int start = builder.getSpanStart(span);
      int end = builder.getSpanEnd(span);
      builder2.setSpan(span, start, end, 0);
    }
    setText(builder2);
  }


}
