/*
 * Runs a memo editor in which checkboxes, pictures and bullet, dash and number paragraph markers
 * are kept as spans on placeholder characters, and the view switches between a read-only view mode
 * and a keyboard-driven edit mode. A touch is mapped to the span under the finger: a tap on a
 * checkbox toggles it by replacing its character, and a press held past the long-press timeout on
 * a picture hands its span to the NoteCallback. A TextWatcher installed on attach enforces a
 * 3000-character limit, adds a checkbox after a newline typed on a checkbox line, and marks the
 * cached line layout dirty. The view also registers itself as a SpanWatcher, so paragraph span
 * edits flag the effects for an Effects.refresh that onSelectionChanged runs before it reports the
 * toolbar button state. Picture files are copied on paste and deleted, often on background
 * threads, when their spans are removed.
 */
package com.ralneza.android.memo.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Layout;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ParagraphStyle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.ralneza.android.memo.R;
import com.ralneza.android.memo.effects.BulletEffect;
import com.ralneza.android.memo.effects.DashEffect;
import com.ralneza.android.memo.effects.Effect;
import com.ralneza.android.memo.effects.Effects;
import com.ralneza.android.memo.effects.MatchMode;
import com.ralneza.android.memo.effects.NumberEffect;
import com.ralneza.android.memo.span.CheckBoxSpan;
import com.ralneza.android.memo.span.MarkerSpan;
import com.ralneza.android.memo.span.MemoImageSpan;
import com.ralneza.android.memo.span.SpanConverter;
import com.ralneza.android.memo.listener.NoteCallback;
import com.ralneza.android.memo.util.FileUtil;
import com.ralneza.android.memo.util.ImageFileUtil;
import com.ralneza.android.memo.util.LineRange;
import com.ralneza.android.memo.util.LineSpan;
import com.ralneza.android.memo.util.TextLines;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The view is also set as a SpanWatcher over the whole text, so adding, moving or removing a
 * paragraph marker span reaches setParagraphsAreUp2Date through the three span callbacks at the
 * end of the class.
 */
public class EditTextView extends AppCompatEditText implements SpanWatcher {
    private static final String TAG = EditTextView.class.getSimpleName();
    /**
     * Receives the picture span of a long press, but only outside view mode.
     */
    private NoteCallback spanTouchListener;
    /**
     * Created once and reused; its span field is overwritten at each ACTION_DOWN on a picture.
     */
    private LongPressRunnable longPressRunnable;
    /**
     * Last selection seen by onSelectionChanged; both start at -1, so the first call always counts
     * as a change.
     */
    private int lastSelectionStart = -1;
    private int lastSelectionEnd = -1;
    /**
     * When set, getRTLayout rebuilds the TextLines cache from the current text. Text changes and
     * applyEffect set it.
     */
    private boolean paragraphsDirty;
    /**
     * False means the paragraph effects must be refreshed at the next real selection change.
     */
    private boolean paragraphsUpToDate;
    /**
     * True only while Effects.refresh runs, so the span edits it makes do not clear the up-to-date
     * flag again.
     */
    private boolean updatingSpans;
    private ModeChangeListener modeChangeListener;
    private ContentSelectedListener contentSelectedListener;
    private ButtonStateChangeListener buttonStateChangeListener;
    // 0: view mode, 1: edit mode
    private int mode = -1;
    /**
     * Text length at the previous updateMenuItem call; -1 means no length has been recorded yet.
     */
    private int oldTextLength = -1;
    private int editStart = 0;
    /**
     * changeStart, changeCount and changeEnd hold the latest onTextChanged insertion so
     * afterTextChanged can undo it when the limit is passed; changeEnd is reset to 0 after each
     * change.
     */
    private int changeEnd = 0;
    private int changeStart = 0;
    private int changeCount = 0;
    /**
     * Cursor offset that onSelectionChanged applies once after applyEffect calls setText; -1 means
     * nothing is pending.
     */
    private int pendingCursor = -1;
    private boolean isTitle;
    /**
     * Set by LongPressRunnable so the ACTION_UP ending a long press is not also handled as a tap.
     */
    private boolean longPressed;
    private MenuItemChangeListener menuItemChangeListener;
    private TextLines rtLayout;
    /**
     * Alternates view-mode taps: while a selection exists each tap flips it, and a collapsed tap
     * with the flag set only clears it, so the next collapsed tap enters edit mode.
     */
    private boolean toggleOnTap;
    /**
     * Selection saved by removeMultiLineCheckBox; onSelectionChanged reapplies it, one shorter,
     * after a checkbox character has been deleted.
     */
    private LineRange pendingSelection;
    /**
     * Set when a single placeholder character is about to be deleted; it lets onSelectionChanged
     * restore pendingSelection.
     */
    private boolean updateSelectionPending;
    /**
     * Kept so a later attach can remove this listener before adding a new one.
     */
    private TextWatcher textWatcher;
    /**
     * Also given to SpanAwareInputConnection and the size warning dialog; code 96 deletes one file
     * named by a String, 97 a List of names, 98 removes the span carried in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 96:
                    deleteFileAsync((String) msg.obj);
                    break;
                case 97:
                    // Unchecked cast: whoever sends this code must put a List of String names in
                    // obj.
                    deleteFilesAsync((List<String>) msg.obj);
                    break;
                case 98:
                    Log.d(TAG, "MSG_LIST_ITEM_SPAN_DELETED");
                    // A message without a span object is ignored.
                    if (msg.obj != null) {
                        getText().removeSpan(msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public EditTextView(Context context) {
        super(context);
    }

    public EditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void insertCheckBoxOnNewLine(int start) {
        Log.d(TAG, "Enter Position=" + start);
        int n = -1;
        for (int i = start - 1; i >= 0; i--) {
            if (getText().toString().charAt(i) == '\n') {
                n = i;
                break;
            }
        }
        // n keeps -1 when there is no earlier newline, so the first line starts at 0.
        if (n <= -1) {
            n = 0;
        }
        Log.d(TAG, "Check CBox Span Position=" + n);

        SpannableStringBuilder ssb = (SpannableStringBuilder) getText();
        CheckBoxSpan cis[] = ssb.getSpans(n, start, CheckBoxSpan.class);
        // With no box, or more than one, the new line stays without a box.
        if (cis.length != 1) {
            Log.d(TAG, "No CBoxImageSpan, not insert checkbox");
        } else {
            Log.d(TAG, "have CBoxImageSpan, insert CheckBox in new line");
            Editable editable;
            CheckBoxSpan checkBoxSpan = new CheckBoxSpan(getContext(), false);
            SpannableStringBuilder checkBoxSpanBuilder = new SpannableStringBuilder
                    ("\uFFFC");
            checkBoxSpanBuilder.setSpan(checkBoxSpan, 0, 1, Spannable
                    .SPAN_EXCLUSIVE_EXCLUSIVE);
            editable = getText();
            // This insert runs from inside onTextChanged, so the text watcher runs again for this
            // one-character change.
            editable.insert(start + 1, checkBoxSpanBuilder);
        }
    }

    /**
     * Works on a copy: the picture file names in [start, end) are collected first, the range is
     * cut and the text is reset, then the files are deleted in the background and the cursor
     * collapses to start.
     */
    private void deleteRange(int start, int end) {
        Editable editable = new SpannableStringBuilder(getText());
        List<String> fileNames = SpanConverter.collectImagePaths(new SpannableStringBuilder
                (editable.subSequence(start, end)));
        editable = editable.delete(start, end);
        setText(editable);
        deleteFilesAsync(fileNames);
        setSelection(start);
    }

    /**
     * Toggles by replacement: the span and its character are removed and a new CheckBoxSpan with
     * the opposite state is inserted at the same offset.
     */
    private void toggleCheckBox(CheckBoxSpan span) {
        boolean isChecked = span.isChecked();
        int checkBoxClickPosition = getSelectionStart();
        CheckBoxSpan checkedSpan = null;

        SpannableStringBuilder ssb = (SpannableStringBuilder) getText();
        int start = ssb.getSpanStart(span);
        int end = ssb.getSpanEnd(span);
        Log.d(TAG, "Click CheckBox! SpanStart=" + start);
        Log.d(TAG, "Click CheckBox! SpanEnd=" + end);
        // The span is dropped before its character is deleted, so the delete does not carry the
        // old box along.
        getText().removeSpan(span);
        getText().delete(start, end);
        checkedSpan = new CheckBoxSpan(getContext(), !isChecked);
        SpannableStringBuilder ssb2 = new SpannableStringBuilder
                ("\uFFFC");
        ssb2.setSpan(checkedSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Editable editable = getText();
        editable.insert(start, ssb2);

        // As in applyEffect, setText makes the view draw the new box; the cursor then goes to end,
        // just after the box.
        setText(editable);
        // end is the old span end, one past the box character, which is again the new box's end.
        setSelection(end);
    }

    /**
     * A null or empty list does nothing; otherwise one background thread deletes the named files
     * in list order.
     */
    private void deleteFilesAsync(final List<String> delList) {
        if (delList != null && !delList.isEmpty()) {
            Thread deleteImageFile = new Thread() {
                @Override
                public void run() {
                    super.run();
                    for (String name : delList) {
                        ImageFileUtil.deleteImageFile(getContext(), name);
                    }
                }
            };
            deleteImageFile.start();
        }
    }

    /**
     * Runs after super.onTouchEvent with the span found at the touch point (picture, checkbox or
     * null). It returns true only for an ACTION_UP on a picture or a checkbox.
     */
    private boolean handleSpanTouch(MotionEvent event, Object span) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                longPressed = false;
                // Only a picture on a long-clickable view schedules the long press; any earlier
                // pending run is removed first, so one press has one timer.
                if (isLongClickable() && span != null && span instanceof MemoImageSpan) {
                    if (longPressRunnable == null) {
                        longPressRunnable = new LongPressRunnable();
                    }
                    longPressRunnable.span = (MemoImageSpan) span;
                    removeCallbacks(longPressRunnable);
                    postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_UP:
                // If LongPressRunnable has already fired, the up ends that long press and is not a
                // tap.
                if (!longPressed) {
                    if (contentSelectedListener != null) {
                        contentSelectedListener.onContentSelected();
                    }
                    // A picture tap is consumed and only resets the view-mode tap alternation.
                    if (span != null && span instanceof MemoImageSpan) {
                        Log.d(TAG, "onTouchEvent: touched span " + ((MemoImageSpan) span)
                                .getFileName());
                        toggleOnTap = false;
                        return true;
                    } else if (span != null && span instanceof CheckBoxSpan) {
                        // In edit mode the tap toggles the box. In view mode it puts the cursor
                        // before the box and enters edit mode without toggling it.
                        if (getMode() == 1) {
                            toggleOnTap = false;
                            toggleCheckBox((CheckBoxSpan) span);
                            return true;
                        } else {
                            SpannableStringBuilder ssb = (SpannableStringBuilder) getText();
                            int spanStart = ssb.getSpanStart(span);
                            setSelection(spanStart);
                            setMode(1);
                            return true;
                        }
                    }
                    // A plain tap in view mode enters edit mode unless a selection exists or the
                    // previous tap set toggleOnTap; in edit mode it brings the keyboard back.
                    if (mode == 0) {
                        if ((getSelectionStart() == getSelectionEnd()) && !toggleOnTap) {
                            setMode(1);
                            toggleOnTap = false;
                        } else {
                            toggleOnTap = !toggleOnTap;
                        }
                    } else {
                        showKeyboard();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.d(TAG, "onTouchEvent: ACTION_CANCEL");
                // A cancelled gesture clears the long-press flag so the next press starts fresh.
                longPressed = false;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Each clip item replaces [min, max] in turn. An item that would push the text past 3000
     * characters shows the warning and stops the loop, and items pasted before it stay. Example:
     * 2990 characters plus an 11-character item gives 3001, so that item is refused.
     */
    private void pasteClipboard(int min, int max) {
        Log.d(TAG, "paste: ");

        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context
                .CLIPBOARD_SERVICE);

        ClipData data = clipboard.getPrimaryClip();
        if (data != null) {
            for (int j = 0; j < data.getItemCount(); j++) {
                ClipData.Item item = data.getItemAt(j);
                String pastedText = item.coerceToText(getContext()).toString();

                Editable text = super.getText();

                Log.d(TAG, "paste string length =" + pastedText.length());
                Log.d(TAG, "original string length =" + text.length());
                if ((pastedText.length() + text.length()) > 3000) {
                    showMaxLengthWarning();
                    return;
                }

                // Remove span before delete
                MemoImageSpan[] spans = text.getSpans(min, max, MemoImageSpan.class);
                // A picture span whose end equals min, the one just before the cursor, is kept;
                // other picture spans found in the range lose their span and have their file
                // deleted at once.
                for (MemoImageSpan span : spans) {
                    if (text.getSpanEnd(span) != min) {
                        text.removeSpan(span);
                        ImageFileUtil.deleteImageFile(getContext(), span.getFileName());
                    }
                }

                // drop object replacement characters
                pastedText = pastedText.replace(Character.toString('\uFFFC'), "");

                // A clip item without an intent is pasted as plain text.
                Intent intent = item.getIntent();
                if (intent == null) {
                    text.replace(min, max, pastedText);
                } else {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // copy each image file and attach a new image span to the copy
                        bundle.setClassLoader(getContext().getClassLoader());
                        // The two extras pair by index: mention_spans holds the picture names and
                        // mention_span_starts their offsets in the pasted text.
                        int[] spanStarts = bundle.getIntArray("mention_span_starts");
                        ArrayList<String> snapshotSpans = bundle.getStringArrayList("mention_spans");
                        if (snapshotSpans != null && snapshotSpans.size() > 0 && spanStarts !=
                                null && spanStarts.length > 0) {
                            SpannableStringBuilder newSpan = new SpannableStringBuilder
                                    (pastedText);
                            for (int k = 0; k < snapshotSpans.size(); k++) {
                                String name = snapshotSpans.get(k);
                                File file = new File(ImageFileUtil.getImageFilePath
                                        (getContext(), name));
                                // A pair is used only if its offset lies inside the pasted text
                                // and the named file exists directly in the picture folder. Each
                                // accepted file is copied under a fresh name, so the new span has
                                // its own file and deleting it later leaves the source picture
                                // alone.
                                if (k < spanStarts.length && spanStarts[k] >= 0
                                        && spanStarts[k] < newSpan.length()
                                        && file.exists() && isInImageFolder(file)) {
                                    String newSpanName = ImageFileUtil.newImageFileName();
                                    String newFileName = ImageFileUtil.getImageFilePath
                                            (getContext(), newSpanName);
                                    FileUtil.copyFile(file, new File(newFileName));
                                    Log.d(TAG, "paste: newPath = " + newFileName);
                                    MemoImageSpan tempSpan = new MemoImageSpan(getContext(),
                                            newSpanName, getDisplayWidth());
                                    // Each new span covers the single character at its recorded
                                    // offset.
                                    newSpan.setSpan(tempSpan, spanStarts[k], spanStarts[k] +
                                            1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                            text.replace(min, max, newSpan);
                        } else {
                            // Without both extras, or with an empty one, the item is pasted as
                            // plain text.
                            text.replace(min, max, pastedText);
                        }
                    } else {
                        text.replace(min, max, pastedText);
                    }
                }
            }
        }
    }

    /**
     * The folder is taken as the canonical parent of a path built for a fresh picture name, and
     * the file's canonical parent must equal it. Canonical paths resolve ".." and links, so a name
     * that leads out of the folder does not match. Any IOException gives false.
     */
    private boolean isInImageFolder(File file) {
        try {
            File folder = new File(ImageFileUtil.getImageFilePath(getContext(),
                    ImageFileUtil.newImageFileName())).getCanonicalFile().getParentFile();
            File parent = file.getCanonicalFile().getParentFile();
            return folder != null && folder.equals(parent);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * One file, deleted on its own background thread; a null or empty name is ignored.
     */
    private void deleteFileAsync(final String path) {
        if (path != null && !path.isEmpty()) {
            Thread deleteImageFile = new Thread() {
                @Override
                public void run() {
                    super.run();
                    ImageFileUtil.deleteImageFile(getContext(), path);
                }
            };
            deleteImageFile.start();
        }
    }

    /**
     * True when the character at position carries a picture span; at the end of the text the
     * answer is false.
     */
    private boolean isCursorBeforeImage(int position) {
        boolean result = false;
        if (getText().length() != position) {
            CharSequence cursorValue = getText().subSequence(position, position + 1);
            // Copying the one-character subsequence keeps only the spans over that character, so
            // getSpans over the copy checks just it.
            SpannableStringBuilder ssb = new SpannableStringBuilder(cursorValue);
            MemoImageSpan[] images = ssb.getSpans(0, ssb.length(), MemoImageSpan.class);
            result = (images.length > 0);
            Log.d(TAG, "isCursorBeforeImage: ssb.toString = " + ssb.toString());
        }
        return result;
    }

    /**
     * Same check for the character before position; at offset 0 the answer is false.
     */
    private boolean isCursorAfterImage(int position) {
        boolean result = false;
        if (position != 0) {
            CharSequence cursorValue = getText().subSequence(position - 1, position);
            SpannableStringBuilder ssb = new SpannableStringBuilder(cursorValue);
            MemoImageSpan[] images = ssb.getSpans(0, ssb.length(), MemoImageSpan.class);
            result = (images.length > 0);
            Log.d(TAG, "isCursorBeforeImage: ssb.toString = " + ssb.toString());
        }
        return result;
    }

    /**
     * Returns [start of the cursor's line, selection end]; with the cursor hidden both are the
     * text length. Example: "ab\ncd" with the cursor at 5 steps to 4, the scan meets '\n' at 2,
     * and the result is [3, 5]. A cursor at the end just after a newline returns [length, length],
     * a new empty line.
     */
    private int[] getInsertCheckBoxLocation() {
        int result[] = {getText().toString().length(), getText().toString().length()};
        if (!isCursorVisible()) {
            return result;
        }

        int start = getSelectionStart();
        int end = getSelectionEnd();
        Log.d(TAG, "getInsertCheckBoxLocation: start = " + start);
        Log.d(TAG, "getInsertCheckBoxLocation: end = " + end);
        if (start == getText().toString().length() && start > 0) {
            if (getText().toString().charAt(start - 1) == '\n') {
                result[0] = start;
                result[1] = start;
                return result;
            } else {
                start = start - 1;
            }
        }

        // A cursor on a newline is at its line's end; without this step the scan would stop at
        // that newline and return the next line's start.
        if (getText().toString().length() > 0 && getText().toString().charAt(start) == '\n'
                && start > 0) {
            start = start - 1;
        }
        int i = start;
        for (; i > 0; i--) {
            if (getText().toString().charAt(i) == '\n') {
                start = i + 1;
                break;
            }
        }
        Log.d(TAG, "getInsertCheckBoxLocation: i = " + i);
        // The loop stops before index 0, so reaching 0 means the cursor is on the first line.
        if (i == 0) {
            start = 0;
        }
        Log.d(TAG, "getInsertCheckBoxLocation: result insert position = " + start);
        result[0] = start;
        result[1] = end;
        return result;
    }

    /**
     * Gives the offset for a new picture. A collapsed cursor next to a picture is moved off it,
     * with a newline added when the picture is at the text's edge. A selection is deleted with its
     * picture files, and the offset is then found again at the collapsed cursor.
     */
    private int[] getInsertPicLocation() {
        int result[] = {getText().toString().length(), getText().toString().length()};
        if (!isCursorVisible()) {
            return result;
        }
        int start = getSelectionStart();
        int end = getSelectionEnd();
        Log.d(TAG, "getInsertPicLocation: start = " + start + ", end = " + end);

        if (start == end) {
            if (isCursorBeforeImage(start)) {
                Log.d(TAG, "getInsertPicLocation: CursorBeforeImage");
                // Picture at offset 0: a newline is inserted at 0 and offset 1, just after it, is
                // returned.
                if ((start - 1) < 0) {
                    start = 0;
                    Editable editable = getText();
                    editable = editable.insert(start, "\n");
                    setText(editable);
                    result[0] = 1;
                    result[1] = 1;
                } else {
                    result[0] = start - 1;
                    result[1] = start - 1;
                }
            } else if (isCursorAfterImage(start)) {
                Log.d(TAG, "getInsertPicLocation: CursorAfterImage");
                // start + 1 beyond the length means the cursor is at the end after the last
                // picture, so a newline is appended and the new end returned.
                if ((start + 1) > getText().toString().length()) {
                    Editable editable = getText();
                    start = getText().toString().length();
                    editable = editable.insert(start, "\n");
                    setText(editable);
                    result[0] = getText().toString().length();
                    result[1] = getText().toString().length();
                } else {
                    result[0] = start + 1;
                    result[1] = start + 1;
                }
            } else {
                result[0] = start;
                result[1] = end;
            }
        } else {
            // deleteRange leaves a collapsed cursor, so the recursive call takes the collapsed
            // branch and does not recurse again.
            deleteRange(start, end);
            result = getInsertPicLocation();
        }
        return result;
    }

    /**
     * Builds the TextLines cache only when it is missing or dirty. The same lock guards the flag
     * that applyEffect sets, and the reference returned is the one read inside the lock.
     */
    private TextLines getRTLayout() {
        TextLines rtLayout;
        synchronized (this) {
            if (this.rtLayout == null || this.paragraphsDirty) {
                this.rtLayout = new TextLines(this.getText());
                this.paragraphsDirty = false;
            }
            rtLayout = this.rtLayout;
        }
        return rtLayout;
    }

    /**
     * trim removes only characters up to U+0020, so zero-width spaces and checkbox placeholders
     * still count as content here.
     */
    private boolean isTextBlank() {
        return this.getText().toString().trim().isEmpty();
    }

    private void showKeyboard() {
        Log.d(TAG, "showKeyboard: ");
        // The view is made focusable in touch mode and given focus before the input method is
        // asked to show.
        this.setFocusableInTouchMode(true);
        this.requestFocus();

        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.showSoftInput(EditTextView.this, InputMethodManager.SHOW_FORCED);
    }

    private void hideKeyboard() {
        Log.d(TAG, "hideKeyboard: ");
        try {
            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService
                    (Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        } catch (NullPointerException e) {
            // ignore
        }
    }

    /**
     * Only a non-empty selection is handled: it is saved as pendingSelection, every box from the
     * newline before the first selected line to the selection end is removed, and true is
     * returned. A collapsed cursor changes nothing and returns false.
     */
    private boolean removeMultiLineCheckBox() {
        int spanStart = -1;
        int spanEnd = -1;
        boolean isConsumed = false;

        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        Log.d(TAG, "removeMultiLineCheckBox check start=" + selectionStart + " end=" +
                selectionEnd);
        if (selectionStart != selectionEnd) {
            pendingSelection = new LineRange(selectionStart, selectionEnd);
        }

        if (selectionStart != selectionEnd) {
            int edgeStart = 0;
            if (selectionStart > 0) {
                // edgeStart becomes the newline before the first selected line, not the line
                // start; the loop stops before index 0, so the first line keeps 0.
                for (int i = selectionStart - 1; i > 0; i--) {
                    if (getText().toString().charAt(i) == '\n') {
                        edgeStart = i;
                        break;
                    }
                }
            }

            SpannableStringBuilder ssb = (SpannableStringBuilder) getText();
            CheckBoxSpan[] cis = ssb.getSpans(edgeStart, selectionEnd, CheckBoxSpan.class);
            if (cis.length > 0) {
                for (int i = 0; i < cis.length; i++) {
                    spanStart = ssb.getSpanStart(cis[i]);
                    spanEnd = ssb.getSpanEnd(cis[i]);
                    ssb.removeSpan(cis[i]);
                    // Deleting the placeholder triggers beforeTextChanged, which arms
                    // onSelectionChanged to restore the saved selection.
                    getText().delete(spanStart, spanEnd);
                }
            }
            isConsumed = true;
        }
        return isConsumed;
    }

    /**
     * Toggles boxes over every line the selection touches. If any box already lies in that range,
     * all boxes and list effects are removed; otherwise list effects are removed and one box goes
     * at the start of each line. Returns true for any non-empty selection and false for a
     * collapsed cursor.
     */
    private boolean addMultiLineCheckBox() {
        boolean isConsumed = false;
        int start = getSelectionStart();
        int end = getSelectionEnd();
        Log.d(TAG, "CBox Multiline check start=" + start + " end=" + end);

        if (start != end) {
            isConsumed = true;

            List<Integer> lineBreakList = new ArrayList<>();
            int selectionStart = start;
            // A selection that reaches the text end is pulled back by one, so charAt in the scan
            // below stays in range.
            int selectionEnd = end == getText().length() ? end - 1 : end;
            int edgeStart = 0;
            if (selectionStart > 0) {
                for (int i = selectionStart - 1; i > 0; i--) {
                    if (getText().toString().charAt(i) == '\n') {
                        edgeStart = i;
                        break;
                    }
                }
            }

            // The list starts with the newline before the first line (or 0) and gains each newline
            // inside the selection; each entry marks one line to receive a box.
            lineBreakList.add(edgeStart);
            SpannableStringBuilder ssb = (SpannableStringBuilder) getText();
            CheckBoxSpan[] cis;

            for (int i = selectionStart; i <= selectionEnd; i++) {
                if (getText().toString().charAt(i) == '\n') {
                    Log.d(TAG, "CBox Multiline check newline=" + i);
                    lineBreakList.add(i);
                }
            }

            BulletEffect bullet = Effects.BULLET;
            DashEffect dash = Effects.DASH;
            NumberEffect number = Effects.NUMBER;
            int addCount = 0;

            Editable editable = getText();
            // Finding any box in the range switches the whole call to removal.
            cis = ssb.getSpans(lineBreakList.get(0), end, CheckBoxSpan.class);
            if (cis.length > 0) {
                applyEffect(bullet, false);
                applyEffect(dash, false);
                applyEffect(number, false);
                removeCheckBoxInSelection();
                editable = getText();
            } else {
                // one check box character is added per line
                if ((getText().length() + lineBreakList.size()) > 3000) {
                    showMaxLengthWarning();
                    return true;
                }

                applyEffect(bullet, false);
                applyEffect(dash, false);
                applyEffect(number, false);
                editable = getText();

                for (int i = 0; i < lineBreakList.size(); i++) {
                    int pos = lineBreakList.get(i);
                    // A newline entry gets its box at pos + 2 + addCount, where addCount moves it
                    // past the boxes already inserted before it. Example: newlines at 3 and 7 put
                    // boxes at 5 and then 10. Entry 0 gets offset 0, or 2 when a zero-width space
                    // sits at index 1.
                    if (pos != 0) {
                        pos = pos + 2 + addCount;
                    } else {
                        if ((pos + 1) < getText().length() && getText().toString().charAt(pos + 1)
                                == '\u200B') {
                            pos = pos + 2;
                        }
                    }

                    addCount = addCount + 1;
                    CheckBoxSpan checkBoxSpan = new CheckBoxSpan(getContext());
                    SpannableStringBuilder ssb2 = new SpannableStringBuilder
                            ("\uFFFC");
                    ssb2.setSpan(checkBoxSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    editable.insert(pos, ssb2);
                }
            }
            setText(editable);

            // addCount stays 0 only on the removal branch, and the selection end shrinks by the
            // boxes removed. Example: end 10 with two boxes gives (start, 8).
            if (addCount == 0) {
                setSelection(selectionStart, end - cis.length);
            } else {
                // After insertion the selection grows by the number of boxes added.
                setSelection(selectionStart, end + addCount);
            }
        }
        return isConsumed;
    }

    private void showMaxLengthWarning() {
        DialogHelper.showOverSizeError(getContext(), handler);
    }

    /**
     * Setting this view as a span with inclusive ends makes it grow with text typed at either
     * edge. Setting the same object again moves its range to the whole current text, so it is not
     * added twice.
     */
    private void attachSpanWatcher() {
        final Spannable text = getText();
        Object[] spanWatcherList = text.getSpans(0, text.length(), getClass());

        if (spanWatcherList != null) {
            text.setSpan(this, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    /**
     * True if any box lies from the newline before the selection's first line to the selection
     * end; nothing is changed.
     */
    private boolean isCheckBoxInSelection() {
        boolean isConsumed = false;
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        Log.d(TAG, "CBox checkBoxSpanInSelection check start=" + selectionStart + " end=" +
                selectionEnd);

        int edgeStart = 0;
        if (selectionStart > 0) {
            for (int i = selectionStart - 1; i > 0; i--) {
                if (getText().toString().charAt(i) == '\n') {
                    edgeStart = i;
                    break;
                }
            }
        }

        SpannableStringBuilder ssb = (SpannableStringBuilder) getText();
        CheckBoxSpan[] cis;
        cis = ssb.getSpans(edgeStart, selectionEnd, CheckBoxSpan.class);
        Log.d(TAG, "checkBoxSpanInSelection check CheckBoxSpan num = " + cis.length);
        if (cis.length > 0) {
            isConsumed = true;
        }

        return isConsumed;
    }

    /**
     * The listener hears on the first call and then only when the length crosses between zero and
     * non-zero. Example: 0 to 5 notifies, 5 to 7 does not.
     */
    private void updateMenuItem() {
        int textLength = getText().toString().length();
        Log.d(TAG, "updateMenuItem, mOldTextLength = " + oldTextLength + ", textLength = " +
                textLength);
        if (oldTextLength == -1) {
            oldTextLength = textLength;
            if (menuItemChangeListener != null) {
                menuItemChangeListener.onMenuItemChanged();
            }
        } else {
            if (((oldTextLength != 0 && textLength == 0) || (oldTextLength == 0 && textLength != 0))
                    && menuItemChangeListener != null) {
                menuItemChangeListener.onMenuItemChanged();
            }
            oldTextLength = textLength;
        }
    }

    /**
     * Ignored while Effects.refresh is running, so the span edits it makes cannot mark the
     * paragraphs stale again.
     */
    private synchronized void setParagraphsAreUp2Date(boolean isUpToDate) {
        if (!this.updatingSpans) {
            this.paragraphsUpToDate = isUpToDate;
        }
    }

    /**
     * Bit mask: 1 dash, 2 bullet, 4 number, 8 checkbox characters on the selected
     * lines. E.g. a bullet line holding a box reports 2 | 8 = 10.
     */
    private void updateButtonState() {
        // Runs on every onSelectionChanged call, and the listener gets the mask even if it has not
        // changed. Each get*SpansInSelection returns null when nothing is found.
        int buttonState = 0;
        List<MarkerSpan<Boolean>> cls = getDashSpansInSelection();
        if (cls != null) {
            buttonState |= 1;
        }
        List<MarkerSpan<Boolean>> bls = getBulletSpansInSelection();
        if (bls != null) {
            buttonState |= 2;
        }
        List<MarkerSpan<Boolean>> nis = getNumberSpansInSelection();
        if (nis != null) {
            buttonState |= 4;
        }
        boolean isCBoxInSelection = isCheckBoxInSelection();
        if (isCBoxInSelection) {
            buttonState |= 8;
        }
        if (buttonStateChangeListener != null) {
            buttonStateChangeListener.onButtonStateChanged(buttonState);
        }
    }

    /**
     * Touch coordinates are shifted into text coordinates by removing the padding and adding the
     * scroll, then mapped to a line and to the nearest character offset. A picture at that offset
     * wins over a checkbox; an offset at or past the text end gives null.
     */
    protected Object getSpanAt(MotionEvent event) {
        Layout layout = getLayout();
        if (event != null && layout != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= getTotalPaddingLeft();
            y -= getTotalPaddingTop();

            x += getScrollX();
            y += getScrollY();

            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            if (getText() == null || off < getText().length()) {
                // An empty query at off also matches a span that ends at off, so a touch just
                // after a box or picture can still return it.
                MemoImageSpan[] image_spans = getText().getSpans(off, off, MemoImageSpan.class);
                if (image_spans.length > 0) {
                    return image_spans[0];
                } else {
                    CheckBoxSpan[] checkBoxSpans = getText().getSpans(off, off, CheckBoxSpan.class);
                    return checkBoxSpans.length > 0 ? checkBoxSpans[0] : null;
                }
            }
        }
        return null;
    }

    public <V, C extends MarkerSpan<V>> void applyEffect(Effect<V, C> effect, V value) {
        Log.d(TAG, "applyEffect, value = " + value);
        // The value is cast to Boolean, so this serves only Boolean-valued effects: true adds the
        // marker and false removes it.
        if ((Boolean) value) {
            Log.d(TAG, "applyEffect, Add Span");
            if (getText().length() == 0) {
                // Empty text first gets a zero-width space so the effect has a character to cover.
                getText().append("\u200B");
            }
            editStart = getSelectionStart();
            effect.apply(this, value);
        } else {
            Log.d(TAG, "applyEffect, Remove Span");
            if (getText().length() == 1) {
                // Only text exactly one character long is cleared of zero-width spaces here;
                // longer text keeps them.
                setText(getText().toString().replace("\u200B", ""));
            }
            editStart = getSelectionStart();
            effect.apply(this, value);
        }
        // setText redraws the text but moves the cursor, so the end position is saved for
        // onSelectionChanged to restore, and a selection's start is set again afterwards.
        final int selectionStart = getSelectionStart();
        pendingCursor = getSelectionEnd();
        setText(getText());
        if (selectionStart < getSelectionEnd()) {
            setSelection(selectionStart, getSelectionEnd());
        }

        // Marks the TextLines cache stale under the same lock getRTLayout uses.
        synchronized (this) {
            paragraphsDirty = true;
        }
    }

    /**
     * The picture sits on a single space, on a line of its own: before a newline it adds the
     * picture and one newline, otherwise newline, picture, newline. Example: after "abcde" at 5
     * the insert gives "abcde\n" plus picture plus "\n", cursor at 8. At offset 0 retainStart is
     * empty, so the three-character branch runs.
     */
    public void insertPic(String fileName) {
        MemoImageSpan imageSpan = new MemoImageSpan(getContext(), fileName, getDisplayWidth());
        int position[] = getInsertPicLocation();
        int start = position[0];
        int end = position[1];
        SpannableStringBuilder imageSpanBuilder = new SpannableStringBuilder(" ");
        imageSpanBuilder.setSpan(imageSpan, 0, imageSpanBuilder.length(), Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);

        Editable editable = getText();
        CharSequence retainStart = editable.subSequence(Math.max(start - 1, 0), start);

        if (retainStart.toString().equals("\n")) {
            editable.insert(start, "\n");
            editable.insert(start, imageSpanBuilder);
            start = start + 2;
        } else {
            editable.insert(start, "\n");
            editable.insert(start, imageSpanBuilder);
            editable.insert(start, "\n");
            start = start + 3;
        }

        setText(editable);
        setSelection(start);
    }

    public void insertCheckBox(boolean checked) {
        // Tried in order: a selection toggles boxes on all its lines, a box on the cursor's line
        // is removed, and only when both return false is a new box inserted at the line start.
        if (!addMultiLineCheckBox() && !toggleCheckBoxAtCursor()) {
            // At 3000 characters even one more placeholder would pass the limit, so the warning
            // shows instead.
            if (getText().length() >= 3000) {
                showMaxLengthWarning();
            } else {
                CheckBoxSpan checkBoxSpan = new CheckBoxSpan(getContext());
                int[] position = getInsertCheckBoxLocation();

                int start = position[0];
                int end = position[1];
                SpannableStringBuilder checkBoxSpanBuilder = new SpannableStringBuilder
                        ("\uFFFC");
                checkBoxSpanBuilder.setSpan(checkBoxSpan, 0, 1, Spannable
                        .SPAN_EXCLUSIVE_EXCLUSIVE);

                Editable editable = getText();
                editable = editable.insert(start, checkBoxSpanBuilder);

                setText(editable);
                // end is the old selection end, so the cursor lands one past it, after the shift
                // from the inserted box.
                setSelection(end + 1);
            }
        }
    }

    public boolean hasPicSpan() {
        return getText().getSpans(0, getText().length(), MemoImageSpan.class).length != 0;
    }

    /**
     * Only the cursor and keyboard change here; setMode stores the mode and notifies the listener.
     */
    public void setupViewMode() {
        Log.d(TAG, "setupViewMode: ");
        setCursorVisible(false);
        hideKeyboard();
    }

    public void setupEditMode() {
        Log.d(TAG, "setupEditMode: ");
        setCursorVisible(true);
        showKeyboard();
    }

    /**
     * Zero-width spaces and checkbox placeholders are dropped before trimming. A picture's space
     * is also trimmed away, so hasPicSpan decides whether text holding only pictures is empty.
     */
    public boolean isEmpty() {
        boolean isEmpty = false;
        String content = getText().toString().replace("\u200B", "");  // remove space mark
        content = content.replace("\uFFFC", ""); //remove checkbox image
        content = content.trim();

        if (content.isEmpty() && !hasPicSpan()) {
            Log.d(TAG, "isEmpty: is empty");
            isEmpty = true;
        } else {
            Log.d(TAG, "isEmpty: is NOT empty");
        }
        return isEmpty;
    }

    /**
     * With a selection all boxes on its lines go; otherwise the cursor line's box is removed, or,
     * if it has none, its list markers.
     */
    public void removeCheckBoxInSelection() {
        if (!removeMultiLineCheckBox()) {
            toggleCheckBoxAtCursor();
        }
    }

    /**
     * If the cursor's line holds exactly one checkbox span, that box is removed and true is
     * returned. Otherwise the line's bullet, dash and number paragraph spans are removed and
     * false is returned, so the caller inserts a box.
     */
    public boolean toggleCheckBoxAtCursor() {
        boolean isConsumed = false;
        int start = getSelectionStart();
        Log.d(TAG, "Start=" + start + " length=" + getText().toString().length());
        // A cursor at the end just after a newline is on an empty line: false is returned at once
        // and no list spans are touched.
        if (start == getText().toString().length() && start > 0) {
            if (getText().toString().charAt(start - 1) == '\n') {
                return isConsumed;
            } else {
                start = start - 1;
            }
        }

        if (getText().toString().length() > 0 && getText().toString().charAt(start) == '\n'
                && start > 0) {
            start = start - 1;
        }
        int i = start;
        int r = 0;
        for (; i > 0; i--) {
            // The scan runs backwards, so r ends on the leftmost placeholder above the line's
            // newline; that is the character deleted with the box.
            if (getText().toString().charAt(i) == '\uFFFC') {
                r = i;
            }
            if (getText().toString().charAt(i) == '\n') {
                start = i + 1;
                break;
            }
        }
        // On the first line the loop never reaches index 0, so the box is taken to be at offset 0.
        if (i == 0) {
            start = 0;
            r = 0;
        }
        Log.d("TAG", "check CBoxImageSpan from start=" + start + " to end=" +
                getSelectionStart());
        SpannableStringBuilder ssb = (SpannableStringBuilder) getText();
        // Only boxes between the line start and the cursor are counted.
        CheckBoxSpan cis[] = ssb.getSpans(start, getSelectionStart(), CheckBoxSpan.class);
        if (cis.length != 1) {
            Log.d(TAG, "No CBoxImageSpan, insert new checkbox");
            List<MarkerSpan<Boolean>> bulletList = Effects.BULLET
                    .find(getText(), getParagraphsInSelection(), MatchMode.EXACT);
            // Only the first matching span of each list kind is removed.
            if (!bulletList.isEmpty()) {
                getText().removeSpan(bulletList.get(0));
            }

            List<MarkerSpan<Boolean>> dashList = Effects.DASH
                    .find(getText(), getParagraphsInSelection(), MatchMode.EXACT);
            if (!dashList.isEmpty()) {
                getText().removeSpan(dashList.get(0));
            }

            List<MarkerSpan<Boolean>> numberList = Effects.NUMBER
                    .find(getText(), getParagraphsInSelection(), MatchMode.EXACT);
            if (!numberList.isEmpty()) {
                getText().removeSpan(numberList.get(0));
            }
        } else {
            Log.d(TAG, "have CBoxImageSpan, remove it");
            Log.d(TAG, "r index = " + r);
            getText().removeSpan(cis[0]);
            getText().delete(r, r + 1);
            isConsumed = true;
        }
        return isConsumed;
    }

    /**
     * Returns null rather than an empty list, which is what updateButtonState tests.
     */
    public List<MarkerSpan<Boolean>> getBulletSpansInSelection() {
        LineRange paragraphs = getParagraphsInSelection();
        List<MarkerSpan<Boolean>> result = Effects.BULLET
                .find(getText(), paragraphs, MatchMode.EXACT);
        return result.isEmpty() ? null : result;
    }

    /**
     * Width inside the start and end padding; before layout getWidth is 0, so this can be 0 or
     * less.
     */
    public int getDisplayWidth() {
        return (getWidth() - getPaddingStart() - getPaddingEnd());
    }

    public int getEditStart() {
        return editStart;
    }

    public int getMode() {
        return mode;
    }

    public ArrayList<LineSpan> getParagraphs() {
        return getRTLayout().getLines();
    }

    public LineRange getParagraphsInSelection() {
        TextLines rtLayout = getRTLayout();
        LineRange lineRange = new LineRange(this);
        int start = rtLayout.getLineIndex(lineRange.getStart());
        int end = rtLayout.getLineIndex(lineRange.isEndInclusive() ? lineRange.getEnd() :
                lineRange.getEnd() - 1);
        start = rtLayout.getLineStart(start);
        end = rtLayout.getLineEnd(end);
        return new LineRange(start, end);
    }

    /**
     * Blank text gives the picture-memo string when a picture exists, else the empty string;
     * otherwise the converted text is cut to at most 50 characters.
     */
    public String getTitle() {
        Log.d(TAG, "createMemoTitle: ");
        String titleString = "";

        if (this.isTextBlank()) {
            if (this.hasPicSpan()) {
                titleString = getContext().getString(R.string.title_pic_memo);
            }
        } else {
            titleString = SpanConverter.convertToTrimmedText(getText());
            int length = titleString.trim().length();
            titleString = titleString.substring(0, (length > 50) ? 50 : length);
        }
        return titleString;
    }

    public List<MarkerSpan<Boolean>> getDashSpansInSelection() {
        LineRange paragraphs = getParagraphsInSelection();
        List<MarkerSpan<Boolean>> result = Effects.DASH
                .find(getText(), paragraphs, MatchMode.EXACT);
        return result.isEmpty() ? null : result;
    }

    public List<MarkerSpan<Boolean>> getNumberSpansInSelection() {
        LineRange paragraphs = getParagraphsInSelection();
        List<MarkerSpan<Boolean>> result = Effects.NUMBER
                .find(getText(), paragraphs, MatchMode.EXACT);
        return result.isEmpty() ? null : result;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The watcher added at an earlier attach is replaced, so only one is ever registered.
        removeTextChangedListener(textWatcher);
        textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                boolean needAlert = false;
                // Past the limit, the characters just inserted at changeStart are deleted again.
                // Example: 2999 characters plus two typed at 100 gives 3001, so [100, 102) is
                // removed and the warning shows. The nested change that delete causes finds the
                // text back within the limit.
                if (getText().length() > 3000 && changeEnd > 0) {
                    editable.delete(changeStart, changeStart + changeCount);
                    needAlert = true;
                }
                if (needAlert) {
                    showMaxLengthWarning();
                }

                changeEnd = 0;
                paragraphsDirty = true;
                setParagraphsAreUp2Date(false);
                // Re-set after every change so the watcher span covers the new full text.
                attachSpanWatcher();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int
                    after) {
                paragraphsDirty = true;
                // Deleting one placeholder character arms the selection restore for a range saved
                // by removeMultiLineCheckBox.
                if (count == 1 && after == 0 && charSequence.subSequence(start, start + 1)
                        .toString().equals("\uFFFC")) {
                    Log.d(TAG, "beforeTextChanged Set mUpdateSelection to true");
                    updateSelectionPending = true;
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int
                    count) {
                editStart = start;
                changeEnd = start + count;
                changeStart = start;
                changeCount = count;

                Log.d(TAG, "onTextChanged start = " + start);
                Log.d(TAG, "onTextChanged before = " + before);
                Log.d(TAG, "onTextChanged count = " + count);
                // A two-character insert of a newline then a zero-width space, with the text under
                // the limit, continues a checkbox line.
                if (getText().length() < 3000 && before == 0 && count == 2) {
                    if (charSequence.charAt(start) == '\n' && charSequence.charAt(start + 1) ==
                            '\u200B') {
                        insertCheckBoxOnNewLine(start);
                    }
                }
                float extra = getLineSpacingExtra();
                float mul = getLineSpacingMultiplier();
                // setLineSpacing relays out only when the values change, so setting other values
                // first forces a relayout on each edit; if the spacing is already (0, 1.0) no
                // relayout happens.
                setLineSpacing(0, 1.0f);
                setLineSpacing(extra, mul);
                paragraphsDirty = true;
                updateMenuItem();
            }
        };
        addTextChangedListener(textWatcher);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Both kinds of field wrap the connection in SpanAwareInputConnection with the handler. A
        // title field clears IME_FLAG_NO_ENTER_ACTION so the keyboard shows its action key, and
        // gets null when there is no base connection.
        InputConnection orig = super.onCreateInputConnection(outAttrs);

        InputConnection result = null;
        if (!isTitle) {
            result = new SpanAwareInputConnection(orig, true, handler);
        } else {
            if (orig != null) {
                //For Title
                outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
                result = new SpanAwareInputConnection(orig, true, handler);
            }
        }
        return result;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyPreIme");
        // Back in edit mode is taken before the input method sees it and switches to view mode;
        // other keys and modes pass through.
        if (mode == 1 && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "onKeyPreIme: KEYCODE_BACK");
            setMode(0);
            return true;
        }
        return false;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The saved selection is applied one shorter. setSelection calls this method again, and
        // the cleared fields stop it from repeating.
        if (updateSelectionPending && pendingSelection != null) {
            Log.d(TAG, "Update Selection");
            setSelection(pendingSelection.getStart(), pendingSelection.getEnd() - 1);
            pendingSelection = null;
            updateSelectionPending = false;
        }

        // Only a real selection change reaches super and may trigger a paragraph refresh.
        if (lastSelectionStart != selStart || lastSelectionEnd != selEnd) {
            lastSelectionStart = selStart;
            lastSelectionEnd = selEnd;
            super.onSelectionChanged(selStart, selEnd);

            if (!this.paragraphsUpToDate) {
                updatingSpans = true;
                Effects.refresh(this);
                updatingSpans = false;
                setParagraphsAreUp2Date(true);
            }
        }
        updateButtonState();

        // A collapsed cursor on a checkbox placeholder is moved one past it, but only when at
        // least two characters follow the cursor.
        if ((selEnd + 1) < getText().length()) {
            if ((selStart == selEnd) && (getText().charAt(selEnd) == '\uFFFC')) {
                setSelection(selEnd + 1);
            }
        }

        // The cursor saved by applyEffect is applied if it still fits the text, and cleared either
        // way.
        if (pendingCursor != -1) {
            if (pendingCursor <= getText().length()) {
                setSelection(pendingCursor);
            }
            pendingCursor = -1;
        }
    }

    @Override
    public void onSpanAdded(Spannable text, Object what, int start, int end) {
        // Only spans that are both MarkerSpan and ParagraphStyle mark the paragraphs stale; other
        // spans are ignored.
        if (what instanceof MarkerSpan && what instanceof ParagraphStyle) {
            setParagraphsAreUp2Date(false);
        }
    }

    @Override
    public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int
            nend) {
        if (what instanceof MarkerSpan && what instanceof ParagraphStyle) {
            setParagraphsAreUp2Date(false);
        }
    }

    @Override
    public void onSpanRemoved(Spannable text, Object what, int start, int end) {
        if (what instanceof MarkerSpan && what instanceof ParagraphStyle) {
            setParagraphsAreUp2Date(false);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // A missing selection is treated as 0 to the text end, and min and max put the range in
        // order for a backwards selection.
        int selStart = Math.max(0, getSelectionStart());
        int selEnd = getSelectionEnd();
        if (selEnd < 0) {
            selEnd = getText().length();
        }
        int min = Math.min(selStart, selEnd);
        int max = Math.max(selStart, selEnd);
        switch (id) {
            // Cut in view mode switches to edit mode before the default cut runs.
            case android.R.id.cut:
                if (mode == 0) {
                    setMode(1);
                }
                return super.onTextContextMenuItem(id);
            case android.R.id.copy:
                return super.onTextContextMenuItem(id);
            // Paste bypasses the default so pictures can be rebuilt from the clip's extras; view
            // mode then switches to edit mode.
            case android.R.id.paste:
                pasteClipboard(min, max);
                if (mode == 0) {
                    setMode(1);
                }
                return true;
            default:
                return super.onTextContextMenuItem(id);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The span is looked up before super handles the event, and the event counts as handled if
        // either one handles it.
        final Object span = this.getSpanAt(event);
        boolean result = super.onTouchEvent(event);
        boolean spanConsumed = this.handleSpanTouch(event, span);
        return spanConsumed || result;
    }

    public void setButtonStateChangeListener(ButtonStateChangeListener buttonStateChangeListener) {
        this.buttonStateChangeListener = buttonStateChangeListener;
    }

    public void setContentSelectedListener(ContentSelectedListener contentSelectedListener) {
        this.contentSelectedListener = contentSelectedListener;
    }

    public void setFocused(boolean focused) {
        setFocusable(focused);
        setFocusableInTouchMode(focused);
        if (focused) {
            requestFocus();
        }
    }

    public void setIsTitle(boolean isTitle) {
        this.isTitle = isTitle;
    }

    public void setMenuItemChangeListener(MenuItemChangeListener menuItemChangeListener) {
        this.menuItemChangeListener = menuItemChangeListener;
    }

    /**
     * Values other than 0 and 1 are logged and ignored, with no mode change and no notice. Setting
     * the current mode again still runs its setup and notifies the listener.
     */
    public void setMode(int newMode) {
        Log.d(TAG, "setMode: mode = " + newMode);
        switch (newMode) {
            case 0:
                setupViewMode();
                break;
            case 1:
                setupEditMode();
                break;
            default:
                Log.e(TAG, "setMode: illegal mode parameter");
                return;
        }

        mode = newMode;
        if (modeChangeListener != null) {
            modeChangeListener.onModeChanged(mode);
        }
    }

    /**
     * Leaving edit mode this way also clears focus.
     */
    public void setMode(boolean editMode) {
        if (editMode) {
            setMode(1);
        } else {
            setMode(0);
            this.clearFocus();
        }
    }

    public void setModeChangeListener(ModeChangeListener modeChangeListener) {
        this.modeChangeListener = modeChangeListener;
    }

    public void setSpanTouchListener(NoteCallback callback) {
        this.spanTouchListener = callback;
    }

    public interface ContentSelectedListener {
        public void onContentSelected();
    }

    public interface ButtonStateChangeListener {
        public void onButtonStateChanged(int buttonState);
    }

    public interface MenuItemChangeListener {
        public void onMenuItemChanged();
    }

    public interface ModeChangeListener {
        public void onModeChanged(int mode);
    }

    /**
     * Runs after the long-press timeout. isPressed checks that the finger is still down;
     * longPressed is then set even in view mode, so the coming up is not a tap, but only other
     * modes hand the span to the listener.
     */
    private class LongPressRunnable implements Runnable {
        private MemoImageSpan span;

        @Override
        public void run() {
            if (isPressed()) {
                longPressed = true;
                if (span != null && mode != 0) {

                    String fileName = span.getFileName();
                    Log.d(TAG, "long pressed a span " + fileName);

                    if (spanTouchListener != null) {
                        spanTouchListener.onResult(span);
                    }
                }
            }
        }
    }
}
