/*
 * Robolectric tests drive the memo editor end to end. They launch MainActivity or EditActivity
 * through MemoTestSupport, and each next screen is launched from the intent the previous one
 * started, so the app's own intents are exercised. The tests change the title and content views
 * directly, fire menu items, back or home, and then read the database back through storedMemos.
 * idle() is called between an action and the assertions that read its stored, deleted or shared
 * result. Small helpers wrap the view lookups and taps the tests repeat.
 */
package com.ralneza.android.memo.activity;

import static com.ralneza.android.memo.MemoTestSupport.idle;
import static com.ralneza.android.memo.MemoTestSupport.openEditor;
import static com.ralneza.android.memo.MemoTestSupport.storeMemo;
import static com.ralneza.android.memo.MemoTestSupport.storedMemos;
import static com.ralneza.android.memo.MemoTestSupport.textJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ralneza.android.memo.MemoTestSupport;
import com.ralneza.android.memo.R;
import com.ralneza.android.memo.data.Note;
import com.ralneza.android.memo.span.MemoImageSpan;
import com.ralneza.android.memo.util.ImageFileUtil;
import com.ralneza.android.memo.view.EditTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    private Application app;

    @Before
    public void setUp() {
        MemoTestSupport.runTasksInline();
        app = RuntimeEnvironment.getApplication();
    }

    private static EditTextView title(EditActivity activity) {
        return activity.findViewById(R.id.et_title);
    }

    private static EditTextView content(EditActivity activity) {
        return activity.findViewById(R.id.et_content);
    }

    /**
     * Sends a down and an up event at (5, 5) with one timestamp, which the editor takes as a tap.
     * Tests use it to switch a stored memo from view mode 0 into edit mode 1, then call idle() so
     * the mode and menu change have run before they are checked.
     */
    private static void tap(EditTextView view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /**
     * True when the toolbar's Done item is visible; tests expect it hidden in view mode 0 and
     * shown once editing starts.
     */
    private static boolean doneShown(EditActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_done).isVisible();
    }

    /**
     * Reads the title text of an already laid-out row; row 0 is the RecyclerView's first child, so
     * the list must have been bound before this is called.
     */
    private static String rowTitle(MainActivity main, int row) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        return ((TextView) list.getChildAt(row).findViewById(R.id.memo_title)).getText().toString();
    }

    @Test
    public void newMemoFromFabIsStoredOnBackAndListed() {
        ActivityController<MainActivity> main = MemoTestSupport.launch(
                new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN));
        // The fab's started intent is captured from the shadow and launched by hand, so the editor
        // gets exactly the intent MainActivity built.
        main.get().findViewById(R.id.fab).performClick();
        EditActivity editor = MemoTestSupport.<EditActivity>launch(
                shadowOf(main.get()).getNextStartedActivity()).get();
        // A new memo opens straight in edit mode 1.
        assertEquals(1, content(editor).getMode());

        title(editor).setText("Groceries");
        content(editor).setText("milk");
        // Back both stores and closes. The stored Note gives the title from getCreatedDate, the
        // content JSON from getLocation and the plain text from getTag, as the asserts below read
        // them.
        editor.onBackPressed();
        idle();

        List<Note> memos = storedMemos(app);
        assertEquals(1, memos.size());
        assertEquals("Groceries", memos.get(0).getCreatedDate());
        assertEquals(textJson("milk"), memos.get(0).getLocation());
        assertEquals("milk", memos.get(0).getTag());
        // The list is checked only after a pause and resume cycle and idle(), so row 0 reflects
        // the memo stored while MainActivity was in the background.
        main.pause().resume();
        idle();
        assertEquals("Groceries", rowTitle(main.get(), 0));
    }

    @Test
    public void newNoteActionOpensEditorAndHomeStores() {
        ActivityController<MainActivity> main = MemoTestSupport.launch(
                new Intent("com.ralneza.android.memo.NEW_NOTE").setClass(app, MainActivity.class));
        EditActivity editor = MemoTestSupport.<EditActivity>launch(
                shadowOf(main.get()).getNextStartedActivity()).get();
        content(editor).setText("call Bob");
        // The toolbar home item stores like back does and finishes the editor.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(editor.isFinishing());
        assertEquals("call Bob", storedMemos(app).get(0).getTag());

        // Recreating MainActivity must not replay the new-note action, so no second editor is
        // started.
        main.recreate();
        idle();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void failedSaveIsToldToTheUser() {
        EditActivity editor = openEditor(-1).get();
        storedMemos(app); // the provider creates the database on first use
        // Dropping this table makes the next store fail, and the failure must reach the user as
        // the save-failed toast.
        SQLiteDatabase.openDatabase(app.getDatabasePath("notes_info.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE).execSQL("DROP TABLE notes_file");
        content(editor).setText("lost?");
        editor.onBackPressed();
        idle();
        assertEquals(app.getString(R.string.save_note_fail_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyNewMemoIsNotStored() {
        // An editor opened with id -1 is a new memo; closing it with both fields empty writes no
        // row.
        EditActivity editor = openEditor(-1).get();
        editor.onBackPressed();
        idle();
        assertTrue(storedMemos(app).isEmpty());
    }

    @Test
    public void tappedRowOpensInViewModeAndDoneStoresEdit() {
        // storeMemo takes title, content JSON, plain text and a time, and returns the row id the
        // list then passes on.
        int id = storeMemo(app, "Plan", textJson("day one"), "day one", 1000L);
        ActivityController<MainActivity> main = MemoTestSupport.launch(
                new Intent(app, MainActivity.class));
        RecyclerView list = main.get().findViewById(R.id.recycler_view);
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        // The row click carries the memo id in the opening-memo-id extra; -1 is only this read's
        // default.
        assertEquals(id, opened.getIntExtra("com.fihtdc.memo.opening.memo.id", -1));

        EditActivity editor = MemoTestSupport.<EditActivity>launch(opened).get();
        assertEquals("Plan", title(editor).getText().toString());
        assertEquals("day one", content(editor).getText().toString());
        // Stored memos open read-only: mode 0, with Done hidden.
        assertEquals(0, content(editor).getMode());
        assertFalse(doneShown(editor));

        tap(content(editor));
        assertEquals(1, content(editor).getMode());
        assertTrue(doneShown(editor));
        content(editor).append(" and two");
        // Done stores the edit in place, so the single row now holds the appended text.
        shadowOf(editor).clickMenuItem(R.id.action_done);
        idle();

        assertEquals("day one and two", storedMemos(app).get(0).getTag());
        main.pause().resume();
        idle();
        assertEquals("Plan", rowTitle(main.get(), 0));
    }

    @Test
    public void editAfterRotationStoresToTheOpenMemo() {
        // B is edited and saved before A is opened. Each note must end with its own letter
        // doubled, A as aa and B as bb, so an edit after recreate that landed anywhere but A fails
        // the loop.
        int first = storeMemo(app, "A", textJson("a"), "a", 1000L);
        int second = storeMemo(app, "B", textJson("b"), "b", 2000L);
        EditActivity other = openEditor(second).get();
        tap(content(other));
        content(other).append("b");
        shadowOf(other).clickMenuItem(R.id.action_done);
        idle();

        ActivityController<EditActivity> controller = openEditor(first);
        // Recreate stands for a rotation; the new EditActivity instance must still know which memo
        // it edits.
        controller.recreate();
        idle();
        EditActivity editor = controller.get();
        tap(content(editor));
        content(editor).append("a");
        shadowOf(editor).clickMenuItem(R.id.action_done);
        idle();
        for (Note note : storedMemos(app)) {
            assertEquals(note.getId() == first ? "aa" : "bb", note.getTag());
        }
    }

    @Test
    public void pasteOverBackwardSelectionReplacesIt() {
        EditActivity editor = openEditor(-1).get();
        content(editor).setText("one two three");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("clip", "2"));
        // The selection runs backward from 7 to 4 and covers "two"; pasting "2" must give "one 2
        // three" even though the anchor is the later end.
        content(editor).setSelection(7, 4);
        content(editor).onTextContextMenuItem(android.R.id.paste);
        assertEquals("one 2 three", content(editor).getText().toString());
    }

    @Test
    public void pasteOrTypingPastTheLimitIsRefusedWithDialog() {
        EditActivity editor = openEditor(-1).get();
        EditTextView content = content(editor);
        StringBuilder text = new StringBuilder();
        // 2995 characters plus the 10 pasted ones would make 3005; the editor refuses the paste
        // whole, keeping 2995, and shows a dialog.
        for (int i = 0; i < 2995; i++) {
            text.append('x');
        }
        content.setText(text);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("clip", "0123456789"));
        content.setSelection(content.length());
        content.onTextContextMenuItem(android.R.id.paste);
        assertEquals(2995, content.length());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        // Resetting the dialog record makes the second check prove that typing, not the earlier
        // paste, raised a new dialog.
        ShadowAlertDialog.reset();
        // Inserting straight into the Editable, as typing does, is refused the same way.
        content.getText().insert(content.length(), "abcdefghij");
        assertEquals(2995, content.length());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Opens a stored memo and picks entry 0 (as text) or 1 (as image) of the share menu. */
    private EditActivity shareStoredMemo(int entry) {
        int id = storeMemo(app, "Trip", textJson("Pack"), "Pack", 1L);
        EditActivity editor = openEditor(id).get();
        shadowOf(editor).clickMenuItem(R.id.action_share);
        android.support.v7.app.AlertDialog menu =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, entry, entry);
        return editor;
    }

    @Test
    public void shareAsTextSendsTitleAndText() {
        EditActivity editor = shareStoredMemo(0);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text share is the title, a blank line, then the plain text.
        assertEquals("Trip\n\nPack", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareAsImageSendsCachedPngThroughFileProvider() {
        EditActivity editor = shareStoredMemo(1);
        idle();
        // The image is written to cache/images/image.png and shared as a content Uri from the
        // app's FileProvider authority, not as a file path.
        File png = new File(new File(app.getCacheDir(), "images"), "image.png");
        assertTrue(png.length() > 0);
        Intent send = shadowOf(editor).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ralneza.android.memo.provider", stream.getAuthority());
        assertEquals("image.png", stream.getLastPathSegment());
    }

    /**
     * Writes a 40 by 20 JPEG at the path ImageFileUtil gives for name, creating the image folder
     * first, so memos can reference it by file name alone.
     */
    private File storeImage(String name) throws IOException {
        File file = new File(ImageFileUtil.getImageFilePath(app, name));
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void storedImageShownAndDeletedWithMemoFromMenu() throws IOException {
        File image = storeImage("Note_1.jpg");
        // Content JSON with a state 0 text entry, a state 3 entry naming the image file and an
        // empty trailing text entry; the plain-text column holds only the text.
        int id = storeMemo(app, "Pic", "[{\"state\":0,\"text\":\"see\\n\"},"
                + "{\"state\":3,\"name\":\"Note_1.jpg\"},{\"state\":0,\"text\":\"\"}]", "see\n", 1L);
        EditActivity editor = openEditor(id).get();
        MemoImageSpan[] images = content(editor).getText().getSpans(0, content(editor).length(),
                MemoImageSpan.class);
        assertEquals(1, images.length);
        assertEquals("Note_1.jpg", images[0].getFileName());
        assertNotNull(images[0].getDrawable());

        // Delete asks for confirmation; its positive button removes both the memo row and the
        // image file it names.
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertTrue(storedMemos(app).isEmpty());
        assertFalse(image.exists());
    }

    @Test
    public void pastedImageNamesGetCopiedImages() throws IOException {
        File source = storeImage("Note_7.jpg");
        EditActivity editor = openEditor(-1).get();
        Intent extras = new Intent();
        ArrayList<String> names = new ArrayList<>();
        names.add("Note_7.jpg");
        // The clip's intent extras list image names and their start offsets in the clip text; here
        // Note_7.jpg is anchored at offset 1, the space in "a b".
        extras.putStringArrayListExtra("mention_spans", names);
        extras.putExtra("mention_span_starts", new int[]{1});
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(new ClipData("memo", new String[]{"text/plain"},
                new ClipData.Item("a b", extras, null)));

        content(editor).onTextContextMenuItem(android.R.id.paste);
        assertEquals("a b", content(editor).getText().toString());
        MemoImageSpan[] images = content(editor).getText().getSpans(0, 3, MemoImageSpan.class);
        assertEquals(1, images.length);
        assertEquals(1, content(editor).getText().getSpanStart(images[0]));
        // The pasted span names a different file from the source, with the same size, so the paste
        // produced a copy rather than reusing the source file.
        File copy = new File(ImageFileUtil.getImageFilePath(app, images[0].getFileName()));
        assertFalse(copy.equals(source));
        assertEquals(source.length(), copy.length());
    }
}
