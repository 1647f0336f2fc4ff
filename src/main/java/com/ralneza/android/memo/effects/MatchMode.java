package com.ralneza.android.memo.effects;

/**
 * How Effect.find matches spans to a range of lines. EXACT: the spans that lie on those lines.
 */
public enum MatchMode {
    EXACT
}
