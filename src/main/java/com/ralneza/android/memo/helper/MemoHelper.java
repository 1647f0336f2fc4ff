package com.ralneza.android.memo.helper;

import android.content.Context;
import android.net.Uri;

import com.ralneza.android.memo.data.FolderSaveHelper;
import com.ralneza.android.memo.data.Note;
import com.ralneza.android.memo.data.NoteSaveHelper;

import java.util.List;

public class MemoHelper {
    static public Uri insertMemo(Context mContext, Note note) {
        Uri returnUri = NoteSaveHelper.insertNote(mContext, note);
        FolderSaveHelper.saveFolderCounts(mContext);
        return returnUri;
    }

    static public List<Note> findMemos(Context mContext, String text) {
        return NoteSaveHelper.searchNotes(mContext, text);
    }

    public static void deleteMemo(Context mContext, int noteId) {
        NoteSaveHelper.deleteNoteById(mContext, noteId);
        FolderSaveHelper.saveFolderCounts(mContext);
    }

    static public void updateMemo(Context mContext, int noteId, Note note) {
        NoteSaveHelper.updateNote(mContext, noteId, note);
    }

    static public void deleteMemoByUri(Context mContext, Uri uri) {
        NoteSaveHelper.deleteNote(mContext, uri);
        FolderSaveHelper.saveFolderCounts(mContext);
    }

    static public List<Note> getMemos(Context mContext, int folderId) {
        return NoteSaveHelper.queryNotesByFolder(mContext, folderId);
    }

    static public Note getMemo(Context mContext, int id) {
        return NoteSaveHelper.queryNote(mContext, id);
    }
}
