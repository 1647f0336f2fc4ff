package com.ralneza.android.memo.effects;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;

import com.ralneza.android.memo.span.MarkerSpan;
import com.ralneza.android.memo.util.DensityUtil;
import com.ralneza.android.memo.util.LineRange;
import com.ralneza.android.memo.util.LineSpan;
import com.ralneza.android.memo.view.EditTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list style put on whole lines: one span of type C a line, spanning the line with its line
 * break, built as SpanConverter.buildSpan builds it.
 */
public abstract class Effect<V, C extends MarkerSpan<V>> {
    private final Class<C> spanType;

    protected Effect(final Class<C> spanType) {
        this.spanType = spanType;
    }

    /**
     * @param number the line's place in its list, counted from 1
     */
    protected abstract C newSpan(Context context, int number, int indent, boolean isEmptyText,
                                 boolean isFirst, boolean isLast);

    /**
     * Puts the style on the lines of the editor's selection (value true) or takes it off them.
     */
    public void apply(final EditTextView editor, final V value) {
        final LineRange selected = editor.getParagraphsInSelection();
        final List<LineSpan> lines = editor.getParagraphs();
        final boolean[] styled = findStyledLines(editor.getText(), lines);
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).overlaps(selected)) {
                styled[i] = Boolean.TRUE.equals(value);
            }
        }
        setSpans(editor, lines, styled);
    }

    public List<MarkerSpan<V>> find(final Spannable text, final LineRange range,
                                    final MatchMode mode) {
        final List<MarkerSpan<V>> found = new ArrayList<>();
        for (final C span : text.getSpans(0, text.length(), spanType)) {
            if (liesOn(text, span, range)) {
                found.add(span);
            }
        }
        return found;
    }

    /**
     * Gives every line that holds a span of this style one span of its own, numbered anew.
     */
    void refresh(final EditTextView editor) {
        final List<LineSpan> lines = editor.getParagraphs();
        setSpans(editor, lines, findStyledLines(editor.getText(), lines));
    }

    /**
     * An empty range (the empty last line) holds only a span that starts on it.
     */
    private static boolean liesOn(final Spanned text, final Object span, final LineRange range) {
        final int start = text.getSpanStart(span);
        final int end = text.getSpanEnd(span);
        return range.isEmpty() ? start == range.getStart()
                : start < range.getEnd() && end > range.getStart();
    }

    private boolean[] findStyledLines(final Spannable text, final List<LineSpan> lines) {
        final boolean[] styled = new boolean[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            styled[i] = !find(text, lines.get(i), MatchMode.EXACT).isEmpty();
        }
        return styled;
    }

    private void setSpans(final EditTextView editor, final List<LineSpan> lines,
                          final boolean[] styled) {
        final Spannable text = editor.getText();
        for (final C span : text.getSpans(0, text.length(), spanType)) {
            text.removeSpan(span);
        }
        final int indent = DensityUtil.getIconSizePx();
        int number = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (!styled[i]) {
                number = 0;
                continue;
            }
            final LineSpan line = lines.get(i);
            final boolean isFirst = number == 0;
            final boolean isLast = i == lines.size() - 1 || !styled[i + 1];
            number++;
            // The flags SpanConverter.buildSpan gives: the text's last line takes what is typed
            // at its end, a lone or empty last line at both ends.
            int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
            if (line.getLast()) {
                flags = line.isEmpty() || line.getFirst() ? Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        : Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
            }
            text.setSpan(newSpan(editor.getContext(), number, indent, line.isEmpty(), isFirst,
                    isLast), line.getStart(), line.getEnd(), flags);
        }
    }
}
