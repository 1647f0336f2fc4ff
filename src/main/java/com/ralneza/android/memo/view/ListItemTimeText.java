/*
 * A TextView that displays a millisecond timestamp formatted by DateUtil.formatDisplayDate with
 * the view's own context; its constructors just forward to TextView.
 */
package com.ralneza.android.memo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralneza.android.memo.util.DateUtil;

public class ListItemTimeText extends TextView {
  public ListItemTimeText(Context context) {
    super(context);
  }

  public ListItemTimeText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ListItemTimeText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public ListItemTimeText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * The time is in epoch milliseconds; the displayed text is replaced on every call.
   */
  public void setTime(long time) {
    this.setText(DateUtil.formatDisplayDate(getContext(), time));
  }

}
