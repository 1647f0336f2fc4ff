/*
 * Robolectric tests for the memo list screen, started through the package's launcher intent so the
 * manifest's launcher entry is what opens. They check the empty-state hint and that stored memos
 * are listed newest first with formatted times.
 */
package com.ralneza.android.memo.activity;

import static com.ralneza.android.memo.MemoTestSupport.storeMemo;
import static com.ralneza.android.memo.MemoTestSupport.textJson;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralneza.android.memo.MemoTestSupport;
import com.ralneza.android.memo.R;
import com.ralneza.android.memo.util.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        MemoTestSupport.runTasksInline();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Resolves the launcher intent from the package manager instead of naming MainActivity, so the
     * test follows whatever the manifest marks as the entry point.
     */
    private MainActivity start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return MemoTestSupport.<MainActivity>launch(launcher).get();
    }

    @Test
    public void launcherOpensEmptyListWithHint() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.none_note_hint_image).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.none_note_hint).getVisibility());
    }

    @Test
    public void listsStoredMemosNewestFirst() {
        // Times 1000 and 2000 fix the order: the 2000 memo must be row 0, and its time text must
        // equal DateUtil.formatDisplayDate for 2000.
        storeMemo(app, "older", textJson("one"), "one", 1000L);
        storeMemo(app, "newer", textJson("two"), "two", 2000L);
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(2, list.getChildCount());
        assertEquals("newer", ((TextView) list.getChildAt(0).findViewById(R.id.memo_title)).getText().toString());
        assertEquals("older", ((TextView) list.getChildAt(1).findViewById(R.id.memo_title)).getText().toString());
        assertEquals(DateUtil.formatDisplayDate(app, 2000L),
                ((TextView) list.getChildAt(0).findViewById(R.id.memo_time)).getText().toString());
        // With memos listed, the hint is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.none_note_hint).getVisibility());
    }
}
