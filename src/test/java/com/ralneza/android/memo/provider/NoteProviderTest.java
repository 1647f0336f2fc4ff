/*
 * Exercises the notes content provider purely through the application's ContentResolver under
 * Robolectric, using contract URIs for folders, note rows and position rows. The tests check the
 * default folder list, a note row's full insert, update, query and delete cycle, and that position
 * rows are stored and served. They also check that folder 1's count follows memos stored and
 * deleted through the helper code, and that a URI with an appended row id is refused with
 * IllegalArgumentException.
 */
package com.ralneza.android.memo.provider;

import static com.ralneza.android.memo.MemoTestSupport.storeMemo;
import static com.ralneza.android.memo.MemoTestSupport.textJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ralneza.android.memo.helper.MemoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoteProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Looks up one folder by id and reads its COUNT column from the first row; it expects the
     * folder to exist, since the result of moveToFirst is not checked.
     */
    private int folderCount(int folderId) {
        try (Cursor c = resolver.query(NotesContract.FOLDERS_URI, null,
                NotesContract.NoteFolderColumns.ID_COLUMN + " = ?",
                new String[]{String.valueOf(folderId)}, null)) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndex(NotesContract.NoteFolderColumns.COUNT));
        }
    }

    @Test
    public void defaultFoldersExist() {
        // Sorting by the id column makes the first and last rows predictable, so the four default
        // folders run from "All Notes" to "Notes in Calls".
        try (Cursor c = resolver.query(NotesContract.FOLDERS_URI, null, null, null,
                NotesContract.NoteFolderColumns.ID_COLUMN)) {
            assertEquals(4, c.getCount());
            c.moveToFirst();
            assertEquals("All Notes", c.getString(c.getColumnIndex(NotesContract.NoteFolderColumns.TITLE)));
            c.moveToLast();
            assertEquals("Notes in Calls", c.getString(c.getColumnIndex(NotesContract.NoteFolderColumns.TITLE)));
        }
    }

    @Test
    public void noteRowInsertQueryUpdateDelete() {
        ContentValues values = new ContentValues();
        values.put(NotesContract.NoteFileColumns.TITLE, "first");
        Uri row = resolver.insert(NotesContract.NOTES_FILE_URI, values);
        // The new row id is read from the last path segment of the URI returned by insert, then
        // bound as the selection argument.
        String id = row.getLastPathSegment();
        String byId = NotesContract.NoteFileColumns.ID_COLUMN + " = ?";

        values.put(NotesContract.NoteFileColumns.TITLE, "second");
        assertEquals(1, resolver.update(NotesContract.NOTES_FILE_URI, values, byId, new String[]{id}));
        try (Cursor c = resolver.query(NotesContract.NOTES_FILE_URI, null, byId, new String[]{id}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("second", c.getString(c.getColumnIndex(NotesContract.NoteFileColumns.TITLE)));
        }
        assertEquals(1, resolver.delete(NotesContract.NOTES_FILE_URI, byId, new String[]{id}));
        // Without a selection this counts the whole table, so a count of zero holds only if this
        // test's row was the only one present.
        try (Cursor c = resolver.query(NotesContract.NOTES_FILE_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void positionRowsAreServed() {
        ContentValues values = new ContentValues();
        // Note id 7 is inserted without a matching note row, and the test still expects the
        // position to be served.
        values.put(NotesContract.NotePosColumns.NOTE_ID, 7);
        values.put(NotesContract.NotePosColumns.POSITION, 2);
        resolver.insert(NotesContract.POS_URI, values);
        try (Cursor c = resolver.query(NotesContract.POS_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getInt(c.getColumnIndex(NotesContract.NotePosColumns.POSITION)));
        }
    }

    @Test
    public void folderCountFollowsInsertAndDelete() {
        int id = storeMemo(context, "t", textJson("x"), "x", 1L);
        storeMemo(context, "u", textJson("y"), "y", 2L);
        // Both stored memos are counted in folder 1, so the count goes from 2 to 1 when one of
        // them is deleted.
        assertEquals(2, folderCount(1));
        MemoHelper.deleteMemo(context, id);
        assertEquals(1, folderCount(1));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rowUriIsRefused() {
        resolver.query(Uri.withAppendedPath(NotesContract.NOTES_FILE_URI, "1"), null, null, null, null);
    }
}
