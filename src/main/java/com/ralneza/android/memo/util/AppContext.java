/*
 * Gives static code the application Context and its Resources, both fetched from
 * NoteApplication.getContext() on every call.
 */
package com.ralneza.android.memo.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.ralneza.android.memo.NoteApplication;

@SuppressLint("SimpleDateFormat")
public final class AppContext {

    public static Context getContext() {
        return NoteApplication.getContext();
    }

    public static Resources getResources() {
        return getContext().getResources();
    }
}
