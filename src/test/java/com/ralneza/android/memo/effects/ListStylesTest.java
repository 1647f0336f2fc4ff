/*
 * Tests the editor's list-style tool buttons (numbers, bullets, dashes and check boxes) on a fresh
 * new memo. Each test sets text and selection on the content view, clicks a tool button and reads
 * the resulting spans back sorted by position. Several tests then close the editor with back,
 * parse the stored content JSON and count its entries by state, and reopen the stored memo to see
 * the spans restored. The states expected are 5 for numbered lines, 4 for bullets, 6 for dashes
 * and 1 for check boxes.
 */
package com.ralneza.android.memo.effects;

import static com.ralneza.android.memo.MemoTestSupport.idle;
import static com.ralneza.android.memo.MemoTestSupport.openEditor;
import static com.ralneza.android.memo.MemoTestSupport.storedMemos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ralneza.android.memo.MemoTestSupport;
import com.ralneza.android.memo.R;
import com.ralneza.android.memo.activity.EditActivity;
import com.ralneza.android.memo.data.Note;
import com.ralneza.android.memo.span.BulletSpan;
import com.ralneza.android.memo.span.CheckBoxSpan;
import com.ralneza.android.memo.span.DashSpan;
import com.ralneza.android.memo.span.NumberSpan;
import com.ralneza.android.memo.view.EditTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListStylesTest {
    private EditActivity editor;
    private EditTextView content;

    @Before
    public void setUp() {
        MemoTestSupport.runTasksInline();
        editor = openEditor(-1).get();
        content = editor.findViewById(R.id.et_content);
    }

    private void press(int button) {
        editor.findViewById(button).performClick();
        idle();
    }

    /**
     * getSpans does not promise position order, so spans are sorted by start offset before tests
     * index them.
     */
    private <T> T[] spans(Class<T> type) {
        final Editable text = content.getText();
        T[] spans = text.getSpans(0, text.length(), type);
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        return spans;
    }

    /** Closes the editor with back and returns the stored content JSON's states. */
    private List<JSONObject> storeAndRead() throws JSONException {
        editor.onBackPressed();
        idle();
        // Each test stores only one memo, so index 0 is the one just saved.
        Note note = storedMemos(RuntimeEnvironment.getApplication()).get(0);
        JSONArray array = new JSONArray(note.getLocation());
        List<JSONObject> entries = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            entries.add(array.getJSONObject(i));
        }
        return entries;
    }

    private static int count(List<JSONObject> entries, int state) throws JSONException {
        int n = 0;
        for (JSONObject entry : entries) {
            n += entry.getInt("state") == state ? 1 : 0;
        }
        return n;
    }

    /**
     * Opens a second editor on the stored memo, so any spans it shows were rebuilt from the stored
     * JSON rather than left over from the first editor.
     */
    private EditTextView reopen() {
        int id = storedMemos(RuntimeEnvironment.getApplication()).get(0).getId();
        return openEditor(id).get().findViewById(R.id.et_content);
    }

    @Test
    public void numberButtonNumbersSelectedLinesAndIsStoredAndShownAgain() throws JSONException {
        content.setText("a\nb\nc");
        // Selecting all three lines numbers each one: lines start at 0, 2 and 4, so span i starts
        // at 2*i and carries number i + 1.
        content.setSelection(0, content.length());
        press(R.id.toolPanelNumberListItem);

        NumberSpan[] numbers = spans(NumberSpan.class);
        assertEquals(3, numbers.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, numbers[i].getNumber());
            assertEquals(2 * i, content.getText().getSpanStart(numbers[i]));
        }
        List<JSONObject> stored = storeAndRead();
        assertEquals(3, count(stored, 5));
        // Each numbered entry keeps its number in num; the third entry holds 3.
        assertEquals(3, stored.get(2).getInt("num"));
        assertEquals(3, reopen().getText().getSpans(0, 5, NumberSpan.class).length);
    }

    @Test
    public void secondPressClearsTheStyle() {
        content.setText("a\nb\nc");
        content.setSelection(0, content.length());
        press(R.id.toolPanelNumberListItem);
        press(R.id.toolPanelNumberListItem);
        assertEquals(0, spans(NumberSpan.class).length);
    }

    @Test
    public void bulletAndDashButtonsStoreStatesFourAndSix() throws JSONException {
        content.setText("one\ntwo");
        // A bare caret styles only its own line: offset 1 is inside "one", and offset 5 is inside
        // "two", which starts at 4.
        content.setSelection(1);
        press(R.id.toolPanelBulletListItem);
        content.setSelection(5);
        press(R.id.toolPanelDashListItem);
        assertEquals(1, spans(BulletSpan.class).length);
        assertEquals(1, spans(DashSpan.class).length);

        List<JSONObject> stored = storeAndRead();
        assertEquals(1, count(stored, 4));
        assertEquals(1, count(stored, 6));
        EditTextView shown = reopen();
        // Bullets and dashes add no characters, so the reopened text is unchanged.
        assertEquals("one\ntwo", shown.getText().toString());
        assertEquals(1, shown.getText().getSpans(0, 7, BulletSpan.class).length);
    }

    @Test
    public void numbersCountAgainAfterAnUnnumberedLine() {
        content.setText("a\nb\nc\nd");
        // 0 to 3 covers lines a and b, numbered 1 and 2; 6 to 7 covers d alone. Line c stays
        // plain, so d counts from 1 again and the three spans read 1, 2, 1.
        content.setSelection(0, 3);
        press(R.id.toolPanelNumberListItem);
        content.setSelection(6, 7);
        press(R.id.toolPanelNumberListItem);
        NumberSpan[] numbers = spans(NumberSpan.class);
        assertEquals(3, numbers.length);
        assertEquals(2, numbers[1].getNumber());
        assertEquals(1, numbers[2].getNumber());
    }

    @Test
    public void newLineInsideAListGetsItsOwnNumber() {
        content.setText("a\nb");
        content.setSelection(0, 3);
        press(R.id.toolPanelNumberListItem);
        // Inserting "\nx" after a gives lines a, x and b; after the caret moves and idle() runs,
        // the new line is numbered too and b becomes 3.
        content.getText().insert(1, "\nx");
        content.setSelection(2);
        idle();
        NumberSpan[] numbers = spans(NumberSpan.class);
        assertEquals(3, numbers.length);
        assertEquals(3, numbers[2].getNumber());
    }

    @Test
    public void checkBoxButtonAddsTogglesAndRemovesABox() throws JSONException {
        content.setText("buy milk");
        content.setSelection(4);
        // The box is inserted as a U+FFFC object replacement character at the line start, carrying
        // the CheckBoxSpan, even though the caret was mid-line.
        press(R.id.toolPanelCheckBox);
        CheckBoxSpan[] boxes = spans(CheckBoxSpan.class);
        assertEquals(1, boxes.length);
        assertEquals(0, content.getText().getSpanStart(boxes[0]));
        assertEquals("\uFFFCbuy milk", content.getText().toString());

        long now = SystemClock.uptimeMillis();
        // A touch just inside the padding at the top left lands on the box at offset 0 and checks
        // it.
        float x = content.getTotalPaddingLeft() + 1;
        float y = content.getTotalPaddingTop() + 1;
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertTrue(spans(CheckBoxSpan.class)[0].isChecked());

        // With the caret after the box character, the button removes the box and its character;
        // the next press adds one again, which is stored as a single state 1 entry.
        content.setSelection(5);
        press(R.id.toolPanelCheckBox);
        assertEquals("buy milk", content.getText().toString());
        press(R.id.toolPanelCheckBox);
        assertEquals(1, count(storeAndRead(), 1));
    }

    @Test
    public void checkBoxButtonOnBoxedSelectionRemovesTheBoxes() {
        InputConnection keyboard = content.onCreateInputConnection(new EditorInfo());
        // Text is committed through an InputConnection as a keyboard would, newlines included,
        // rather than set directly.
        for (String typed : new String[] {"buy milk", "\n", "walk dog", "\n", "pay rent"}) {
            keyboard.commitText(typed, 1);
        }
        final String lines = content.getText().toString();
        content.setSelection(0, content.length());
        press(R.id.toolPanelCheckBox);
        assertEquals(3, spans(CheckBoxSpan.class).length);
        // Adding boxes lengthened the text, so the whole text is selected again before the
        // removing press; afterwards the text equals the typed lines exactly.
        content.setSelection(0, content.length());
        press(R.id.toolPanelCheckBox);
        assertEquals(0, spans(CheckBoxSpan.class).length);
        assertEquals(lines, content.getText().toString());
    }

    @Test
    public void listStylePastTheLimitShowsDialogAndAddsNothing() {
        StringBuilder text = new StringBuilder();
        // With 3000 characters the bullet is refused: no span is added and a dialog is showing.
        for (int i = 0; i < 3000; i++) {
            text.append('x');
        }
        content.setText(text);
        content.setSelection(0);
        press(R.id.toolPanelBulletListItem);
        assertEquals(0, spans(BulletSpan.class).length);
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
