/*
 * Splits a text into line spans, each covering a line plus its terminator, and maps between
 * character positions and line indices. The constructor fills the list once, and the lookups read
 * lineCount and that list, clamping out-of-range input.
 */
package com.ralneza.android.memo.util;

import android.text.Spanned;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextLines implements Serializable {

    /**
     * "\r\n" is tried first, so a Windows line ending counts as one break.
     */
    private static final Pattern LINE_BREAK = Pattern.compile("\\r\\n|\\r|\\n");
    private int lineCount = 0;
    private final ArrayList<LineSpan> lines = new ArrayList<LineSpan>();

    /**
     * record each line span
     * 
     * @param text: Spanned
     */
    public TextLines(final Spanned text) {
        // A null text leaves lineCount 0 and no spans.
        if (text != null) {
            final String textStr = text.toString();
            lineCount = 1;
            final Matcher matcher = LINE_BREAK.matcher(textStr);
            int lineStart = 0;
            int lineEnd;
            while (matcher.find()) {
                lineEnd = matcher.end();
                lines.add(new LineSpan(lineStart, lineEnd, lineCount == 1, false));

                lineStart = lineEnd;
                lineCount++;

            }

            // The loop always leaves one span fewer than lineCount, so the tail is always added.
            // For example, "ab\ncd" gives [0,3) and [3,5), and "ab\n" gives [0,3) and an empty
            // last span [3,3).
            if (lines.size() < lineCount) {
                lines.add(new LineSpan(lineStart, textStr.length(), lineCount == 1, true));
            }
        }
    }

    public int getLineIndex(final int position) {
        int lineIndex = 0;
        for (; lineIndex < lineCount; lineIndex++) {
            // A position equal to a line's end belongs to the next line. Positions past the text
            // map to the last line, and with no lines the result is -1.
            if (position < lines.get(lineIndex).getEnd()) {
                break;
            }
        }

        lineIndex = Math.max(0, lineIndex);
        lineIndex = Math.min(lineIndex, lines.size() - 1);
        return lineIndex;
    }

    /**
     * @return Returns the lines.
     */
    public ArrayList<LineSpan> getLines() {
        return lines;
    }

    public int getLineStart(final int line) {
        int start = 0;
        if (lineCount != 0 && line >= 0) {
            if (line < lineCount) {
                start = lines.get(line).getStart();
            } else {
                start = lines.get(lineCount - 1).getEnd() - 1;
            }
        }
        return start;
    }

    public int getLineEnd(final int line) {
        int end = 0;
        if (lineCount != 0 && line >= 0) {
            if (line < lineCount) {
                end = lines.get(line).getEnd();
            } else {
                end = lines.get(lineCount - 1).getEnd() - 1;
            }
        }
        return end;
    }

    @Override
    public String toString() {
        final StringBuilder s = new StringBuilder();
        int lineNum = 1;
        for (final LineSpan line : lines) {
            s.append(lineNum++).append(": ").append(line.getStart()).append("-").append(line.getEnd()).append(line.getLast() ? "" : ", ");

        }
        return s.toString();
    }
}
