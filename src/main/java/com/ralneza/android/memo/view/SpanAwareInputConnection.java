/*
 * Wraps an editor's InputConnection so that typing, Enter and backspace take account of
 * MemoImageSpan images and CopyableSpan paragraph styles. Each check reads the one styled
 * character before and/or after the cursor, or the styled selection, and looks at its spans.
 * commitText and sendKeyEvent use these checks to block typing over a selected image, move text
 * typed after an image onto a new line, and replace newlines with a newline plus a
 * zero-width-space marker. Before a backspace key is forwarded, a message with code 96, 97 or 98
 * is posted to the constructor's Handler, carrying the affected image file names or paragraph
 * span.
 */
package com.ralneza.android.memo.view;

import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ParagraphStyle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.ralneza.android.memo.span.CopyableSpan;
import com.ralneza.android.memo.span.MemoImageSpan;

import java.util.ArrayList;
import java.util.List;

public class SpanAwareInputConnection extends InputConnectionWrapper {

    private static final String logTag = SpanAwareInputConnection.class.getSimpleName();

    /**
     * Must be non-null, because every message sender posts to it without a check.
     */
    private Handler handler;

    public SpanAwareInputConnection(InputConnection target, boolean mutable, Handler h) {
        super(target, mutable);

        handler = h;
    }

    /**
     * 插入換行并加入隱藏符
     */
    private boolean commitNewlineMarker() {
        // Commits a newline followed by a zero-width space and leaves the cursor after both, so
        // each line begun this way starts with an invisible marker that the backspace handling
        // looks for.
        return super.commitText("\n\u200b", 1);
    }

    private MemoImageSpan[] getSpansIn(CharSequence text) {
        // Copying into a SpannableStringBuilder gives a Spanned view, so getSpans works whatever
        // CharSequence type the connection returned.
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);

        return stringBuilder.getSpans(0, stringBuilder.length(), MemoImageSpan.class);
    }

    /**
     * 获取光标前的MemoImageSpan
     */
    private MemoImageSpan getSpanBeforeCursor() {
        MemoImageSpan span = null;

        // 是否在一個圖片 span 上
        MemoImageSpan[] spans = getSpansIn(getTextBeforeCursor(1, InputConnection.GET_TEXT_WITH_STYLES));

        // Only a single image counts; with zero images, or with more than one on that character,
        // the result is null.
        if (spans.length == 1) {
            span = spans[0];
        }

        return span;
    }

    private List<CopyableSpan> getParagraphSpans(CharSequence text) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
        List<CopyableSpan> paragraphSpanList = new ArrayList<>();

        ParagraphStyle[] paragraphSpans = stringBuilder.getSpans(0, stringBuilder.length(), ParagraphStyle.class);

        // Only paragraph spans that are also CopyableSpan are kept; any other ParagraphStyle is
        // dropped.
        if (paragraphSpans.length != 0) {
            for (ParagraphStyle p : paragraphSpans) {
                if (p instanceof CopyableSpan) {
                    paragraphSpanList.add((CopyableSpan) p);
                }
            }
        }

        return paragraphSpanList;
    }

    private MemoImageSpan[] getSelectedSpans() {
        CharSequence selection = getSelectedText(InputConnection.GET_TEXT_WITH_STYLES);

        // An empty or absent selection yields null rather than an empty array;
        // sendSelectedSpanTextsMessage treats both alike.
        if (selection == null || selection.length() == 0) {
            return null;
        }

        return getSpansIn(selection);
    }

    /**
     * 選擇了幾個 image span
     */
    private boolean isSpanSelected() {
        CharSequence selection = getSelectedText(InputConnection.GET_TEXT_WITH_STYLES);
        boolean result;
        if (selection == null || selection.length() == 0) {
            result = false;
        } else {
            result = getSpansIn(selection).length > 0;
        }
        return result;
    }

    /**
     * 是否在 span 之間 有一圖的話也算
     *
     * @return true, if is in span, false otherwise
     */
    private boolean isInSpan() {
        // True when an image sits on either side of the cursor, for example directly before it or
        // directly after it.
        CharSequence textBeforeCursor = getTextBeforeCursor(1, InputConnection.GET_TEXT_WITH_STYLES);
        CharSequence textAfterCursor = getTextAfterCursor(1, InputConnection.GET_TEXT_WITH_STYLES);

        MemoImageSpan[] spansBeforeCursor = getSpansIn(textBeforeCursor);
        MemoImageSpan[] spansAfterCursor = getSpansIn(textAfterCursor);

        return (spansBeforeCursor.length + spansAfterCursor.length) > 0;
    }

    /**
     * 是否在 span 之後
     *
     * @return true, if is right after span, false otherwise
     */
    private boolean isRightAfterSpan() {
        // Narrower than isInSpan: it looks only at the character before the cursor and needs
        // exactly one image there.
        MemoImageSpan[] spans = getSpansIn(getTextBeforeCursor(1, InputConnection.GET_TEXT_WITH_STYLES));

        return spans.length == 1;
    }

    /**
     * 傳送游標前 span 內的 text 訊息
     */
    private void sendSpanTextMessage() {
        MemoImageSpan spanToBeDeleted = getSpanBeforeCursor();

        Message message = new Message();
        message.what = 96;
        message.obj = spanToBeDeleted == null ? "" : spanToBeDeleted.getFileName();
        handler.sendMessage(message);
    }

    /**
     * 將被刪除的span資訊傳遞出去
     */
    private void sendSelectedSpanTextsMessage() {
        MemoImageSpan[] spans = getSelectedSpans();

        Message message = new Message();
        message.what = 97;

        // obj is null when the selection holds no images; otherwise it is a list with one file
        // name per selected image.
        if (spans == null || spans.length == 0) {
            message.obj = null;
        } else {
            List<String> fileNames = new ArrayList<>();
            for (MemoImageSpan span : spans) {
                fileNames.add(span.getFileName());
            }
            message.obj = fileNames;
        }
        handler.sendMessage(message);
    }

    /**
     * 獲取cursor前的Paragraph
     */
    private CopyableSpan getParagraphBeforeCursor() {
        CopyableSpan result = null;
        CharSequence textBeforeCursor = getTextBeforeCursor(1, InputConnection.GET_TEXT_WITH_STYLES);

        if (textBeforeCursor == null || textBeforeCursor.length() == 0) {
            return result;
        }

        List<CopyableSpan> paragraphSpanList = getParagraphSpans(textBeforeCursor);

        // Requires exactly one CopyableSpan, whereas hasParagraphBeforeCursor accepts any number;
        // with two spans it returns null, so the 98 message can carry null.
        if (paragraphSpanList.size() == 1) {
            result = paragraphSpanList.get(0);
        }

        return result;
    }

    /**
     * 判断cursor前是否有Paragraph
     */
    private boolean hasParagraphBeforeCursor() {
        boolean result = true;

        CharSequence textBeforeCursor = getTextBeforeCursor(1, InputConnection.GET_TEXT_WITH_STYLES);

        if (textBeforeCursor == null || textBeforeCursor.length() == 0) {
            result = false;
            return result;
        }

        List<CopyableSpan> paragraphSpanList = getParagraphSpans(textBeforeCursor);
        result = paragraphSpanList.size() > 0;

        return result;
    }

    /**
     * 將被刪除的paragraph傳遞出去
     */
    private void sendParagraphDeletedMessage() {
        CopyableSpan spanToBeDeleted = getParagraphBeforeCursor();

        Message message = new Message();
        message.what = 98;
        message.obj = spanToBeDeleted;
        handler.sendMessage(message);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {

        Log.d(logTag, "commitText: text = " + text);

        // Returning false drops the typed text, so a key press cannot overwrite a selected image.
        if (isSpanSelected()) {
            Log.d(logTag, "commitText: Span Selected");
            return false; // 選一個 image span 後按下任意鍵
        }

        if (isInSpan()) {
            Log.d(logTag, "commitText: in span");
            if (isRightAfterSpan()) {
                Log.d(logTag, "commitText: RightAfterSpan");
                // For example, typing "a" right after an image commits "\na", which puts the text
                // on a new line; a bare "\n" is committed unchanged.
                if (!text.equals("\n")) {
                    text = "\n" + text;
                }
            }
        } else { // 不在 span 旁
            // Away from images, a newline is swapped for the newline-plus-marker pair so the new
            // line starts with the marker.
            if (text.equals("\n") || text.hashCode() == 310) {
                return commitNewlineMarker();
            }
        }

        return super.commitText(text, newCursorPosition);
    }

    /*
     * note: KEYCODE_DEL对应按键上的DEL，是删除(backspace)键
     */
    @Override
    public boolean deleteSurroundingText(int leftLength, int rightLength) {
        Log.d(logTag, "deleteSurroundingText: ");

        // A single backward delete is turned into a DEL down/up pair sent through this class's own
        // sendKeyEvent, so the image and paragraph checks run; any other pair of lengths, such as
        // deleting a selection, passes straight through.
        if (leftLength == 1 && rightLength == 0) { // 就按一個向前刪除
            return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                    && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        } else {
            Log.d(logTag, "deleteSurroundingText: 多选删除"); // 選一段文字後按下任意鍵
            return super.deleteSurroundingText(leftLength, rightLength);
        }
    }

    @Override
    public boolean performContextMenuAction(int id) {
        // 此函式無動作
        Log.d(logTag, "performContextMenuAction: ");
        return super.performContextMenuAction(id);
    }


    /**
     * 以keyBoard为触发来进行span、段落、换行的处理
     */
    @Override
    public boolean sendKeyEvent(KeyEvent event) {

        Log.d(logTag, "sendKeyEvent: eventAction = " + event.getAction());

        // Only ACTION_DOWN is inspected; ACTION_UP and other actions go straight to the wrapped
        // connection.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                    // Enter is consumed here: the marker is committed and the key event itself is
                    // not forwarded.
                    return commitNewlineMarker();

                case KeyEvent.KEYCODE_DEL: // backspace
                    Log.d(logTag, "sendKeyEvent: del");

                    CharSequence textBeforeCursor = getTextBeforeCursor(1, InputConnection.GET_TEXT_WITH_STYLES);
                    // When the selection contains an image, its file names are posted before the
                    // delete is forwarded.
                    if (isSpanSelected()) {
                        Log.d(logTag, "sendKeyEvent: span's selected");
                        sendSelectedSpanTextsMessage(); // 選一段包含 span 的文字後 delete
                    } else if (isInSpan()) {
                        // When the image lies only after the cursor, nothing is posted and the
                        // delete is forwarded normally.
                        if (isRightAfterSpan()) {
                            Log.d(logTag, "sendKeyEvent: RightAfterSpan delete");

                            sendSpanTextMessage(); // 點選一個 image span 後按下 del
                            super.sendKeyEvent(event);
                            return super.sendKeyEvent(event);
                        }
                    } else {
                        // The character before the cursor is the line marker; if it carries a
                        // paragraph span, that span is posted as message 98 before the delete goes
                        // ahead.
                        if (textBeforeCursor.toString().equals("\u200b")) {
                            Log.d(logTag, "sendKeyEvent: del, cs = 200B");
                            if (hasParagraphBeforeCursor()) {
                                sendParagraphDeletedMessage(); // 通知段落將被刪除
                                super.sendKeyEvent(event);
                            } else {
                                super.sendKeyEvent(event);
                            }
                        }
                    }
                    break;
            }
        }

        // Every case that does not return earlier ends by forwarding the event unchanged.
        return super.sendKeyEvent(event);
    }
}
