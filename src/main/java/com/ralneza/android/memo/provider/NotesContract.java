package com.ralneza.android.memo.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class NotesContract {

    public static String DATABASE_NAME = "notes_info.db";
    /**
     * Passed to SQLiteOpenHelper as the schema version; raising it triggers onUpgrade, which drops
     * every table.
     */
    public static int DATABASE_VERSION = 1;
    /**
     * NoteProvider's UriMatcher matches against this authority, and every content Uri below is
     * built from it.
     */
    public static String AUTHORITY = "com.ralneza.android.memo.provider.NotesProvider";
    private static String NOTES_FILE_URI_STRING = "content://" + AUTHORITY + "/" + NoteFileColumns.TABLE_NAME;
    public static Uri NOTES_FILE_URI = Uri.parse(NOTES_FILE_URI_STRING);
    public static String FOLDERS_URI_STRING = "content://" + AUTHORITY + "/" + NoteFolderColumns.TABLE_NAME;
    public static Uri FOLDERS_URI = Uri.parse(FOLDERS_URI_STRING);
    private static String POS_URI_STRING = "content://" + AUTHORITY + "/" + NotePosColumns.TABLE_NAME;
    public static Uri POS_URI = Uri.parse(POS_URI_STRING);




    /**
     * Column names of notes_file; ID_COLUMN is "_id" from BaseColumns. The class is abstract and
     * holds only names.
     */
    public static abstract class NoteFileColumns implements BaseColumns {

        public static String TABLE_NAME = "notes_file";
        public static String ID_COLUMN = BaseColumns._ID;
        public static String MODIFY_TIME = "modify_time";
        public static String LOCATION = "location";
        public static String WEATHER = "weather";
        public static String FAVORITE = "favorite";
        public static String CALL_TIMESTAMP = "call_timestamp";
        public static String CALL_SEARCH_NUMBER = "call_search_number";
        public static String CALL_SEARCH_NAME = "call_search_name";
        public static String DIRTY = "dirty";
        public static String DELETED = "deleted";
        public static String SOURCE_ID = "source_id";
        public static String TITLE = "title";
        public static String DETAIL = "detail";
        public static String SUMMARY = "summary";
        public static String WEIBO_TEXT = "weibo_text";
        public static String THUMB_PIC = "thumb_pic";
        public static String MARKDOWN = "markdown";
        public static String PRESET_TIP = "preset_tip";

        public static String NOTES_CONTENT_MD5 = "notes_content_md5";

        public static String NOTE_FOLDER_ID = "notefolderid";
        public static String POSITION_IN_FOLDER = "position_in_folder";
        public static String FOLDER_ID = "folderid";
        public static String DELETED_TIME = "deleted_time";
        public static String FOLDER_TYPE = "folder_type";
        public static String RTF_STYLE = "rtf_style";

        public static String FORMATTING_MODE = "formatting_mode";

    }


    /**
     * Column names of notes_folders. The CREATE TABLE in NoteDatabaseHelper lists them in this
     * order, and insertFolder binds its values in that same order.
     */
    public static abstract class NoteFolderColumns implements BaseColumns {

        public static String TABLE_NAME = "notes_folders";
        public static String ID_COLUMN = BaseColumns._ID;
        public static String TITLE = "title";
        public static String COUNT = "count";
        public static String PRESET = "preset";
        public static String POSITION = "position";
        public static String CREATE_TIME = "create_time";
        public static String MODIFY_TIME = "modify_time";
        public static String DIRTY = "dirty";
        public static String DELETED = "deleted";
        public static String SOURCE_ID = "source_id";
    }

    /**
     * Column names of notes_pos; the note id column is stored under the name "notesId".
     */
    public static abstract class NotePosColumns implements BaseColumns {

        public static String TABLE_NAME = "notes_pos";
        public static String ID_COLUMN = BaseColumns._ID;
        public static String NOTE_ID = "notesId";
        public static String POSITION = "pos";
        public static String POSITION_DIRTY = "pos_dirty";

    }

}
