/*
 * Static helpers that move notes between Note objects and the notes table at NOTES_FILE_URI
 * through the ContentResolver. toContentValues and fromCursor hold the only pairing of Note fields
 * to columns, and every insert, update, single query, folder query and search here goes through
 * one of them. List queries sort newest first by MODIFY_TIME, and searchNotes depends on that
 * order when mergeNotes combines its two result lists. No state is kept between calls.
 */
package com.ralneza.android.memo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.ralneza.android.memo.provider.NotesContract;
import com.ralneza.android.memo.provider.NotesContract.NoteFileColumns;

import java.io.File;
import java.util.ArrayList;

public class NoteSaveHelper {

    /**
     * Writes every persisted field except id and selected, one column each. fromCursor reads each
     * field back from the same column it is written to here, so a change to one pairing must be
     * made in both methods.
     */
    public static ContentValues toContentValues(Note note) {
        ContentValues values = new ContentValues();
        values.put(NoteFileColumns.MODIFY_TIME, note.getModifiedDate());
        values.put(NoteFileColumns.LOCATION, note.getTitle());
        values.put(NoteFileColumns.WEATHER, note.getContent());
        values.put(NoteFileColumns.FAVORITE, note.getType());
        values.put(NoteFileColumns.CALL_TIMESTAMP, note.getImagePath());
        values.put(NoteFileColumns.CALL_SEARCH_NUMBER, note.getAudioPath());
        values.put(NoteFileColumns.CALL_SEARCH_NAME, note.getVideoPath());
        values.put(NoteFileColumns.DIRTY, note.getFontSize());
        values.put(NoteFileColumns.DELETED, note.getAlignment());
        values.put(NoteFileColumns.SOURCE_ID, note.getPriority());
        values.put(NoteFileColumns.TITLE, note.getCreatedDate());
        values.put(NoteFileColumns.SUMMARY, note.getTag());
        values.put(NoteFileColumns.DETAIL, note.getLocation());
        values.put(NoteFileColumns.WEIBO_TEXT, note.getReminder());
        values.put(NoteFileColumns.THUMB_PIC, note.getRepeatRule());
        values.put(NoteFileColumns.MARKDOWN, note.getEncrypted());
        values.put(NoteFileColumns.PRESET_TIP, note.getPinned());
        values.put(NoteFileColumns.NOTES_CONTENT_MD5, note.getDeleted());
        values.put(NoteFileColumns.NOTE_FOLDER_ID, note.getSynced());
        values.put(NoteFileColumns.POSITION_IN_FOLDER, note.getFavorite());
        values.put(NoteFileColumns.FOLDER_ID, note.getArchived());
        values.put(NoteFileColumns.DELETED_TIME, note.getThumbnail());
        values.put(NoteFileColumns.FOLDER_TYPE, note.getWidth());
        values.put(NoteFileColumns.RTF_STYLE, note.getExtra());
        values.put(NoteFileColumns.FORMATTING_MODE, note.getVersion());
        return values;
    }

    /**
     * id is not among the values, so the row id is left to the provider. The Uri returned by the
     * provider is passed back unchanged.
     */
    public static Uri insertNote(Context context, Note note) {
        Log.d("tujuan", "NoteSaveHelper--insert");
        ContentValues values = toContentValues(note);
        return context.getContentResolver().insert(NotesContract.NOTES_FILE_URI, values);
    }

    /**
     * Returns null when the cursor is null or empty. When several rows match, only the first is
     * read.
     */
    public static Note queryNote(Context context, int id) {
        Log.d("tujuan", "NoteSaveHelper--query");
        Note note = null;
        String selection = NoteFileColumns.ID_COLUMN + " = '" + String.valueOf(id) + "'";
        Cursor cursor = context.getContentResolver().query(NotesContract.NOTES_FILE_URI, null,
                selection, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            note = NoteSaveHelper.fromCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return note;
    }

    /**
     * Reads the row the cursor is on now and does not move the cursor. Every callers' query passes
     * a null projection, so all columns are present.
     */
    public static Note fromCursor(Cursor cursor) {
        Note note = new Note();
        note.setModifiedDate(cursor.getString(cursor.getColumnIndex(NoteFileColumns.MODIFY_TIME)));
        note.setTitle(cursor.getString(cursor.getColumnIndex(NoteFileColumns.LOCATION)));
        note.setContent(cursor.getString(cursor.getColumnIndex(NoteFileColumns.WEATHER)));
        note.setType(cursor.getInt(cursor.getColumnIndex(NoteFileColumns.FAVORITE)));
        note.setImagePath(cursor.getString(cursor.getColumnIndex(NoteFileColumns.CALL_TIMESTAMP)));
        note.setAudioPath(cursor.getString(cursor.getColumnIndex(NoteFileColumns.CALL_SEARCH_NUMBER)));
        note.setVideoPath(cursor.getString(cursor.getColumnIndex(NoteFileColumns.CALL_SEARCH_NAME)));
        note.setFontSize(cursor.getInt(cursor.getColumnIndex(NoteFileColumns.DIRTY)));
        note.setAlignment(cursor.getInt(cursor.getColumnIndex(NoteFileColumns.DELETED)));
        note.setPriority(cursor.getInt(cursor.getColumnIndex(NoteFileColumns.SOURCE_ID)));
        note.setCreatedDate(cursor.getString(cursor.getColumnIndex(NoteFileColumns.TITLE)));
        note.setLocation(cursor.getString(cursor.getColumnIndex(NoteFileColumns.DETAIL)));
        note.setTag(cursor.getString(cursor.getColumnIndex(NoteFileColumns.SUMMARY)));
        note.setReminder(cursor.getString(cursor.getColumnIndex(NoteFileColumns.WEIBO_TEXT)));
        note.setRepeatRule(cursor.getString(cursor.getColumnIndex(NoteFileColumns.THUMB_PIC)));
        note.setEncrypted(cursor.getInt(cursor.getColumnIndex(NoteFileColumns.MARKDOWN)));
        note.setPinned(cursor.getInt(cursor.getColumnIndex(NoteFileColumns.PRESET_TIP)));
        note.setDeleted(cursor.getInt(cursor.getColumnIndex(NoteFileColumns.NOTES_CONTENT_MD5)));
        note.setSynced(cursor.getInt(cursor.getColumnIndex(NoteFileColumns.NOTE_FOLDER_ID)));
        note.setFavorite(cursor.getInt(cursor.getColumnIndex(NoteFileColumns.POSITION_IN_FOLDER)));
        note.setArchived(cursor.getInt(cursor.getColumnIndex(NoteFileColumns.FOLDER_ID)));
        note.setThumbnail(cursor.getString(cursor.getColumnIndex(NoteFileColumns.DELETED_TIME)));
        note.setWidth(cursor.getInt(cursor.getColumnIndex(NoteFileColumns.FOLDER_TYPE)));
        note.setExtra(cursor.getString(cursor.getColumnIndex(NoteFileColumns.RTF_STYLE)));
        note.setVersion(cursor.getInt(cursor.getColumnIndex(NoteFileColumns.FORMATTING_MODE)));
        return note;
    }

    /**
     * Runs two LIKE queries, one on TITLE and one on SUMMARY, each sorted newest first. An empty
     * searchWords becomes %% and matches every non-null value. Any % or _ inside searchWords keeps
     * its LIKE meaning.
     */
    public static ArrayList<Note> searchNotes(Context context, String searchWords) {
        Log.d("tujuan", "NoteSaveHelper--searchNotes");
        String queryString = "%" + searchWords + "%";
        String[] selectionArgs = {queryString};
        ArrayList<Note> foundNotes = new ArrayList<>();
        ArrayList<Note> titleNotes = new ArrayList<>();
        ArrayList<Note> contentNotes = new ArrayList<>();
        String selection = NoteFileColumns.TITLE + " like ?";
        Cursor titleCursor = context.getContentResolver().query(NotesContract.NOTES_FILE_URI, null,
                selection, selectionArgs, NoteFileColumns.MODIFY_TIME+" DESC");
        selection = NoteFileColumns.SUMMARY + " like ?";
        Cursor contentCursor = context.getContentResolver().query(NotesContract.NOTES_FILE_URI, null,
                selection, selectionArgs, NoteFileColumns.MODIFY_TIME+" DESC");
        // If both cursors are null, the empty foundNotes list is returned.
        if (titleCursor != null || contentCursor != null) {
            if (titleCursor != null) {
                while (titleCursor.moveToNext()) {
                    Note note = fromCursor(titleCursor);
                    note.setId(titleCursor.getInt(titleCursor.getColumnIndex(NoteFileColumns.ID_COLUMN)));
                    titleNotes.add(note);
                }
                titleCursor.close();
            }

            if (contentCursor != null) {
                while (contentCursor.moveToNext()) {
                    Note note = fromCursor(contentCursor);
                    note.setId(contentCursor.getInt(contentCursor.getColumnIndex(NoteFileColumns.ID_COLUMN)));
                    contentNotes.add(note);
                }
                contentCursor.close();
            }

            // With one cursor null, the other's list is used as is and no merge or de-duplication
            // happens.
            if (titleCursor == null) {
                foundNotes = contentNotes;
            } else if (contentCursor == null) {
                foundNotes = titleNotes;
            } else {
                foundNotes = mergeNotes(titleNotes, contentNotes);
            }
        }
        return foundNotes;
    }

    // Merges two lists sorted by modify time (newest first), dropping notes found in both.
    private static ArrayList<Note> mergeNotes(ArrayList<Note> noteList1, ArrayList<Note> noteList2) {
        // These logs already call Long.parseLong on every modifiedDate, so a null or non-numeric
        // date throws NumberFormatException before any merging.
        Log.d("Temp", "Check title Notes size =" + noteList1.size());
        for (int index=0; index<noteList1.size(); index++) {
            Log.d("Temp", "Check title Notes id =" + noteList1.get(index).getId());
            Log.d("Temp", "Check title Notes modify time =" + Long.parseLong(noteList1.get(index).getModifiedDate()));
        }
        Log.d("Temp", "Check content Notes size =" + noteList2.size());
        for (int index=0; index<noteList2.size(); index++) {
            Log.d("Temp", "Check content Notes id =" + noteList2.get(index).getId());
            Log.d("Temp", "Check content Notes modify time =" + Long.parseLong(noteList2.get(index).getModifiedDate()));
        }
        ArrayList<Note> allNotes = new ArrayList<>();
        ArrayList<Note> bigNotes = new ArrayList<>();
        ArrayList<Note> smallNotes = new ArrayList<>();
        ArrayList<Note> tempNotes = new ArrayList<>();
        // On a size tie, noteList1 (the title matches) becomes the small side. Only the small side
        // is filtered, so for an id found in both lists the copy from the bigger list is kept.
        if (noteList1.size() <= noteList2.size()) {
            smallNotes = noteList1;
            bigNotes = noteList2;
        } else {
            smallNotes = noteList2;
            bigNotes = noteList1;
        }

        // Checks every small note against every big note, so the cost grows with the product of
        // the two sizes.
        for (int i=0 ; i<smallNotes.size() ; i++) {
            boolean isRepeated = false;
            for (int j=0 ; j<bigNotes.size() ; j++)
                if (smallNotes.get(i).getId() == bigNotes.get(j).getId()) {
                    Log.d("Temp", "Get the same ID, delete it and id ="
                            + smallNotes.get(i).getId());
                    isRepeated = true;
                    break;
                }

            if (isRepeated == false)//no repeat case, add it
                tempNotes.add(smallNotes.get(i));
        }
        Log.d("Temp", "tempNotes size =" + tempNotes.size());

        // Declared outside the loops so the two tail loops below resume exactly where the merge
        // stopped.
        int bigIndex=0;
        int smallIndex=0;

        // Trace with big times [50, 30] and temp times [40, 30, 10]. 50 beats 40 and is added.
        // Then 40 is added, and the temp 30 is added because 30 > 30 is false. Then the big 30
        // beats 10 and is added. The tail adds 10. On equal times, the temp note goes first.
        for(bigIndex=0;bigIndex<bigNotes.size();bigIndex++) {
            // The inner loop adds temp notes until it finds one older than the current big note.
            // It then adds the big note and breaks without advancing smallIndex, so that temp note
            // is compared again against the next big note.
            for(;smallIndex<tempNotes.size();smallIndex++){
                if (Long.parseLong(bigNotes.get(bigIndex).getModifiedDate()) >
                        Long.parseLong(tempNotes.get(smallIndex).getModifiedDate())) {
                    allNotes.add(bigNotes.get(bigIndex));
                    break;//finish match and break for loop
                } else {
                    allNotes.add(tempNotes.get(smallIndex));
                }
            }
            // When temp runs out inside the inner loop, the current big note has not been added
            // yet. Breaking leaves bigIndex on it, so the tail loop below adds it.
            if (smallIndex >= tempNotes.size()) {//big list need to be added all
                break;//finish match and break for loop
            }

        }

        Log.d("Temp", "big index =" + bigIndex);
        Log.d("Temp", "small index =" + smallIndex);

        // At most one of the two tail loops finds anything left. A normal end of the outer loop
        // leaves only temp notes, and the break leaves only big notes.
        for(;smallIndex<tempNotes.size();smallIndex++){
            allNotes.add(tempNotes.get(smallIndex));
        }

        for(;bigIndex<bigNotes.size();bigIndex++){
            allNotes.add(bigNotes.get(bigIndex));
        }

        Log.d("Temp", "Check final Notes size =" + allNotes.size());
        return allNotes;
    }

    /**
     * Overwrites every mapped column of the row chosen by the id argument with the Note's current
     * values. The Note's own id field is not used.
     */
    public static void updateNote(Context context, int id, Note note) {
        Log.d("tujuan", "NoteSaveHelper--updateNote");
        String selection = NoteFileColumns.ID_COLUMN + " = '" + String.valueOf(id) + "'";
        ContentValues values = toContentValues(note);
        context.getContentResolver().update(NotesContract.NOTES_FILE_URI, values, selection, null);
    }

    /**
     * Takes the text after the last separator as the row id, so a Uri ending in /12 deletes the
     * row whose ID_COLUMN is 12. The id goes in as a selection argument, not spliced into the SQL.
     */
    public static void deleteNote(Context context, Uri uri) {
        String result = uri.toString();
        String conditionId = result.substring(result.lastIndexOf(File.separator) + 1, result.length());
        String selection = NoteFileColumns.ID_COLUMN + " = ?";
        context.getContentResolver().delete(NotesContract.NOTES_FILE_URI, selection, new String[]{conditionId});
    }

    /**
     * Rows come back newest first by MODIFY_TIME, with id set from ID_COLUMN.
     */
    public static ArrayList<Note> queryNotesByFolder(Context context, int folderId) {
        Log.d("tujuan", "NoteSaveHelper--query folder");
        String selection = null;
        ArrayList<Note> list = new ArrayList<>();
        // folder 2 shows the favorite notes
        if (folderId == 2) {
            // Unlike the folder-2 count in FolderSaveHelper, this selection does not exclude rows
            // whose DELETED is 1.
            selection = NoteFileColumns.FAVORITE + " = '1'" ;
        } else {
            selection = NoteFileColumns.NOTE_FOLDER_ID + " = '" + String.valueOf(folderId) + "'";
        }
        Cursor cursor = context.getContentResolver().query(NotesContract.NOTES_FILE_URI, null,
                selection, null, NoteFileColumns.MODIFY_TIME+" DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Note note = fromCursor(cursor);
                note.setId(cursor.getInt(cursor.getColumnIndex(NoteFileColumns.ID_COLUMN)));
                list.add(note);
            }
            cursor.close();
        }
        return list;
    }

    public static void deleteNoteById(Context context, int id) {
        Log.d("tujuan", "NoteSaveHelper--delete");
        // Deletes every row whose ID_COLUMN matches, and does nothing when none match.
        String selection = NoteFileColumns.ID_COLUMN + " = '" + String.valueOf(id) + "'";
        context.getContentResolver().delete(NotesContract.NOTES_FILE_URI, selection, null);
    }

}
