/*
 * Recomputes the note count of every folder and stores it in the folders table. saveFolderCounts
 * calls getFolderInfo, which first gets one zeroed FolderCount per folder row from initFolderInfo,
 * then scans every note once and raises the matching counts in that list. saveFolderCounts then
 * writes each count back with one update per folder. Folder ids 1, 2 and 3 have their own counting
 * rules, and any other id counts the notes that name it in NOTE_FOLDER_ID.
 */
package com.ralneza.android.memo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.ralneza.android.memo.provider.NotesContract;

import java.util.ArrayList;

public class FolderSaveHelper {

    /**
     * Makes one update call per folder, matched on ID_COLUMN. A folder with no matching notes is
     * written as 0, because initFolderInfo starts every count at 0.
     */
    public static void saveFolderCounts(Context context) {
        Log.d("tujuan", "NoteFolderSaveHelper--getFolderInfo");
        ArrayList<FolderCount> list = getFolderInfo(context);

        for (FolderCount folderCount : list) {
            String id = String.valueOf(folderCount.getId());
            // The id comes from an int, so the quoted literal holds only digits and possibly a
            // minus sign.
            String selection = NotesContract.NoteFolderColumns.ID_COLUMN + " = '" + id + "'";
            ContentValues values = new ContentValues();
            values.put(NotesContract.NoteFolderColumns.COUNT, folderCount.getCount());
            context.getContentResolver().update(NotesContract.FOLDERS_URI, values, selection, null);
        }
    }

    public static ArrayList<FolderCount> getFolderInfo(Context context) {
        Log.d("tujuan", "NoteFolderSaveHelper--getFolderInfo");
        ArrayList<FolderCount> list = initFolderInfo(context);
        // No selection, so every note row is read, and each row is checked against every folder in
        // the list.
        Cursor cursor = context.getContentResolver().query(NotesContract.NOTES_FILE_URI, null, null, null, null);
        // Running totals for folders 1, 2 and 3. A matching note raises the total and copies it
        // into that folder's FolderCount, so the value left there after the scan is the final
        // total.
        int allCount = 0;
        int favCount = 0;
        int delCount = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int folderId = cursor.getInt(cursor.getColumnIndex(NotesContract.NoteFileColumns.NOTE_FOLDER_ID));
                int favId = cursor.getInt(cursor.getColumnIndex(NotesContract.NoteFileColumns.FAVORITE));
                int delId = cursor.getInt(cursor.getColumnIndex(NotesContract.NoteFileColumns.DELETED));
                int preset = cursor.getInt(cursor.getColumnIndex(NotesContract.NoteFileColumns.PRESET_TIP));

                // folder 1 counts all notes, 2 favorites that are not deleted, 3 deleted notes
                for (FolderCount folderCount : list) {
                    // Folder 1 is raised only for notes whose NOTE_FOLDER_ID is 1.
                    if (folderCount.getId() == 1 && folderId == folderCount.getId()) {
                        allCount++;
                        folderCount.setCount(allCount);
                    } else if (folderCount.getId() == 2 &&
                            favId == 1 && delId != 1) {
                        favCount++;
                        folderCount.setCount(favCount);
                    } else if (folderCount.getId() == 3 && delId == 1) {
                        delCount++;
                        folderCount.setCount(delCount);
                    } else if (folderCount.getId() != 1 && folderCount.getId() == folderId) {
                        folderCount.setCount(folderCount.getCount() + 1);
                    }
                }
            }

            Log.d("tujuan", "getFolderInfo--allCount=" + allCount + ", favCount=" + favCount + ", delCount=" + delCount);
            for (int i=0 ; i < list.size() ; i++) {
                Log.d("tujuan", "getFolderInfo--id=" + list.get(i).getId() + ", count=" + list.get(i).getCount());
            }
            // The cursor is closed only when it is non-null. With a null cursor, the list from
            // initFolderInfo is returned with every count still 0.
            cursor.close();
        }
        return list;
    }

    /**
     * Builds one FolderCount per folder row, in cursor order. It returns an empty list when the
     * query yields a null cursor, and saveFolderCounts then updates nothing.
     */
    public static ArrayList<FolderCount> initFolderInfo(Context context) {
        Log.d("tujuan", "NoteFolderSaveHelper--initFolderInfo");
        ArrayList<FolderCount> list = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(NotesContract.FOLDERS_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                FolderCount folderCount = new FolderCount();
                folderCount.setId(cursor.getInt(cursor.getColumnIndex(NotesContract.NoteFolderColumns.ID_COLUMN)));
                folderCount.setCount(0);
                list.add(folderCount);
            }

            for (int i=0 ; i < list.size() ; i++) {
                Log.d("tujuan", "initFolderInfo--id=" + list.get(i).getId() + ", count=" + list.get(i).getCount());
            }
            cursor.close();
        } else {
            Log.d("tujuan", "initFolderInfo--cursor is null");
        }
        return list;
    }
}
