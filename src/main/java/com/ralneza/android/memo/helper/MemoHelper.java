/*
 * Thin static layer over NoteSaveHelper that creates, searches, reads, updates and deletes memos.
 * Insert and both delete paths call FolderSaveHelper.saveFolderCounts right after the note change,
 * so stored folder counts track the new set of notes. Update, search and the two reads only
 * delegate and leave the counts untouched.
 */
package com.ralneza.android.memo.helper;

import android.content.Context;
import android.net.Uri;

import com.ralneza.android.memo.data.FolderSaveHelper;
import com.ralneza.android.memo.data.Note;
import com.ralneza.android.memo.data.NoteSaveHelper;

import java.util.List;

public class MemoHelper {
    static public Uri insertMemo(Context context, Note note) {
        Uri returnUri = NoteSaveHelper.insertNote(context, note);
        FolderSaveHelper.saveFolderCounts(context);
        return returnUri;
    }

    static public List<Note> findMemos(Context context, String text) {
        return NoteSaveHelper.searchNotes(context, text);
    }

    public static void deleteMemo(Context context, int noteId) {
        NoteSaveHelper.deleteNoteById(context, noteId);
        FolderSaveHelper.saveFolderCounts(context);
    }

    /**
     * Unlike insert and delete, this does not call saveFolderCounts, so it does not recompute
     * stored folder counts after the update.
     */
    static public void updateMemo(Context context, int noteId, Note note) {
        NoteSaveHelper.updateNote(context, noteId, note);
    }

    static public void deleteMemoByUri(Context context, Uri uri) {
        NoteSaveHelper.deleteNote(context, uri);
        FolderSaveHelper.saveFolderCounts(context);
    }

    static public List<Note> getMemos(Context context, int folderId) {
        return NoteSaveHelper.queryNotesByFolder(context, folderId);
    }

    static public Note getMemo(Context context, int id) {
        return NoteSaveHelper.queryNote(context, id);
    }
}
