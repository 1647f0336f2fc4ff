/*
 * Holds fixed integer tables as nested constant classes: b pairs int arrays with index constants
 * naming positions in them, and a_3 holds standalone int values. Nothing here runs code; other
 * code reads these fields directly, so each index constant must stay aligned with the order of its
 * array.
 */
package android.support.v7.d;

public final class a_2 {
    public static final class b {
        /**
         * Four entries; the FontFamily_ index constants below select among them, so
         * fontProviderCerts, at 3, picks the last one.
         */
        public static final int[] FontFamily = {
            2130772189, 2130772190, 2130772191, 2130772192
        };
        /**
         * Indexed by the FontFamilyFont_ constants, which run 0 to 2 across these three entries.
         */
        public static final int[] FontFamilyFont = {
            2130772193, 2130772194, 2130772195
        };
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int FontFamily_fontProviderCerts = 3;

        /**
         * Eleven entries, read through the RecyclerView_ constants 0 to 10; inserting an entry
         * would shift every later index.
         */
        public static final int[] RecyclerView = {
                16842948, 16842993, 2130772222, 2130772223, 2130772224, 2130772225, 2130772226, 2130772227, 2130772228, 2130772229, 2130772230
        };
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_stackFromEnd = 5;
        public static final int RecyclerView_fastScrollEnabled = 6;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 7;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 8;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 9;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 10;
    }

    public static final class a_3 {
        /**
         * Unlike the constants in b, these values are not positions in any array above.
         */
        public static final int fastscroll_default_thickness = 2131296426;
        public static final int fastscroll_margin = 2131296427;
        public static final int fastscroll_minimum_range = 2131296428;

        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131296436;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131296437;
        public static final int item_touch_helper_swipe_escape_velocity = 2131296438;
    }
}
