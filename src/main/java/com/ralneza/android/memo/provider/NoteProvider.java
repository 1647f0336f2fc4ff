/*
 * Serves the three note tables through a ContentProvider. A static UriMatcher maps each table-name
 * path under the authority to a code of 0, 1 or 2. Every operation switches on that code to choose
 * the table and throws IllegalArgumentException for any other Uri. onCreate builds the
 * NoteDatabaseHelper and opens the database, so schema creation happens at provider start, and
 * later calls share that helper. delete and update notify observers of the request Uri, while
 * insert notifies the new row's Uri.
 */
package com.ralneza.android.memo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class NoteProvider extends ContentProvider {

    /**
     * Assigned in onCreate; the other methods assume onCreate has already run.
     */
    private NoteDatabaseHelper dbHelper;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(NotesContract.AUTHORITY, NotesContract.NoteFileColumns.TABLE_NAME, 0);
        URI_MATCHER.addURI(NotesContract.AUTHORITY, NotesContract.NoteFolderColumns.TABLE_NAME ,1);
        URI_MATCHER.addURI(NotesContract.AUTHORITY, NotesContract.NotePosColumns.TABLE_NAME, 2);
    }


    /**
     * Passes selection and arguments straight to SQLiteDatabase.delete. A null selection removes
     * every row of the chosen table. Returns the number of rows removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d("tujuan", "NoteProvider--delete");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int delNum = 0;
        switch (URI_MATCHER.match(uri)) {
            case 0:
                delNum = db.delete(NotesContract.NoteFileColumns.TABLE_NAME, selection, selectionArgs);
                break;
            case 1:
                delNum = db.delete(NotesContract.NoteFolderColumns.TABLE_NAME, selection, selectionArgs);
                break;
            case 2:
                delNum = db.delete(NotesContract.NotePosColumns.TABLE_NAME, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri:"+uri);
        }

        // Notifies observers of the request Uri even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return delNum;
    }

    @Override
    public String getType(Uri uri) {
        Log.d("tujuan", "NoteProvider--getType");
        switch (URI_MATCHER.match(uri)) {
            case 0:
            case 1:
            case 2:
                return "";
            default:
                throw new IllegalArgumentException("Unknown Uri:"+uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.d("tujuan", "NoteProvider--insert");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri u = null;
        switch(URI_MATCHER.match(uri)) {
            case 0:
                long rowId = db.insert(NotesContract.NoteFileColumns.TABLE_NAME, null, values);
                if(rowId > 0) {
                    u = Uri.withAppendedPath(NotesContract.NOTES_FILE_URI, Long.toString(rowId));
                    getContext().getContentResolver().notifyChange(u, null);
                }
                break;
            case 1:
                long rowId2 = db.insert(NotesContract.NoteFolderColumns.TABLE_NAME, null, values);
                if(rowId2 > 0) {
                    u = Uri.withAppendedPath(NotesContract.FOLDERS_URI, Long.toString(rowId2));
                    getContext().getContentResolver().notifyChange(u, null);
                }
                break;
            case 2:
                long rowId3 = db.insert(NotesContract.NotePosColumns.TABLE_NAME, null, values);
                if(rowId3 > 0) {
                    u = Uri.withAppendedPath(NotesContract.POS_URI, Long.toString(rowId3));
                    getContext().getContentResolver().notifyChange(u, null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri:"+uri);
        }
        return u;
    }

    @Override
    public boolean onCreate() {
        Log.d("tujuan", "NoteProvider--onCreate");
        // Keeps one helper even if onCreate runs more than once.
        if(this.dbHelper == null) {
            this.dbHelper = new NoteDatabaseHelper(getContext(), NotesContract.DATABASE_NAME, null, NotesContract.DATABASE_VERSION);
        }
        // Opening the writable database here makes NoteDatabaseHelper run onCreate or onUpgrade
        // when the provider starts.
        dbHelper.getWritableDatabase();
        return true;
    }

    /**
     * Runs a plain table query with no grouping; projection, selection and sortOrder are passed
     * unchanged. No notification Uri is set on the returned cursor, and the caller must close it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Log.d("tujuan", "NoteProvider--query");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        switch(URI_MATCHER.match(uri)) {
            case 0:
                c = db.query(NotesContract.NoteFileColumns.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 1:
                c = db.query(NotesContract.NoteFolderColumns.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 2:
                c = db.query(NotesContract.NotePosColumns.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri:"+uri);
        }
        return c;
    }


    /**
     * Returns the count of changed rows; a null selection updates every row of the table.
     * Observers of the request Uri are notified even if the count is 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs){
        Log.d("tujuan", "NoteProvider--updateNote");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int modifyNum = 0;
        switch(URI_MATCHER.match(uri)) {
            case 0:
                modifyNum = db.update(NotesContract.NoteFileColumns.TABLE_NAME, values, selection, selectionArgs);
                break;
            case 1:
                modifyNum = db.update(NotesContract.NoteFolderColumns.TABLE_NAME, values, selection, selectionArgs);
                break;
            case 2:
                modifyNum = db.update(NotesContract.NotePosColumns.TABLE_NAME, values, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown Uri:"+uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return modifyNum;
    }

}
