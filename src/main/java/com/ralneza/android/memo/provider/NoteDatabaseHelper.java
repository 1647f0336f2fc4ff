/*
 * Builds and rebuilds the SQLite schema behind the notes provider. onCreate creates three tables
 * (note files, folders, positions) inside one transaction and then seeds four preset folder rows
 * through FolderBuilder and insertFolder. onUpgrade drops all three tables and calls onCreate, so
 * every version change throws away stored notes and folders. Table and column names come from
 * NotesContract, and the folder insert relies on the column order declared in onCreate.
 */
package com.ralneza.android.memo.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralneza.android.memo.data.Folder;
import com.ralneza.android.memo.data.FolderBuilder;

public class NoteDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Set once in the constructor and handed to FolderBuilder when the default folders are
     * created.
     */
    Context context;


    public NoteDatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        Log.d("tujuan", "NoteProviderHelper");
        this.context = context;
    }

    /**
     * Returns epoch milliseconds as a decimal string, the form stored in the TEXT time columns.
     * Each call reads the clock again, so one folder's create and modify times can differ by a
     * millisecond.
     */
    public String currentTimeString() {
        String current_time = String.valueOf(System.currentTimeMillis());
        Log.d("tujuan", "current time="+current_time);
        return current_time;
    }

    /**
     * Seeds folders with fixed ids 1 to 4, preset flag 1, and dirty and deleted set to 0. It must
     * run after the folders table exists, which is why onCreate calls it last. A second run would
     * collide with the primary keys 1 to 4, and execSQL would throw. One builder is reused, and
     * count, position and source id are never set here, so those values are whatever the builder
     * holds.
     */
    public void createDefaultFolders(SQLiteDatabase db) {
        Log.d("tujuan", "createDefaultFolder");

        // insert default Folders
        FolderBuilder fb = new FolderBuilder(context);
        insertFolder(db,fb.withId(1).withTitle("All Notes").withPreset(1).withCreateTime(currentTimeString()).withModifyTime(currentTimeString()).withDirty(0).withDeleted(0).getFolder());
        insertFolder(db,fb.withId(2).withTitle("Starred Notes").withPreset(1).withCreateTime(currentTimeString()).withModifyTime(currentTimeString()).withDirty(0).withDeleted(0).getFolder());
        insertFolder(db,fb.withId(3).withTitle("Trash").withPreset(1).withCreateTime(currentTimeString()).withModifyTime(currentTimeString()).withDirty(0).withDeleted(0).getFolder());
        insertFolder(db,fb.withId(4).withTitle("Notes in Calls").withPreset(1).withCreateTime(currentTimeString()).withModifyTime(currentTimeString()).withDirty(0).withDeleted(0).getFolder());
    }

    /**
     * Inserts by position. The ten placeholders are bound in this order: id, title, count, preset,
     * position, create time, modify time, dirty, deleted, source id. That order must match the
     * folders CREATE TABLE in onCreate, and adding a column there without adding it here makes
     * execSQL fail on the value count. Because the id is bound explicitly, the AUTOINCREMENT key
     * takes the given value.
     */
    public void insertFolder(SQLiteDatabase db, Folder folder) {
        Log.d("tujuan", "insert into "+ NotesContract.NoteFolderColumns.TABLE_NAME + " values (? , ? , ? , ? , ? , ? , ? , ? , ? , ?)");
        db.execSQL("insert into "+ NotesContract.NoteFolderColumns.TABLE_NAME +
                " values (? , ? , ? , ? , ? , ? , ? , ? , ? , ?)", new Object[]{folder.getId(), folder.getTitle(), folder.getCount(), folder.getPreset(), folder.getPosition(), folder.getCreateTime(), folder.getModifyTime(), folder.getDirty(), folder.getDeleted(), folder.getSourceId()});
    }

    /**
     * Called by onCreate between the table creation and the folder seeding, inside the same
     * transaction; it creates nothing.
     */
    public void createExtraTables(SQLiteDatabase db) {


    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("tujuan", "NoteProviderHelper--onCreate");
        // Creation and seeding share one transaction. If any statement throws, endTransaction runs
        // without setTransactionSuccessful, so no table or row is kept.
        try {
            db.beginTransaction();
            // Note-file table. NoteProvider fills it through ContentValues by column name, so its
            // column order is not relied on.
            db.execSQL(new StringBuffer()
                            .append("CREATE TABLE " + NotesContract.NoteFileColumns.TABLE_NAME + "("+
                                    NotesContract.NoteFileColumns.ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                                    NotesContract.NoteFileColumns.MODIFY_TIME + " TEXT,"+
                                    NotesContract.NoteFileColumns.LOCATION + " TEXT,"+
                                    NotesContract.NoteFileColumns.WEATHER + " TEXT,"+
                                    NotesContract.NoteFileColumns.FAVORITE + " INTEGER,"+
                                    NotesContract.NoteFileColumns.CALL_TIMESTAMP + " TEXT,"+
                                    NotesContract.NoteFileColumns.CALL_SEARCH_NUMBER + " TEXT,"+
                                    NotesContract.NoteFileColumns.CALL_SEARCH_NAME + " TEXT,"+
                                    NotesContract.NoteFileColumns.DIRTY + " INTEGER,"+
                                    NotesContract.NoteFileColumns.DELETED + " INTEGER,"+
                                    NotesContract.NoteFileColumns.SOURCE_ID + " INTEGER,"+
                                    NotesContract.NoteFileColumns.TITLE + " TEXT,"+
                                    NotesContract.NoteFileColumns.DETAIL + " TEXT,"+
                                    NotesContract.NoteFileColumns.SUMMARY + " TEXT,"+
                                    NotesContract.NoteFileColumns.WEIBO_TEXT + " TEXT,"+
                                    NotesContract.NoteFileColumns.THUMB_PIC + " TEXT,"+ // thumb
                                    NotesContract.NoteFileColumns.MARKDOWN + " INTEGER,"+
                                    NotesContract.NoteFileColumns.PRESET_TIP + " INTEGER,"+
                                    NotesContract.NoteFileColumns.NOTES_CONTENT_MD5 + " INTEGER,"+
                                    NotesContract.NoteFileColumns.NOTE_FOLDER_ID + " INTEGER,"+
                                    NotesContract.NoteFileColumns.POSITION_IN_FOLDER + " INTEGER,"+  // positionInFolder
                                    NotesContract.NoteFileColumns.FOLDER_ID + " INTEGER,"+
                                    NotesContract.NoteFileColumns.DELETED_TIME + " TEXT,"+ //deletedTime
                                    NotesContract.NoteFileColumns.FOLDER_TYPE + " INTEGER,"+ //folderType
                                    NotesContract.NoteFileColumns.RTF_STYLE + " TEXT,"+
                                    NotesContract.NoteFileColumns.FORMATTING_MODE + " INTEGER)")
                            .toString());
            // Folders table. insertFolder binds its values in exactly this column order.
            db.execSQL((new StringBuffer()).append("CREATE TABLE " + NotesContract.NoteFolderColumns.TABLE_NAME + "("+
                    NotesContract.NoteFolderColumns.ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                    NotesContract.NoteFolderColumns.TITLE + " TEXT,"+
                    NotesContract.NoteFolderColumns.COUNT + " INTEGER,"+
                    NotesContract.NoteFolderColumns.PRESET + " INTEGER,"+
                    NotesContract.NoteFolderColumns.POSITION + " INTEGER,"+
                    NotesContract.NoteFolderColumns.CREATE_TIME + " TEXT,"+
                    NotesContract.NoteFolderColumns.MODIFY_TIME + " TEXT,"+
                    NotesContract.NoteFolderColumns.DIRTY + " INTEGER,"+
                    NotesContract.NoteFolderColumns.DELETED + " INTEGER,"+
                    NotesContract.NoteFolderColumns.SOURCE_ID + " TEXT)").toString());

            // Position table, with its own autoincrement key and a note id column.
            db.execSQL((new StringBuffer()).append("CREATE TABLE " + NotesContract.NotePosColumns.TABLE_NAME + "("+
                    NotesContract.NotePosColumns.ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                    NotesContract.NotePosColumns.NOTE_ID + " INTEGER,"+
                    NotesContract.NotePosColumns.POSITION + " INTEGER,"+
                    NotesContract.NotePosColumns.POSITION_DIRTY + " INTEGER)").toString());
            createExtraTables(db);
            // Runs only after every table exists, because the seed rows go into the folders table.
            createDefaultFolders(db);

            // Without this mark, endTransaction in the finally block rolls back all of the
            // statements above.
            db.setTransactionSuccessful();

        } finally {

            db.endTransaction();
        }

    }

    /**
     * Handles every oldVersion/newVersion pair the same way: it drops all three tables and
     * recreates them, so existing data is lost. onCreate opens a nested transaction inside this
     * one, and nothing commits unless both are marked successful.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.i("tujuan", "NoteProviderHelper--onUpgrade");
        try {

            db.beginTransaction();

            db.execSQL("DROP TABLE IF EXISTS " + NotesContract.NoteFileColumns.TABLE_NAME );
            db.execSQL("DROP TABLE IF EXISTS " + NotesContract.NoteFolderColumns.TABLE_NAME );
            db.execSQL("DROP TABLE IF EXISTS " + NotesContract.NotePosColumns.TABLE_NAME );
            // Recreates the schema and the four default folders; its failure propagates before
            // setTransactionSuccessful, rolling back the drops too.
            onCreate(db);

            db.setTransactionSuccessful();

        } finally {

            db.endTransaction();
        }
    }


}
