package com.zenvevia.tools;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zenvevia.util.LogUtils;
import com.zenvevia.util.ReflectUtils;
import com.zenvevia.util.ServiceRequest;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that a backup tool binds. The tool sends a Message of what MSG_CALL whose data holds
 * the call's name under KEY_CALL and its Bundle under KEY_PARAMS, with a replyTo Messenger. The
 * call runs on a worker thread, one call at a time; while it runs, updateProgress reaches the
 * tool as MSG_PROGRESS (arg1 the progress, data the Bundle given), then the result Bundle as
 * MSG_RESULT (arg1 RESULT_OK, or RESULT_FAILED when the call failed).
 */
public abstract class BackupRestoreService extends Service {
    public static final int MSG_CALL = 1;
    public static final int MSG_PROGRESS = 2;
    public static final int MSG_RESULT = 3;
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = -1;
    public static final String KEY_CALL = "call";
    public static final String KEY_PARAMS = "params";

    private static final String TAG = "BackupRestoreService";
    private static final List<String> CALLS =
            Arrays.asList("backup", "restore", "checkPermission", "cancel", "isBackedUp");

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile ServiceRequest runningRequest;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != MSG_CALL) {
                super.handleMessage(msg);
                return;
            }
            final String call = msg.getData().getString(KEY_CALL);
            final ServiceRequest request = new ServiceRequest();
            request.setReplyTo(msg.replyTo);
            final Bundle params = msg.getData().getBundle(KEY_PARAMS);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    runCall(call, params, request);
                }
            });
        }
    });

    public abstract Bundle backup(Bundle backupBundle);

    public abstract Bundle restore(Bundle restoreBundle);

    public abstract Bundle checkPermission(Bundle backupBundle);

    public abstract Bundle cancel(Bundle restoreBundle);

    public abstract Bundle isBackedUp(Bundle backupBundle);

    /**
     * Sends the progress of the running call to the tool that asked for it.
     */
    public void updateProgress(int progress, Bundle progressInfo) {
        final ServiceRequest request = runningRequest;
        if (request != null) {
            send(request.getReplyTo(), MSG_PROGRESS, progress, progressInfo);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    private void runCall(String call, Bundle params, ServiceRequest request) {
        Bundle result = null;
        int resultCode = RESULT_OK;
        runningRequest = request;
        try {
            if (!CALLS.contains(call)) {
                throw new IllegalArgumentException("Unknown call: " + call);
            }
            result = (Bundle) ReflectUtils.invokeMethodOnObject(this, call,
                    new Class<?>[]{Bundle.class}, new Object[]{params});
        } catch (RuntimeException e) {
            LogUtils.warning(TAG, "Call " + call + " failed: " + e);
            resultCode = RESULT_FAILED;
        } finally {
            runningRequest = null;
        }
        send(request.getReplyTo(), MSG_RESULT, resultCode, result);
    }

    private static void send(Messenger to, int what, int arg1, Bundle data) {
        if (to == null) {
            return;
        }
        final Message message = Message.obtain(null, what, arg1, 0);
        if (data != null) {
            message.setData(data);
        }
        try {
            to.send(message);
        } catch (RemoteException e) {
            LogUtils.warning(TAG, "The client is gone: " + e);
        }
    }
}
