/*
 * Holds a line range that also records whether it is the first or last line of a text. Its overlap
 * test treats an empty range as inside only when it starts before this range's end. On the last
 * line, an empty range at the very end also counts.
 */
package com.ralneza.android.memo.util;

@SuppressWarnings("serial")
public class LineSpan extends LineRange {
	private final boolean first;
	private final boolean last;

	public LineSpan(final int start, final int end, final boolean isFirst, final boolean isLast) {
		super(start, end);
		this.first = isFirst;
		this.last = isLast;
	}

	public boolean getFirst() {
		return this.first;
	}

	public boolean getLast() {
		return this.last;
	}

	public boolean overlaps(final LineRange other) {
		boolean overlaps = false;
		if (other != null) {
			if (other.isEmpty()) {
				final boolean left = other.getStart() >= this.getStart() && other.getEnd()
						< this.getEnd();
				final boolean right = other.getStart() >= this.getStart() && other.getEnd()
						<= this.getEnd() && this.last;
				if (left || right) {
					overlaps = true;
				}
			} else {
				// This is a half-open intersection test: [0,5) and [5,8) give max 5 and min 5, so
				// they do not overlap.
				if (Math.max(this.getStart(), other.getStart()) < Math.min(this.getEnd(), other.getEnd())) {
					overlaps = true;
				}
			}
		}
		return overlaps;
	}
}
