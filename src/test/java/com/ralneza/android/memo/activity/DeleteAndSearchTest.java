/*
 * Drives the delete and search screens end to end under Robolectric with two stored memos. setUp
 * makes AsyncTasks run inline, stores "Shopping" (modified 1000) and "Work" (modified 2000), and
 * opens MainActivity. The tests rely on its list showing the newer memo first. The delete tests
 * start DeleteActivity from an intent, check and uncheck rows, and read the checked count from the
 * toolbar title. The search tests type into the search field and read the result list.
 */
package com.ralneza.android.memo.activity;

import static com.ralneza.android.memo.MemoTestSupport.idle;
import static com.ralneza.android.memo.MemoTestSupport.storeMemo;
import static com.ralneza.android.memo.MemoTestSupport.storedMemos;
import static com.ralneza.android.memo.MemoTestSupport.textJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralneza.android.memo.MemoTestSupport;
import com.ralneza.android.memo.R;
import com.ralneza.android.memo.helper.MemoHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeleteAndSearchTest {
    private Application app;
    /**
     * Ids parsed from the insert URIs that storeMemo returns; intents carry them as the memo id
     * extra.
     */
    private int older;
    private int newer;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        MemoTestSupport.runTasksInline();
        app = RuntimeEnvironment.getApplication();
        older = storeMemo(app, "Shopping", textJson("apples and pears"), "apples and pears", 1000L);
        newer = storeMemo(app, "Work", textJson("call the bank"), "call the bank", 2000L);
        main = MemoTestSupport.launch(new Intent(app, MainActivity.class));
    }

    private RecyclerView list(int id) {
        return main.get().findViewById(id);
    }

    private static String toolbarTitle(DeleteActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private static boolean deleteEnabled(DeleteActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_delete).isEnabled();
    }

    @Test
    public void longPressOpensDeleteScreenAndSelectedMemosAreDeleted() {
        // Row 0 is the newer memo, so its id must be the one the started intent carries.
        list(R.id.recycler_view).getChildAt(0).performLongClick();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(newer, opened.getIntExtra("com.fihtdc.memo.opening.memo.id", -1));
        DeleteActivity delete = MemoTestSupport.<DeleteActivity>launch(opened).get();
        RecyclerView rows = delete.findViewById(R.id.delete_recycler_view);
        // Only the long-pressed memo starts checked, which the toolbar shows as a count of 1.
        assertEquals("1", toolbarTitle(delete));
        assertTrue(((CheckBox) rows.getChildAt(0).findViewById(R.id.memo_check)).isChecked());
        assertFalse(((CheckBox) rows.getChildAt(1).findViewById(R.id.memo_check)).isChecked());

        shadowOf(delete).clickMenuItem(R.id.action_selectAll);
        assertEquals("2", toolbarTitle(delete));
        shadowOf(delete).clickMenuItem(R.id.action_delete);
        // Confirming the dialog starts the delete task; with tasks run inline, idle then lets the
        // activity finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(delete.isFinishing());
        assertTrue(storedMemos(app).isEmpty());

        // After pausing and resuming, the main screen must show the empty-list hint.
        main.pause().resume();
        idle();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.none_note_hint).getVisibility());
    }

    @Test
    public void checkingRowsCountsAndNoneCheckedDisablesDelete() {
        Intent intent = new Intent(app, DeleteActivity.class)
                .putExtra("com.fihtdc.memo.opening.memo.id", older);
        DeleteActivity delete = MemoTestSupport.<DeleteActivity>launch(intent).get();
        RecyclerView rows = delete.findViewById(R.id.delete_recycler_view);
        // The older memo is row 1, so checking row 0 adds the newer memo for a count of 2.
        rows.getChildAt(0).findViewById(R.id.memo_check).performClick();
        assertEquals("2", toolbarTitle(delete));
        // With every row already checked, select all clears them all, leaving a count of 0 and the
        // delete action disabled.
        shadowOf(delete).clickMenuItem(R.id.action_selectAll);
        idle();
        assertEquals("0", toolbarTitle(delete));
        assertFalse(deleteEnabled(delete));
        rows.getChildAt(1).findViewById(R.id.memo_check).performClick();
        assertEquals("1", toolbarTitle(delete));
        assertTrue(deleteEnabled(delete));
    }

    @Test
    public void rotationDuringDeleteFinishesTheNewScreen() {
        Intent intent = new Intent(app, DeleteActivity.class)
                .putExtra("com.fihtdc.memo.opening.memo.id", older);
        ActivityController<DeleteActivity> delete = MemoTestSupport.launch(intent);
        List<Runnable> held = new ArrayList<>();
        // From here AsyncTasks are held rather than run, so the delete is still pending when the
        // screen is recreated as on a rotation.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        shadowOf(delete.get()).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        delete.recreate();
        // Finishing the held task after recreation must close the new screen and its dialog and
        // leave only the unchecked memo stored.
        for (Runnable task : held) {
            task.run();
        }
        idle();
        assertTrue(delete.get().isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, storedMemos(app).size());
    }

    @Test
    public void rotationOfEmptyDeleteScreenKeepsIt() {
        // Empties the store so the delete screen opens with no rows, and the intent carries no
        // memo id.
        for (int id : new int[]{older, newer}) {
            MemoHelper.deleteMemo(app, id);
        }
        ActivityController<DeleteActivity> delete =
                MemoTestSupport.launch(new Intent(app, DeleteActivity.class));
        delete.recreate();
        idle();
        // A recreated delete screen with nothing to delete stays open.
        assertFalse(delete.get().isFinishing());
    }

    private void search(String words) {
        ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_search, 0);
        ((EditText) main.get().findViewById(R.id.et_search)).setText(words);
        // Runs the search that the text change posts, including a delayed post up to a second
        // away.
        idle();
    }

    @Test
    public void searchListsMatchesWithCountAndOpensTappedMemo() {
        search("bank");
        RecyclerView results = list(R.id.result_list);
        assertEquals(View.VISIBLE, results.getVisibility());
        // Only "call the bank" contains the word, so exactly one result row is shown.
        assertEquals(1, results.getChildCount());
        assertEquals(app.getString(R.string.search_result_count, 1),
                ((TextView) main.get().findViewById(R.id.tv_count)).getText().toString());
        assertEquals("call the bank",
                ((TextView) results.getChildAt(0).findViewById(R.id.memo_text)).getText().toString());

        results.getChildAt(0).performClick();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(newer, opened.getIntExtra("com.fihtdc.memo.opening.memo.id", -1));

        // Back closes the search panel without leaving the main screen.
        main.get().onBackPressed();
        assertEquals(View.GONE, main.get().findViewById(R.id.search_layout).getVisibility());
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void searchMatchingTitleAndTextListsMemoOnceWithTitleMarked() {
        storeMemo(app, "Work plan", textJson("work work"), "work work", 3000L);
        // "Work plan" matches in both title and text but must appear once; with "Work" that makes
        // two rows, the newest first.
        search("work");
        RecyclerView results = list(R.id.result_list);
        assertEquals(2, results.getChildCount());
        TextView title = results.getChildAt(0).findViewById(R.id.memo_title);
        assertEquals("Work plan", title.getText().toString());
        Spanned marked = (Spanned) title.getText();
        TextAppearanceSpan[] spans = marked.getSpans(0, marked.length(), TextAppearanceSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, marked.getSpanStart(spans[0]));
        // Only the title's first match, "Work" at 0 to 4, carries a highlight span.
        assertEquals(4, marked.getSpanEnd(spans[0]));
    }

    @Test
    public void searchWithoutMatchShowsHint() {
        search("zebra");
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.none_search_hint).getVisibility());
        // With no matches the hint shows and the result list is hidden.
        assertEquals(View.GONE, list(R.id.result_list).getVisibility());
    }
}
