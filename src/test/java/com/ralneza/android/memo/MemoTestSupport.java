package com.ralneza.android.memo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralneza.android.memo.activity.EditActivity;
import com.ralneza.android.memo.data.Note;
import com.ralneza.android.memo.data.NoteBuilder;
import com.ralneza.android.memo.helper.MemoHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;

/**
 * Helpers for the tests: AsyncTasks run at once on the calling thread, and memos are stored as
 * EditActivity.SaveMemoTask stores them.
 */
public final class MemoTestSupport {

    private MemoTestSupport() {
    }

    public static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs what the main looper has due, including delayed posts up to a second away. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static int storeMemo(Context context, String title, String json, String text,
                                long modified) {
        Note note = new NoteBuilder(context).withLocation(json).withTag(text)
                .withCreatedDate(title).withModifiedDate(modified).withSynced(1).getNote();
        String uri = MemoHelper.insertMemo(context, note).toString();
        return Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1));
    }

    public static String textJson(String text) {
        return "[{\"state\":0,\"text\":\"" + text + "\"}]";
    }

    /** Opens EditActivity on a memo id (-1: a new memo) as MainActivity.openEditScreen does. */
    public static ActivityController<EditActivity> openEditor(int memoId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("com.fihtdc.memo.opening.memo.id", memoId)
                .putExtra("com.fihtdc.memo.opening.memo.folder.id", 1);
        return launch(intent);
    }

    public static List<Note> storedMemos(Context context) {
        return MemoHelper.getMemos(context, 1);
    }

    /** Builds the activity that an intent started by another screen names, and shows it. */
    public static <T extends Activity> ActivityController<T> launch(Intent started) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(started.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, started).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
