/*
 * Tests the backup and restore service over its Messenger protocol. Each call is a MSG_CALL
 * message holding the operation name and a params Bundle, and replies go to a client Messenger on
 * the main looper. MSG_PROGRESS messages can come before the MSG_RESULT, whose Bundle carries
 * permissionSuccess and successCount. Every test starts with two memos, "first" at time 1000 and
 * "second" at 2000. Most grant the storage write permission first; without it the service starts a
 * permission activity and replies only after that activity's outcome.
 */
package com.ralneza.android.memo.backup;

import static com.ralneza.android.memo.MemoTestSupport.storeMemo;
import static com.ralneza.android.memo.MemoTestSupport.storedMemos;
import static com.ralneza.android.memo.MemoTestSupport.textJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ralneza.android.memo.data.Note;
import com.ralneza.android.memo.helper.MemoHelper;
import com.zenvevia.tools.BackupRestoreService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Talks to the service as a backup tool does: bound, through Messages. */
@RunWith(RobolectricTestRunner.class)
public class NoteBackupRestoreServiceTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private Messenger service;
    /**
     * Every reply received since the last send, in arrival order.
     */
    private final List<Message> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Looper recycles a Message once handleMessage returns, so a copy is kept; keeping
            // msg itself would leave later reads with cleared fields.
            Message copy = new Message();
            copy.copyFrom(msg);
            replies.add(copy);
        }
    });

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The binder from onBind is wrapped in a Messenger, as a bound client does with the binder
        // it receives.
        service = new Messenger(Robolectric.buildService(NoteBackupRestoreService.class)
                .create().bind().get().onBind(new Intent()));
        storeMemo(app, "first", textJson("one"), "one", 1000L);
        storeMemo(app, "second", textJson("two"), "two", 2000L);
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void send(String call, Bundle params) throws RemoteException {
        Message msg = Message.obtain(null, BackupRestoreService.MSG_CALL);
        msg.getData().putString(BackupRestoreService.KEY_CALL, call);
        msg.getData().putBundle(BackupRestoreService.KEY_PARAMS, params);
        msg.replyTo = client;
        // Clearing before sending keeps replies from an earlier call out of this call's result.
        replies.clear();
        service.send(msg);
    }

    /** Runs the main looper until the result arrives and returns it. */
    private Bundle awaitResult() throws InterruptedException {
        // Up to 1000 rounds: idle the main looper to deliver queued replies, then sleep 10 ms so
        // replies not yet posted can arrive, bounding the wait at about 10 seconds. Progress
        // replies are skipped, and the first MSG_RESULT's data is returned.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message reply : replies) {
                if (reply.what == BackupRestoreService.MSG_RESULT) {
                    return reply.getData();
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply");
    }

    /**
     * key picks the target: backupPath is a folder, while backupZip is a folder for backup and the
     * zip file itself for restore. replace chooses whether restore replaces the stored memos or
     * adds to them.
     */
    private Bundle call(String call, String key, String path, boolean replace) throws Exception {
        Bundle params = new Bundle();
        params.putString(key, path);
        params.putBoolean("replace", replace);
        send(call, params);
        return awaitResult();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Note note : storedMemos(app)) {
            titles.add(note.getCreatedDate());
        }
        return titles;
    }

    @Test
    public void backupToFolderThenRestoreReplacing() throws Exception {
        grant();
        String folder = temp.getRoot().getPath();
        Bundle result = call("backup", "backupPath", folder, false);
        assertTrue(result.getBoolean("permissionSuccess"));
        assertEquals(2, result.getInt("successCount"));
        // The first reply is progress, sent before the result.
        assertEquals(BackupRestoreService.MSG_PROGRESS, replies.get(0).what);
        // A folder backup writes notes/note_info.bak under the chosen folder.
        assertTrue(new File(folder, "notes/note_info.bak").isFile());

        // After one memo is deleted, restoring with replace gives back exactly the two backed-up
        // memos, not three.
        MemoHelper.deleteMemo(app, storedMemos(app).get(0).getId());
        result = call("restore", "backupPath", folder, true);
        assertEquals(2, result.getInt("successCount"));
        assertEquals(List.of("second", "first"), titles());
    }

    @Test
    public void restoreWithoutReplaceAddsBackedUpMemos() throws Exception {
        grant();
        String folder = temp.getRoot().getPath();
        call("backup", "backupPath", folder, false);
        call("restore", "backupPath", folder, false);
        // Without replace the two backed-up memos are added beside the two still stored, giving 4.
        assertEquals(4, storedMemos(app).size());
    }

    @Test
    public void secondBackupIntoSameFolderReplacesTheFirst() throws Exception {
        grant();
        String folder = temp.getRoot().getPath();
        call("backup", "backupPath", folder, false);
        // storedMemos lists the newer memo first, so this deletes "second". The second backup,
        // holding only "first", must overwrite the first backup rather than merge with it.
        MemoHelper.deleteMemo(app, storedMemos(app).get(0).getId());
        call("backup", "backupPath", folder, false);
        call("restore", "backupPath", folder, true);
        assertEquals(List.of("first"), titles());
    }

    @Test
    public void backupToZipRestoresFromThatZip() throws Exception {
        grant();
        String folder = temp.getRoot().getPath();
        Bundle result = call("backup", "backupZip", folder, false);
        assertEquals(2, result.getInt("successCount"));
        // backupZip given a folder writes notes.zip inside it.
        File zip = new File(folder, "notes.zip");
        assertTrue(zip.isFile());

        for (Note note : storedMemos(app)) {
            MemoHelper.deleteMemo(app, note.getId());
        }
        result = call("restore", "backupZip", zip.getPath(), true);
        assertEquals(2, result.getInt("successCount"));
        assertEquals(List.of("second", "first"), titles());
    }

    @Test
    public void restoreFromFolderOrZipWithoutBackupRestoresNothing() throws Exception {
        grant();
        assertEquals(0, call("restore", "backupPath", temp.getRoot().getPath(), true)
                .getInt("successCount"));
        File notZip = temp.newFile("other.zip");
        // An empty file named .zip is not a backup either; replace is true in both calls, yet the
        // two stored memos stay.
        assertEquals(0, call("restore", "backupZip", notZip.getPath(), true)
                .getInt("successCount"));
        assertEquals(2, storedMemos(app).size());
    }

    @Test
    public void withoutPermissionAsksAndRepliesDenied() throws Exception {
        Bundle params = new Bundle();
        params.putString("backupPath", temp.getRoot().getPath());
        send("backup", params);
        Intent asked = null;
        // No result comes while the permission flow is open, so the loop waits for the service to
        // start the request activity instead.
        for (int i = 0; i < 1000 && asked == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            asked = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(asked);
        assertEquals(BackupPermissionRequestActivity.class.getName(), asked.getComponent().getClassName());

        ActivityController<BackupPermissionRequestActivity> request =
                Robolectric.buildActivity(BackupPermissionRequestActivity.class, asked).setup();
        // A denied result makes the activity show a dialog; its negative button finishes the
        // activity, and the denied result is awaited only after that.
        request.get().onRequestPermissionsResult(0,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(request.get().isFinishing());
        request.pause().stop().destroy();

        Bundle result = awaitResult();
        assertFalse(result.getBoolean("permissionSuccess"));
        // A denied backup writes no backup file.
        assertFalse(new File(temp.getRoot(), "notes/note_info.bak").exists());
    }

    @Test
    public void checkPermissionWithPermissionSucceeds() throws Exception {
        grant();
        send("checkPermission", new Bundle());
        assertTrue(awaitResult().getBoolean("permissionSuccess"));
    }
}
