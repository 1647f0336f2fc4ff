/*
 * Converts memo content between spanned editable text and a JSON array of entries. Each entry
 * carries an integer state: 0 for plain text, 1 and 2 for unchecked and checked checkboxes, 3 for
 * an image given by file name, and 4, 5 and 6 for bullet, numbered and dash items with their text.
 * convertJsonToSpans rebuilds the text one entry at a time. convertToJson and convertToText walk
 * the copyable spans in order of start offset and emit the gaps between spans as plain text.
 * Further helpers flatten the text to one line and list the image files the content refers to.
 */
package com.ralneza.android.memo.span;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ParagraphStyle;
import android.text.style.TextAppearanceSpan;
import android.util.Log;

import com.ralneza.android.memo.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpanConverter {
    private static final String TAG = SpanConverter.class.getSimpleName();

    /**
     * Appends the rebuilt text of each entry in array order. It tells buildSpan whether the entry
     * is first or last, so an empty trailing list item can hide itself and get span flags that let
     * typing extend it. Null, empty or unparseable input gives an empty builder. Example: a plain
     * entry "Buy" plus a newline, followed by a bullet entry with empty text, gives that text
     * followed by a zero-length hidden bullet span.
     */
    public static SpannableStringBuilder convertJsonToSpans(Context context, String jsonStr, int width) {
        SpannableStringBuilder newString;
        Log.d(TAG, "convert2SpannableString: ");
        boolean isFirst = false;
        boolean isLast = false;
        SpannableStringBuilder result = new SpannableStringBuilder("");
        if (jsonStr != null && !jsonStr.isEmpty()) {
            try {
                JSONArray texts = new JSONArray(jsonStr);
                int length = texts.length();

                for (int i = 0; i < length; i++) {
                    isFirst = i == 0;
                    isLast = i == length -1;
                    // If an element is not an object, the call throws inside the loop, and the
                    // catch below discards the entries already appended.
                    result.append(buildSpan(context, texts.getJSONObject(i), width, isFirst, isLast));
                }
                newString = new SpannableStringBuilder(result);
            } catch (JSONException e) {
                e.printStackTrace();
                newString = new SpannableStringBuilder("");
            }
        } else {
            newString = new SpannableStringBuilder("");
        }
        return newString;
    }

    /**
     * Plain entries become their text. Checkbox states become one object-replacement character
     * carrying a checkbox span. The image state becomes one space carrying an image span decoded
     * at the given width. List states become their own text covered by a marker span. An unknown
     * state, or a missing or mistyped key, returns the empty builder created below.
     */
    private static SpannableStringBuilder buildSpan(Context context, JSONObject json, int width, boolean isFirst, boolean isLast) {
        final int INT_STATE_NO_STATE = 0;
        final int INT_STATE_UNCHECKED_CHECKBOX = 1;
        final int INT_STATE_CHECKED_CHECKBOX = 2;
        final int INT_STATE_IMAGE = 3;
        final int INT_STATE_BULLET = 4;
        final int INT_STATE_NUMBER = 5;
        final int INT_STATE_DASH = 6;
        boolean isEmptyStr = false;

        SpannableStringBuilder newString = new SpannableStringBuilder();

        SpannableStringBuilder sbString = new SpannableStringBuilder();

        try {
            switch (json.getInt("state")) {
                case INT_STATE_NO_STATE:
                    Log.d(TAG, "getSpannedString: add text span, text = " + json.getString("text"));
                    newString = new SpannableStringBuilder(json.getString("text"));
                    break;
                case INT_STATE_UNCHECKED_CHECKBOX:
                    Log.d(TAG, "getSpannedString: add unchecked checkboximg span");
                    CheckBoxSpan uncheckCheckBox = new CheckBoxSpan(context, false);
                    sbString = new SpannableStringBuilder("\uFFFC");
                    sbString.setSpan(uncheckCheckBox, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    newString = sbString;
                    break;
                case INT_STATE_CHECKED_CHECKBOX:
                    CheckBoxSpan checkedCheckBox = new CheckBoxSpan(context, true);
                    sbString = new SpannableStringBuilder("\uFFFC");
                    sbString.setSpan(checkedCheckBox, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    newString = sbString;
                    break;
                case INT_STATE_IMAGE:
                    Log.d(TAG, "getSpannedString: add image span");
                    String imageName = json.getString("name");
                    MemoImageSpan imgSpan = new MemoImageSpan(context, imageName, width);
                    sbString = new SpannableStringBuilder(" ");
                    sbString.setSpan(imgSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    newString = sbString;
                    break;
                case INT_STATE_BULLET:
                    // The icon size in pixels serves as the marker indent, and emptiness is passed
                    // on so the span can hide itself.
                    int bulletWidth = DensityUtil.getIconSizePx();
                    isEmptyStr = json.getString("text").isEmpty();
                    BulletSpan bulletSpan = new BulletSpan(bulletWidth, isEmptyStr, isFirst, isLast);

                    // The flags decide whether text typed at the item's edges joins it. Only the
                    // last item extends at its end, and an empty last item or a lone item also
                    // extends at its start, which lets a zero-length span grow as the user types.
                    // Example: a lone item "Milk" gets inclusive-inclusive flags, so text typed
                    // before or after it stays inside the item.
                    int mark = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
                    if (isLast && isEmptyStr) {
                        mark = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
                    } else if (isLast && isFirst) {
                        mark = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
                    } else if (isLast) {
                        mark = Spannable.SPAN_EXCLUSIVE_INCLUSIVE;
                    }

                    sbString = new SpannableStringBuilder(json.getString("text"));
                    sbString.setSpan(bulletSpan, 0, json.getString("text").length(), mark);
                    newString = sbString;
                    break;
                case INT_STATE_NUMBER:
                    int numberWidth = DensityUtil.getIconSizePx();
                    isEmptyStr = json.getString("text").isEmpty();
                    // The stored num value is used as is; the number is not derived from the
                    // item's position here.
                    NumberSpan numberSpan = new NumberSpan(json.getInt("num"), numberWidth, isEmptyStr, isFirst, isLast, context);

                    mark = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
                    if (isLast && isEmptyStr) {
                        mark = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
                    } else if (isLast && isFirst) {
                        mark = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
                    } else if (isLast) {
                        mark = Spannable.SPAN_EXCLUSIVE_INCLUSIVE;
                    }
                    sbString = new SpannableStringBuilder(json.getString("text"));
                    sbString.setSpan(numberSpan, 0, json.getString("text").length(), mark);
                    newString = sbString;
                    break;
                case INT_STATE_DASH:
                    int dashWidth = DensityUtil.getIconSizePx();
                    isEmptyStr = json.getString("text").isEmpty();
                    DashSpan dashSpan = new DashSpan(dashWidth, isEmptyStr, isFirst, isLast);

                    mark = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
                    if (isLast && isEmptyStr) {
                        mark = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
                    } else if (isLast && isFirst) {
                        mark = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
                    } else if (isLast) {
                        mark = Spannable.SPAN_EXCLUSIVE_INCLUSIVE;
                    }
                    sbString = new SpannableStringBuilder(json.getString("text"));
                    sbString.setSpan(dashSpan, 0, json.getString("text").length(), mark);
                    newString = sbString;
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newString;
    }

    public static String convertToJson(Editable editable) {
        Log.d(TAG, "convert2Json: ");


        // collectSpans returns the spans sorted by start, which lets a single forward cursor emit
        // the gaps between them as plain entries.
        List<CopyableSpan> styles = collectSpans(editable);

        JSONArray texts = new JSONArray();
        Log.d(TAG, "convert2Json: styles.length = " + styles.size());

        String result;
        // With no copyable spans the whole text becomes one plain entry, so an empty editable
        // still gives an array of one entry with empty text.
        if (styles.size() == 0) {  // text without style span
            texts.put(textJson(editable.toString()));
            Log.d(TAG, "convert2Json: no span result = " + texts.toString());
            result = texts.toString();
        }
        else {
            int initStart = 0;
            int initEnd = 0;
            for (CopyableSpan item: styles) {
                JSONObject json = null;
                Log.d(TAG, "convert2Json: item = " + item);
                int itemStart = editable.getSpanStart(item);
                int itemEnd = editable.getSpanEnd(item);

                if (item instanceof MemoImageSpan) {
                    String imageName = ((MemoImageSpan)item).getFileName();
                    json = imageJson(imageName);
                    Log.d(TAG, "convert2Json: find a image span, filename = " + imageName);
                } else if (item instanceof VoiceSpan) {
                    Log.d(TAG, "convert2Json: find a voice span");
                } else if (item instanceof BulletSpan) {
                    Log.d(TAG, "convert2Json: find a BulletSpan, item = " + item);
                    // The entry stores the text the span covers; the marker itself is drawn, not
                    // stored.
                    CharSequence charSequence = editable.subSequence(itemStart, itemEnd);
                    json = bulletJson(charSequence);
                } else if (item instanceof NumberSpan) {
                    NumberSpan numberSpan = (NumberSpan) item;
                    Log.d(TAG, "convert2Json: find a NumberSpan, span number = " + numberSpan.getNumber());
                    CharSequence charSequence = editable.subSequence(itemStart, itemEnd);
                    json = numberJson(charSequence, numberSpan.getNumber());
                } else if (item instanceof DashSpan) {
                    Log.d(TAG, "convert2Json: find a DashSpan, item = " + item);
                    json = dashJson(editable.subSequence(itemStart, itemEnd));
                } else if (item instanceof CheckBoxSpan) {
                    CheckBoxSpan checkBoxSpan = (CheckBoxSpan) item;
                    // Only the state is stored; the cursor update below skips the replacement
                    // character under the span.
                    json = checkboxJson(checkBoxSpan.isChecked());

                    Log.d(TAG, "convert2Json: find a checkboximg span, checkstate = " + checkBoxSpan.isChecked());
                }

                // Text between the previous span's end and this span's start becomes a plain
                // entry. Example: "ab" followed by a checkbox at 2..3 gives a text entry "ab",
                // then a checkbox entry, and the cursor moves to 3.
                if (itemStart > initStart) {
                    CharSequence sb = editable.subSequence(initStart, itemStart);
                    texts.put(textJson(sb));
                }

                // A span that produced no entry still moves the cursor past itself, so the text it
                // covers is left out of the output.
                if (json != null) {
                    texts.put(json);
                    initStart = itemEnd;
                    initEnd = itemEnd;
                } else {
                    initStart = itemEnd;
                    initEnd = itemEnd;
                }
            }
            // The condition holds for any attached span end, so the text after the last span is
            // emitted even when it is empty. Continuing the example, length 3 gives a final empty
            // text entry, and the array ends with a plain entry.
            if (initEnd <= editable.length()) {
                CharSequence sb = editable.subSequence(initEnd, editable.length());
                texts.put(textJson(sb));
            }

            Log.d(TAG, "convert2Json: result = " + texts.toString());
            result = texts.toString();
        }

        return result;
    }

    /**
     * Returns the text with each newline replaced by a space, which gives one line of plain text.
     */
    public static String applyAppearanceToText(CharSequence formatText) {
        SpannableStringBuilder customTAs = new SpannableStringBuilder(formatText);
        TextAppearanceSpan[] taSpans = customTAs.getSpans(0, customTAs.length(), TextAppearanceSpan.class);
        String newString = formatText.toString().replace("\n", " ");
        SpannableStringBuilder tmp = new SpannableStringBuilder(newString);
        if (taSpans.length > 0) {
            TextAppearanceSpan span2Apply = taSpans[0];
            int start = customTAs.getSpanStart(span2Apply);
            int end = customTAs.getSpanEnd(span2Apply);
            tmp.setSpan(span2Apply, start, end, 0);
        }
        return  tmp.toString();
    }

    /**
     * Bubble sort by span start, done in place on the given list, which it also returns. It stops
     * early after a pass with no swap. Because it swaps only on a strictly greater start, spans
     * with equal starts keep the order collectSpans added them in: paragraph styles before
     * character styles.
     */
    public static List<CopyableSpan> sortSpansByStart(List<CopyableSpan> spans, Editable editable) {
        for (int i = spans.size()-1; i > 0; i--) {
            boolean swapped = false;
            for (int j = 0; j < i; j++) {
                int leftStart = editable.getSpanStart(spans.get(j));
                int rightStart = editable.getSpanStart(spans.get(j + 1));
                if (leftStart > rightStart) {
                    CopyableSpan sortSpan = spans.get(j);
                    spans.set(j, spans.get(j + 1));
                    spans.set(j + 1, sortSpan);
                    swapped = true;
                }
            }
            if (!swapped) {
                break;
            }
        }
        return spans;
    }

    /**
     * These entry builders use the same state codes that buildSpan reads. On a JSONException they
     * return null, and convertToJson then writes no entry for that span.
     */
    private static JSONObject numberJson(CharSequence text, int num) {
        Log.d(TAG, "getBulletJson: ");
        final int INT_STATE_NUMBER = 5;
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("state", INT_STATE_NUMBER);
            json.put("text", text.toString());
            json.put("num", num);
        } catch (JSONException e1) {
            e1.printStackTrace();
            json = null;
        }
        return json;
    }

    private static JSONObject imageJson(String fileName) {
        Log.d(TAG, "getImageJson: ");
        final int INT_STATE_IMAGE = 3;
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("state", INT_STATE_IMAGE);
            json.put("name", fileName);
        } catch (JSONException e1) {
            e1.printStackTrace();
            json = null;
        }
        return json;
    }

    private static JSONObject checkboxJson(boolean isCheck) {
        final int INT_STATE_UNCHECKED_CHECKBOX = 1;
        final int INT_STATE_CHECKED_CHECKBOX = 2;
        JSONObject json = null;
        try {
            json = new JSONObject();
            if (isCheck) {
                json.put("state", INT_STATE_CHECKED_CHECKBOX);
            } else {
                json.put("state", INT_STATE_UNCHECKED_CHECKBOX);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * Plain-text export. Image spans drop out along with their placeholder, list items keep their
     * text without markers, checkboxes drop their character, and the gaps between spans are
     * copied.
     */
    public static String convertToText(Editable editable) {
        String result;

        Log.d(TAG, "convert2Text: ");
        List<CopyableSpan> styles = collectSpans(editable);

        if (styles.size() == 0) {
            result = editable.toString();
        } else {
            StringBuilder sbTexts = new StringBuilder("");
            int initStart = 0;
            int initEnd = 0;
            for (CopyableSpan item: styles) {
                boolean isBulletNumberDash = false;
                boolean isImageVoice = false;
                boolean isCheckBox = false;
                if (item instanceof MemoImageSpan) {
                    isImageVoice = true;
                } else if (item instanceof VoiceSpan) {
                    isImageVoice = true;
                } else if (item instanceof BulletSpan || item instanceof NumberSpan || item instanceof DashSpan) {
                    isBulletNumberDash = true;
                } else if (item instanceof CheckBoxSpan) {
                    isCheckBox = true;
                }

                int itemStart = editable.getSpanStart(item);
                int itemEnd = editable.getSpanEnd(item);

                if (itemStart > initStart) {
                    CharSequence sb = editable.subSequence(initStart, itemStart);
                    sbTexts.append(sb);
                }


                if (isImageVoice) {
                    initStart = itemEnd;
                    initEnd = itemEnd;
                    continue;
                }
                if (isBulletNumberDash) {
                    CharSequence sb = editable.subSequence(itemStart, itemEnd);
                    sbTexts.append(sb);
                    // The gap cursor moves one past the item, so the next gap skips the character
                    // right after the item, while the final tail starts at initEnd and keeps it.
                    // Example: in "abc", a newline and "d", with a bullet over "abc" and a
                    // checkbox after "d", the output is "abc" then "d", and the newline is
                    // skipped.
                    initStart = itemEnd + 1;
                    initEnd = itemEnd;
                    continue;
                }

                initEnd = itemEnd;

                if (isCheckBox) {
                    Log.d(TAG, "Set text Start=" + initEnd);
                    initStart = itemEnd;
                    continue;
                }

                // For any other copyable span only the gap cursor moves, by one character, while
                // initEnd already points past the span for the tail.
                initStart++;
            }
            // Copies everything from the last span's end to the end of the text; after a list item
            // this includes the character that the gap cursor skipped.
            if (initEnd <= editable.length()) {
                CharSequence sb = editable.subSequence(initEnd, editable.length());
                sbTexts.append(sb);
            }

            Log.d(TAG, "convert2Text: result = " + sbTexts.toString());
            result = sbTexts.toString();
        }
        return result;
    }

    private static JSONObject textJson(CharSequence text) {
        Log.d(TAG, "getTextJson: ");
        final int INT_STATE_NO_STATE = 0;
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("state", INT_STATE_NO_STATE);
            json.put("text", text.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * Runs the plain-text export, trims whitespace at both ends, and flattens the result to one
     * line.
     */
    public static String convertToTrimmedText(Editable editable) {
        String fullTextString = convertToText(editable);
        String noEdgeSpacesString = fullTextString.trim();
        return applyAppearanceToText(noEdgeSpacesString);
    }

    private static JSONObject bulletJson(CharSequence text) {
        Log.d(TAG, "getBulletJson: ");
        final int INT_STATE_BULLET = 4;
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("state", INT_STATE_BULLET);
            json.put("text", text.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * Gathers every span over the whole text that implements CopyableSpan, then sorts them by
     * start. Image and checkbox spans arrive as character styles, because they are replacement
     * spans, and the list markers arrive as paragraph styles. Text with neither kind of span
     * returns the empty list at once.
     */
    public static List<CopyableSpan> collectSpans(Editable editable) {
        List<CopyableSpan> spans = new ArrayList<>();
        ParagraphStyle paragraphStyle[] = editable.getSpans(0, editable.length(), ParagraphStyle.class);
        CharacterStyle characterStyles[] = editable.getSpans(0, editable.length(), CharacterStyle.class);
        if (paragraphStyle.length == 0 && characterStyles.length == 0) {
            return spans;
        }

        for (ParagraphStyle style: paragraphStyle) {
            if (style instanceof CopyableSpan) {
                spans.add((CopyableSpan)style);
            }
        }

        for (CharacterStyle style: characterStyles) {
            if (style instanceof CopyableSpan) {
                spans.add((CopyableSpan)style);
            }
        }

        spans = sortSpansByStart(spans, editable);

        return spans;
    }

    private static JSONObject dashJson(CharSequence text) {
        Log.d(TAG, "getDashJson: ");
        final int INT_STATE_DASH = 6;
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("state", INT_STATE_DASH);
            json.put("text", text.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * Lists the file name of each image span in text order, so a file used twice appears twice.
     */
    public static List<String> collectImagePaths(Editable content) {
        List<String> imagePaths = new ArrayList<>();
        List<CopyableSpan> spans = collectSpans(content);
        for (CopyableSpan span: spans) {
            if (span instanceof MemoImageSpan) {
                MemoImageSpan imageSpan = (MemoImageSpan) span;
                imagePaths.add(imageSpan.getFileName());
            } else if (span instanceof VoiceSpan) {
            }
        }
        return imagePaths;
    }
}
