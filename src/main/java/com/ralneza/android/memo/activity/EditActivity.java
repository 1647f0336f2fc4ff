/*
 * Runs the note editor screen: a title field and a rich content field that switch between view and
 * edit modes, a tool panel for list styles and checkboxes, and menu actions for done, delete and
 * share. A fresh start loads the note by id in OpenNoteTask. A recreated activity instead decodes
 * the title and JSON content from its saved bundle in DecodeDetailTask. Content is kept as JSON
 * from SpanConverter and written by SaveMemoTask, which inserts on the first save and updates
 * afterwards; leaving edit mode, closing or pausing saves, and an empty note is deleted instead.
 * The static sNote holds the last loaded note and is the baseline that isContentChanged compares
 * against.
 */
package com.ralneza.android.memo.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ralneza.android.memo.R;
import com.ralneza.android.memo.data.Note;
import com.ralneza.android.memo.data.NoteBuilder;
import com.ralneza.android.memo.helper.MemoHelper;
import com.ralneza.android.memo.effects.Effects;
import com.ralneza.android.memo.listener.NoteCallback;
import com.ralneza.android.memo.span.MemoImageSpan;
import com.ralneza.android.memo.span.SpanConverter;
import com.ralneza.android.memo.util.BitmapLoader;
import com.ralneza.android.memo.util.DateUtil;
import com.ralneza.android.memo.util.DisplayUtil;
import com.ralneza.android.memo.util.FileUtil;
import com.ralneza.android.memo.util.ImageFileUtil;
import com.ralneza.android.memo.view.DialogHelper;
import com.ralneza.android.memo.view.EditTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Acts as the click listener for the six tool-panel buttons and the content area; onClick tells
 * them apart by view id.
 */
public class EditActivity extends BasePermissionActivity implements View.OnClickListener {

    private static final String TAG = EditActivity.class.getSimpleName();
    /**
     * True while the content editor is in edit mode. It starts true for a new memo and is saved as
     * bundle_note_is_modify on recreation.
     */
    private boolean mIsModify;
    /**
     * URI returned by the first insert. Together with mMemoId it decides insert versus update in
     * SaveMemoTask, and DeleteMemoTask falls back to it when no id is known.
     */
    private Uri mNoteUri = null;
    private boolean mListUnsupported = false;
    /**
     * Whether delete and share are enabled; recomputed by updateMenuItem and applied to the items
     * in onPrepareOptionsMenu.
     */
    private boolean mEnableMenuItem = false;
    /**
     * Set before a confirmed delete so that onPause, which runs as the activity finishes, does not
     * save the note back.
     */
    private boolean mDeleting = false;
    private Menu mMenu;
    private MenuItem mActionDeleteBtn;
    private MenuItem mActionShare;
    /**
     * True when the title field last took focus. It keeps the tool panel hidden, and it stops
     * switchViewMode from changing the content editor's mode.
     */
    private boolean mTitleFocused;
    private EditTextView mEditLayout;
    private EditTextView mEditTitleLayout;
    private View mToolPanel;
    private ImageButton mToolPanelBulletListItem;
    private ImageButton mToolPanelDashListItem;
    private ImageButton mToolPanelNumberListItem;
    private ImageButton mToolPanelCheckBox;
    private ImageButton mToolPanelPicture;
    private ImageButton mToolPanelReminder;
    /**
     * Static, so it outlives a recreated activity. openMemo takes the restore path only when it is
     * non-null, and isContentChanged compares the editors against it. OpenNoteTask sets it, to
     * null for a new memo.
     */
    private static Note sNote;
    private Spinner mDateSpinner;
    private Spinner mTimeSpinner;
    /**
     * Database id of the memo; -1 until the first insert succeeds and SaveMemoTask parses the id
     * from the returned URI.
     */
    private int mMemoId;
    private SharedPreferences mSharedPref;
    private SharedPreferences.Editor mSharedPrefEditor;
    /**
     * Preference key under which each successful save records the memo id, in the NotePref file
     * opened in onCreate.
     */
    private String mMemoIdKey = "MemoId";
    private String mPrefsName = "NotePref";
    /**
     * A file: URI string for the photo file handed to the camera. onActivityResult reads it back
     * for request 1281 and then clears it.
     */
    private String mImagePath;
    private View mMemoLayoutView;
    private ProgressDialog mProgressDialog;
    private ScrollView mScrollView;
    /**
     * List-style bits set by onClick: 1 for dash, 2 for bullet, 4 for number. The editor's
     * button-state callback also overwrites it with its own value.
     */
    private int mButtonState;
    private DecodeDetailTask mDecodeDetailTask;
    /**
     * Built during construction on the main thread, so messages sent through it by the
     * DialogHelper dialogs are handled on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 769: take a photo, 770: pick from gallery, 771: delete confirmed
            switch (msg.what) {
                case 769:
                    try {
                        // An IOException from creating the file is caught inside launchCamera, so
                        // reaching this catch only logs the trace.
                        launchCamera();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 770:
                    pickImage();
                    break;
                case 771:
                    // Flag first, so the onPause triggered by deleteMemo's finish() skips saving.
                    mDeleting = true;
                    deleteMemo();
                    break;
            }
        }
    };
    /**
     * Any picked date selects position 4 of the date spinner; the year, month and day arguments
     * are not read here.
     */
    private DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            mDateSpinner.setSelection(4);
        }
    };
    /**
     * Any picked time selects position 5 of the time spinner; the hour and minute arguments are
     * not read here.
     */
    private TimePickerDialog.OnTimeSetListener mTimeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            mTimeSpinner.setSelection(5);
        }
    };

    /**
     * Starts the camera only when some activity can handle ACTION_IMAGE_CAPTURE and an output file
     * could be prepared. Otherwise it returns without feedback beyond createImageFile's toast.
     */
    private void launchCamera() throws IOException {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                if (photoFile == null) {
                    return;
                }
            } catch (IOException ex) {
                // Error occurred while creating the File
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The file is exposed through the app's FileProvider authority, so the camera app
                // receives a content URI rather than a raw file path.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.ralneza.android.memo.provider",
                        photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Request 1281 is matched in onActivityResult. Because the camera writes to
                // EXTRA_OUTPUT, that handler uses mImagePath instead of the result intent.
                startActivityForResult(intent, 1281);
            }
        }
    }

    /**
     * Builds IMG_<timestamp>.jpg inside Note_Images under the public Pictures directory. On
     * success it stores the path with a file: prefix in mImagePath, so Uri.parse later yields a
     * file URI. If the folder cannot be created, it shows a toast and returns null, and
     * launchCamera stops.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = DateUtil.getCurrentDateTime();
        String imageFileName = "IMG_" + timeStamp + ".jpg";
        File dir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Note_Images");
        File image;
        // mkdirs runs only when the folder is missing; an existing folder goes straight to the
        // else branch.
        if (!dir.exists() && !dir.mkdirs()) {
            Toast.makeText(this, "创建目录失败", Toast.LENGTH_SHORT).show();
            image = null;
        } else {
            image = new File(dir, imageFileName);
            mImagePath = "file:" + image.getAbsolutePath();

        }
        return image;
    }

    /**
     * Removes checkboxes in the selection and turns off all three list effects. onClick calls it
     * when the pressed list style is already present, so each list button works as a toggle.
     */
    private void clearStyles() {
        mEditLayout.removeCheckBoxInSelection();
        mEditLayout.applyEffect(Effects.BULLET, false);
        mEditLayout.applyEffect(Effects.DASH, false);
        mEditLayout.applyEffect(Effects.NUMBER, false);
    }

    private void refreshToolState() {
    }

    /**
     * Null URIs are ignored. Decoding and copying the image run in InsertPicTask, off the UI
     * thread.
     */
    private void insertPicture(Uri imageUri) {
        Log.d(TAG, "insertPic: ");
        if (imageUri != null) {
            Log.d(TAG, "onActivityResult: uri = " + imageUri);
            new InsertPicTask().execute(imageUri);
        }
    }

    /**
     * A recreated activity takes the id and mode from its own saved bundle. A fresh start reads
     * the id from the launching intent, where -1, also the default when the extra is absent, means
     * a new memo.
     */
    private void initState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // After recreation the id is the one this screen saved in bundle_note_id.
            mMemoId = savedInstanceState.getInt("bundle_note_id", -1);
            mIsModify = savedInstanceState.getBoolean("bundle_note_is_modify");
        } else {
            mMemoId = getIntent().getIntExtra("com.fihtdc.memo.opening.memo.id", -1);
            mIsModify = mMemoId == -1;// 如果是新建备忘录，则直接打开编辑模式，否则打开阅读模式
        }
        Log.d(TAG, "initStatement: mMemoId = " + mMemoId + ", mIsModify = " + mIsModify);
    }

    private void openMemo(Bundle savedInstanceState) {
        Log.d(TAG, "openMemo: ");
        // Restoring also needs sNote, because it is the baseline for change detection. If the
        // static was lost with the process, the note is reloaded from storage instead, and unsaved
        // edits in the bundle are not used.
        if (savedInstanceState != null && sNote != null) {
            mDecodeDetailTask = new DecodeDetailTask();
            mDecodeDetailTask.mContentSelection = savedInstanceState.getInt("bundle_note_selection");
            mDecodeDetailTask.mTitleSelection = savedInstanceState.getInt("bundle_note_title_selection");
            mDecodeDetailTask.execute(savedInstanceState.getString("bundle_note_title"),
                    savedInstanceState.getString("bundle_note_detail"));
        } else {
            // Posted to the main handler, so the load starts 10 ms later, after onCreate has
            // returned.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new OpenNoteTask().execute(mMemoId);
                }
            }, 10);
        }
    }

    /**
     * Does nothing until the options menu exists; onCreateOptionsMenu calls it once the menu is
     * built. The view_group stays visible in both modes, while edit_group follows the mode.
     */
    private void updateViewMode(boolean isEditMode) {
        if (mMenu != null) {
            if (mToolPanel != null) {
                // Example: edit mode with the title focused gives false, so the panel stays hidden
                // while a title is typed.
                boolean toolIsEditMode = (isEditMode && !mTitleFocused);
                mToolPanel.setVisibility(toolIsEditMode ? View.VISIBLE : View.GONE);
            }
            mMenu.setGroupVisible(R.id.edit_group, isEditMode);
            mMenu.setGroupVisible(R.id.view_group, true);
        }
    }

    private void switchViewMode(boolean isEditMode) {
        Log.d(TAG, "switchViewMode: isModify = " + isEditMode);
        // The flag is stored even when the title has focus; only the content editor's own mode is
        // left alone in that case.
        mIsModify = isEditMode;
        if (!mTitleFocused)
            mEditLayout.setMode(mIsModify);

        // Entering edit mode only changes mode; saving and deleting happen on the way out.
        if (isEditMode)
            return;

        // Leaving edit mode with both fields empty deletes the memo and finishes. Otherwise the
        // note is saved and the screen stays open.
        if (mEditLayout.isEmpty() && mEditTitleLayout.isEmpty())
            deleteMemo();
        else
        {
            saveMemo(false);
        }
    }

    /**
     * Skips the write when isContentChanged finds no difference from sNote. SaveMemoTask's
     * onPreExecute runs inside execute() on this thread, so the note is captured from the editors
     * before finish() is called.
     */
    private void saveMemo(boolean isClose) {
        Log.d(TAG, "saveMemo: ");

        if (!isContentChanged(sNote)) {
            Log.d(TAG, "saveMemo: No change");
            if (isClose) finish();
        } else {
            new SaveMemoTask().execute();
            if (isClose) finish();
        }
    }

    /**
     * Measures only the content field. Example: 2999 characters passes, while 3000 shows the
     * oversize dialog and returns true, and the caller then leaves the list style unapplied.
     */
    private boolean isOverLengthLimit() {
        Editable editable = mEditLayout.getText();
        int len = editable.length();
        if (len >= 3000) {
            DialogHelper.showOverSizeError(this, mHandler);
            return true;
        }
        return false;
    }

    /**
     * Delete and share make sense only when the note has text. A title or content of any length
     * enables them, and both empty disables them.
     */
    private void updateMenuItem() {
        String title = mEditTitleLayout.getText().toString();
        String content = mEditLayout.getText().toString();

        if ((title.length() == 0) && (content.length() == 0)) {
            mEnableMenuItem = false;
        } else {
            mEnableMenuItem = true;
        }
        Log.d(TAG, "updateMenuItem: mEnableMenuItem = " + mEnableMenuItem);

        // invalidateOptionsMenu leads to onPrepareOptionsMenu, which applies the flag and swaps
        // the icons.
        this.invalidateOptionsMenu();
    }

    /**
     * Clears the toolbar title and shows home as a back arrow. That press arrives as
     * android.R.id.home in onOptionsItemSelected, which closes the editor.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
    }

    /**
     * Wires both editors' callbacks into the mode and menu logic, then finds the scroll view used
     * for image sharing, along with the tool buttons. It must run before anything that reads
     * mEditLayout, mToolPanel or mScrollView.
     */
    private void bindEditors() {
        mEditLayout = findViewById(R.id.et_content);
        mEditLayout.setModeChangeListener(new EditTextView.ModeChangeListener() {
            @Override
            public void onModeChanged(final int mode) {
                // 0: view mode, 1: edit mode
                if (mode == 0) {
                    // Mode 0 hides the tool panel and the edit menu group; mode 1 shows them
                    // unless the title has focus.
                    updateViewMode(false);
                } else if (mode == 1) {
                    updateViewMode(true);
                }
            }
        });

        mEditLayout.setSpanTouchListener(new NoteCallback() {

            @Override
            public void onResult(MemoImageSpan memoImageSpan) {
                // A long press on an image span is only logged.
                Log.d(TAG, "onImageSpanLongClick: ");
            }
        });

        mEditLayout.setContentSelectedListener(new EditTextView.ContentSelectedListener() {
            @Override
            public void onContentSelected() {
                Log.d(TAG, "mEditLayout onSelected");
                // The title flag is cleared first, so that switchViewMode puts the content editor
                // into edit mode and updateViewMode shows the panel.
                mTitleFocused = false;
                switchViewMode(true);
                // switchViewMode does not touch the menu, so the panel and edit group are shown
                // here when still hidden.
                if (mToolPanel.getVisibility() != View.VISIBLE) {
                    updateViewMode(true);
                }
            }
        });

        mEditLayout.setMenuItemChangeListener(new EditTextView.MenuItemChangeListener() {
            @Override
            public void onMenuItemChanged() {
                Log.d(TAG, "mEditLayout onMenuItemChanged");
                updateMenuItem();
            }
        });

        mEditLayout.setButtonStateChangeListener(new EditTextView.ButtonStateChangeListener() {
            @Override
            public void onButtonStateChanged(final int buttonState) {
                Log.d(TAG, "mEditLayout onButtonChanged");
                // Stores the editor's reported state, replacing any bits set by onClick.
                mButtonState = buttonState;
                refreshToolState();
            }
        });

        mEditTitleLayout = findViewById(R.id.et_title);
        mEditTitleLayout.setIsTitle(true);
        mEditTitleLayout.setContentSelectedListener(new EditTextView.ContentSelectedListener() {
            @Override
            public void onContentSelected() {
                Log.d(TAG, "mEditTitleLayout onSelected");
                // With this flag set, switchViewMode does not put the content editor into edit
                // mode.
                mTitleFocused = true;
                switchViewMode(true);
                // GONE is not INVISIBLE, so a hidden panel still passes this check, and
                // updateViewMode(false) keeps the panel and edit group hidden.
                if (mToolPanel.getVisibility() != View.INVISIBLE) {
                    updateViewMode(false);
                }
            }
        });
        mEditTitleLayout.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    // Next on the keyboard moves editing to the content field with the cursor at
                    // its end, and shows the tool panel.
                    case EditorInfo.IME_ACTION_NEXT:
                        Log.d(TAG, "mEditTitleLayout type NEXT");
                        mTitleFocused = false;
                        mEditLayout.setMode(true);
                        mEditLayout.setSelection(mEditLayout.getText().length());
                        mEditLayout.setCursorVisible(true);
                        updateViewMode(true);
                        break;
                }
                // Returning false lets the default handling of the IME action run as well.
                return false;
            }
        });
        mEditTitleLayout.setMenuItemChangeListener(new EditTextView.MenuItemChangeListener() {
            @Override
            public void onMenuItemChanged() {
                Log.d(TAG, "mEditTitleLayout onMenuItemChanged");
                updateMenuItem();
            }
        });

        mMemoLayoutView = findViewById(R.id.view_content);
        mMemoLayoutView.setOnClickListener(this);
        mScrollView = findViewById(R.id.sv_content);
        bindToolButtons();
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.text_color_white));
        getSupportActionBar().setElevation(8.0F);
    }

    /**
     * The panel starts GONE; updateViewMode shows it only in content edit mode. All six buttons
     * share onClick.
     */
    private void bindToolButtons() {
        mToolPanel = findViewById(R.id.toolPanel);
        mToolPanel.setVisibility(View.GONE);
        mToolPanelBulletListItem = findViewById(R.id.toolPanelBulletListItem);
        mToolPanelDashListItem = findViewById(R.id.toolPanelDashListItem);
        mToolPanelNumberListItem = findViewById(R.id.toolPanelNumberListItem);
        mToolPanelCheckBox = findViewById(R.id.toolPanelCheckBox);
        mToolPanelPicture = findViewById(R.id.toolPanelPicture);
        mToolPanelReminder = findViewById(R.id.toolPanelReminder);
        mToolPanelBulletListItem.setOnClickListener(this);
        mToolPanelDashListItem.setOnClickListener(this);
        mToolPanelNumberListItem.setOnClickListener(this);
        mToolPanelCheckBox.setOnClickListener(this);
        mToolPanelPicture.setOnClickListener(this);
        mToolPanelReminder.setOnClickListener(this);
    }

    /**
     * Creates a new dialog unless one is already showing, in which case that same dialog is shown
     * again.
     */
    private void showProgress() {
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = DialogHelper.createProgressDialog(this);
        }
        mProgressDialog.show();
    }

    private void dismissProgress() {
        // Any exception thrown by dismiss is printed rather than propagated, so the calling task
        // still completes.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the file behind every image path found in the content spans. DeleteMemoTask calls it
     * after removing the memo row.
     */
    private void deleteImageFiles() {
        for (String path : SpanConverter.collectImagePaths(mEditLayout.getText())) {
            ImageFileUtil.deleteImageFile(this, path);
        }
    }

    private void showShareMenu() {
        Log.d(TAG, "showShareMenu: ");
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                EditActivity.this);
        ArrayAdapter<String> adapt = new ArrayAdapter<>(EditActivity.this,
                R.layout.nbbtextview);
        adapt.add(getString(R.string.share_as_text));
        adapt.add(getString(R.string.share_as_image));
        builder.setAdapter(adapt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        // Row 0 is the share-as-text entry added first; any other row shares the
                        // note as an image.
                        if (which == 0) {
                            shareText();
                        } else {
                            // The scroll view's single child holds the whole note, so its size is
                            // the size of the full-length image.
                            int width = mScrollView.getChildAt(0).getWidth();
                            int height = mScrollView.getChildAt(0).getHeight();
                            Log.d(TAG, "Total image size = " + width * height * 4);
                            // ARGB_8888 uses 4 bytes per pixel. For example, a 1080 by 8000 view
                            // needs 34,560,000 bytes, which is above the limit, so the user is
                            // offered text sharing instead.
                            if (width * height * 4 > 31536000L) {
                                AlertDialog.Builder imageSizeIllegalDialog = new AlertDialog.Builder(EditActivity.this);
                                imageSizeIllegalDialog.setMessage(EditActivity.this.getResources().getString(R.string.share_image_size_error));
                                imageSizeIllegalDialog.setNegativeButton(EditActivity.this.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                imageSizeIllegalDialog.setPositiveButton(EditActivity.this.getResources().getString(R.string.button_share_as_text), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        shareText();
                                    }
                                });
                                AlertDialog alertDialog = imageSizeIllegalDialog.create();
                                alertDialog.show();
                            } else {
                                new ShareImageTask().execute();
                            }
                        }
                    }
                });
        builder.show();
    }

    /**
     * The task starts before finish(). It keeps running after the activity closes and reads
     * mMemoId and mNoteUri to pick the row.
     */
    private void deleteMemo() {
        Log.d(TAG, "deleteMemo: ");
        new DeleteMemoTask().execute();
        finish();
    }

    /**
     * Shared by the home button and back press. An empty note is deleted; otherwise saveMemo(true)
     * writes it when changed and finishes either way.
     */
    private void closeEditor() {
        hideKeyboard();
        if (mEditLayout.isEmpty() && mEditTitleLayout.isEmpty())
            deleteMemo();
        else
        {
            saveMemo(true);
        }
    }

    /**
     * getCurrentFocus returns null when no view has focus. The resulting NullPointerException is
     * swallowed, so closing still continues.
     */
    private void hideKeyboard() {
        Log.d(TAG, "hideKeyboard: ");
        try {
            if (mToolPanel != null) {
                mToolPanel.setVisibility(View.GONE);
            }
            InputMethodManager inputManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(
                    getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
        }
    }

    private void showDeleteDialog() {
        DialogHelper.showDeleteConfirm(this, mHandler);
    }

    /**
     * Request 1280 lets onActivityResult take the chosen image's URI from the result intent.
     */
    private void pickImage() {
        Log.d(TAG, "pickImage: ");
        Intent iPickImage = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(iPickImage, 1280);
    }

    /**
     * Builds the same JSON and title strings that SaveMemoTask stores, then compares them.
     * SaveMemoTask stores the JSON under location and the title under created date, so those two
     * getters are the stored values.
     */
    public boolean isContentChanged(Note note) {
        boolean hasChanged = false;
        String content = SpanConverter.convertToJson(mEditLayout.getText());
        String title = mEditTitleLayout.getText().toString();

        Log.d(TAG, "isContentChanged: convertJsonString = " + content);
        Log.d(TAG, "isContentChanged: titleString = " + title);

        if (note == null) {
            // For a note never loaded or saved, any content other than this literal with one entry
            // of empty text and state 0, or any non-empty title, counts as a change.
            if (!"[{\"state\":0,\"text\":\"\"}]".equals(content) || !title.equals("")) {
                hasChanged = true;
            }
        } else if (!content.equals(note.getLocation()) || !title.equals(note.getCreatedDate())) {
            hasChanged = true;
        }

        return hasChanged;
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        Log.d(TAG, "onPermissionGranted: ");
        // Codes 666 and 667 open the insert-picture dialog with mHandler, which handles the
        // take-photo and pick-from-gallery codes.
        switch (requestCode) {
            case 666:
            case 667:
                DialogHelper.showInsertPictureDialog(this, mHandler);
                break;
            case 668:
            case 669:
                Toast.makeText(this, "录音啦", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        super.onPermissionDenied(requestCode);
    }

    // the text mode share intent
    void shareText() {
        // Image spans leave U+FFFC object-replacement characters in the text, and these are
        // removed. Example: title "Shop" and content "milk" followed by a picture give
        // "Shop\n\nmilk"; a blank title sends only the content.
        Intent sendIntent = new Intent();
        String shareText = this.mEditTitleLayout.getText().toString().trim();
        // The title is trimmed only for this test; a non-blank title is sent untrimmed.
        if (shareText.isEmpty()) {
            shareText = mEditLayout.getText().toString().replace("\ufffc", "");
        } else {
            shareText = this.mEditTitleLayout.getText().toString() + "\n\n" + mEditLayout.getText().toString().replace("\ufffc", "");
        }
        sendIntent.setType("text/plain").setAction(Intent.ACTION_SEND).putExtra(
                Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(sendIntent,
                getString(R.string.share)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for both requests.
        switch (requestCode) {
            case 1280:
                if (resultCode == RESULT_OK) {
                    // A gallery pick returns the image URI in the result intent's data.
                    insertPicture(data.getData());
                }
                break;
            case 1281:
                if (resultCode == RESULT_OK && mImagePath != null) {
                    insertPicture(Uri.parse(mImagePath));
                    // Cleared so that a later camera result without a fresh file is not inserted
                    // twice.
                    mImagePath = null;
                }
                break;
        }
    }

    /**
     * super finishes the activity first; closeEditor still runs afterwards and saves or deletes
     * the note.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeEditor();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolPanelDashListItem:
                Log.d(TAG, "onClick: toolPanelDashListItem");
                if (mListUnsupported) {
                    Toast.makeText(this, "ListItem is not implemented yet", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Each list button resets the bits and sets only its own, so at most one list
                // style is recorded. Pressing bullet on plain text leaves mButtonState at 2.
                mButtonState = 0;
                // A dash span already in the selection means this press removes the style instead
                // of adding it.
                if (mEditLayout.getDashSpansInSelection() != null) {
                    clearStyles();
                } else {
                    mEditLayout.removeCheckBoxInSelection();
                    // At the length limit the method returns before refreshToolState, leaving
                    // mButtonState at 0.
                    if (isOverLengthLimit()) {
                        return;
                    }
                    mEditLayout.applyEffect(Effects.DASH, true);
                    mButtonState |= 1;
                }
                refreshToolState();
                break;
            case R.id.toolPanelBulletListItem:
                Log.d(TAG, "onClick: toolPanelBulletListItem");
                if (mListUnsupported) {
                    Toast.makeText(this, "ListItem is not implemented yet", Toast.LENGTH_SHORT).show();
                    break;

                }
                mButtonState = 0;
                if (mEditLayout.getBulletSpansInSelection() != null) {
                    clearStyles();
                } else {
                    mEditLayout.removeCheckBoxInSelection();
                    if (isOverLengthLimit()) {
                        return;
                    }
                    mEditLayout.applyEffect(Effects.BULLET, true);
                    mButtonState |= 2;
                }
                refreshToolState();
                break;
            case R.id.toolPanelNumberListItem:
                Log.d(TAG, "onClick: toolPanelNumberListItem");
                if (mListUnsupported) {
                    Toast.makeText(this, "ListItem is not implemented yet", Toast.LENGTH_SHORT).show();
                    break;
                }
                mButtonState = 0;
                if (mEditLayout.getNumberSpansInSelection() != null) {
                    clearStyles();
                } else {
                    mEditLayout.removeCheckBoxInSelection();
                    if (isOverLengthLimit()) {
                        return;
                    }
                    mEditLayout.applyEffect(Effects.NUMBER, true);
                    mButtonState |= 4;
                }
                refreshToolState();
                break;
            case R.id.toolPanelCheckBox:
                Log.d(TAG, "onClick: toolPanelCheckBox");
                // Checkboxes are inserted unchecked, and the list-style bits are not changed.
                mEditLayout.insertCheckBox(false);
                refreshToolState();
                break;
            case R.id.toolPanelPicture:
                Toast.makeText(this, "Add Picture is not implemented yet", Toast.LENGTH_SHORT)
                        .show();
                break;
            case R.id.toolPanelReminder:
                Toast.makeText(this, "Add Reminder is not implemented yet", Toast.LENGTH_SHORT)
                        .show();
                break;
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        // The preferences and their editor are fetched before any save task can run and write the
        // memo id.
        mSharedPref = getSharedPreferences(mPrefsName, MODE_PRIVATE);
        mSharedPrefEditor = mSharedPref.edit();
        // The theme is set before setContentView, so the layout inflates with it.
        setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        setContentView(R.layout.activity_edit);
        setupToolbar();
        initState(savedInstanceState);
        bindEditors();
        // bindEditors must run before this. The restore path runs the decode task's onPreExecute
        // inside execute(), and that reads the content view's display width.
        openMemo(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Keeps the menu and the delete and share items, so that updateViewMode and
        // onPrepareOptionsMenu can change them later.
        mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        mActionDeleteBtn = mMenu.findItem(R.id.action_delete);
        mActionShare = mMenu.findItem(R.id.action_share);

        // Applies the mode known so far; OpenNoteTask may already have run or may finish later.
        updateViewMode(mIsModify);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                closeEditor();
                break;
            case R.id.action_delete:
                showDeleteDialog();
                break;
            case R.id.action_share:
                showShareMenu();
                break;
            case R.id.action_done:
                // Leaving edit mode saves the note, or deletes it when both fields are empty.
                switchViewMode(false); //exit from edit mode, edit mode will auto change to show mode
                break;
            default:
                // Unhandled items go to the superclass, whose result is returned.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both editors drop to view mode before the change check, so the note is captured as
        // displayed.
        hideKeyboard();
        mEditLayout.setMode(false); // set the mode before that into View mode
        mEditTitleLayout.setMode(false);

        if (!isContentChanged(sNote)) {
            Log.d(TAG, "saveMemo: No change");
        } else {
            // Skipped during a confirmed delete and when both fields are empty, so a pause never
            // stores an empty note.
            if (!mDeleting && (!mEditLayout.isEmpty()
                    || !mEditTitleLayout.isEmpty())) saveMemo(false);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Both items are null until onCreateOptionsMenu has run, so an early invalidation changes
        // nothing.
        if (mActionDeleteBtn != null) {
            mActionDeleteBtn.setEnabled(mEnableMenuItem);
            mActionDeleteBtn.setIcon(mEnableMenuItem ?
                    R.drawable.ic_delete_white_24dp : R.drawable.ic_delete_white_disable_24dp);
        }
        if (mActionShare != null) {
            mActionShare.setEnabled(mEnableMenuItem);
            mActionShare.setIcon(mEnableMenuItem ?
                    R.drawable.ic_share_white_24dp : R.drawable.ic_share_white_disable_24dp);
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground shows the note in view mode.
        mEditLayout.setMode(false); // set the mode before that into View mode
        mEditTitleLayout.setMode(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState: ");

        // getMode() returning 1 means edit mode, as in the mode listener mapping above. initState
        // and openMemo read these keys back.
        boolean isModify = mEditLayout.getMode() == 1;
        String content = SpanConverter.convertToJson(mEditLayout.getText());
        String title = mEditTitleLayout.getText().toString();

        outState.putInt("bundle_note_id", mMemoId);
        outState.putBoolean("bundle_note_is_modify", isModify);
        outState.putString("bundle_note_detail", content);
        outState.putString("bundle_note_title", title);
        // DecodeDetailTask restores these cursor ends after decoding.
        outState.putInt("bundle_note_selection", mEditLayout.getSelectionEnd());
        outState.putInt("bundle_note_title_selection", mEditTitleLayout.getSelectionEnd());
    }

    /**
     * The note is built on the UI thread in onPreExecute from the editors' state at that moment.
     * NoteBuilder receives the JSON content as location, the plain text as tag and the title as
     * created date, which is why isContentChanged and OpenNoteTask read those getters.
     */
    class SaveMemoTask extends AsyncTask<Void, Void, Void> {
        Note note;
        boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String title = mEditTitleLayout.getText().toString();
            String content = SpanConverter.convertToJson(mEditLayout.getText());
            String memo = SpanConverter.convertToText(mEditLayout.getText());
            note = new NoteBuilder(EditActivity.this)
                    .withLocation(content)
                    .withTag(memo)
                    .withCreatedDate(title)
                    .withModifiedDate(DateUtil.currentTimeMillis())
                    .withSynced(1)
                    .getNote();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The first save inserts a row; later saves in this activity, or any save of an
                // opened memo, update by id.
                if (mMemoId == -1 && mNoteUri == null) {
                    Log.d(TAG, "saveMemo: save");
                    mNoteUri = MemoHelper.insertMemo(EditActivity.this, note);
                    String uriString = mNoteUri.toString();
                    // The id is the last path segment of the returned URI. For example, a URI
                    // ending in /memo/42 yields "42", and mMemoId becomes 42, so later saves
                    // update that row.
                    String indexString = uriString.substring(uriString.lastIndexOf(File.separator) + 1, uriString.length());
                    // A null URI or a non-numeric segment throws here and is caught below, marking
                    // the save as failed.
                    mMemoId = Integer.valueOf(indexString);
                } else {
                    Log.d(TAG, "saveMemo: updateNote id = " + mMemoId);
                    MemoHelper.updateMemo(EditActivity.this, mMemoId, note);
                }
                if (mSharedPrefEditor != null) {
                    Log.d(TAG, "saveMemo: Update share preference memo id = " + mMemoId);
                    // commit() writes synchronously, which here happens off the UI thread.
                    mSharedPrefEditor.putInt(mMemoIdKey, mMemoId);
                    mSharedPrefEditor.commit();
                }
            } catch (Exception e) {
                // Any failure leaves the memo unsaved; onPostExecute tells the user.
                failed = true;
                Log.d(TAG, "saveMemo: Appear save or update abnormal status, so not save this memo = " + mMemoId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The application context, as the activity may have finished by now.
            if (failed) {
                Toast.makeText(getApplicationContext(), R.string.save_note_fail_hint,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Carries a decoded title and span content from a background decode to onPostExecute on the UI
     * thread.
     */
    class NoteContent {
        String title;
        SpannableStringBuilder content;

        public NoteContent(String title, SpannableStringBuilder content) {
            this.title = title;
            this.content = content;
        }
    }

    /**
     * Its params are the saved title and the saved JSON content, in that order, as passed by
     * openMemo.
     */
    class DecodeDetailTask extends AsyncTask<String, Void, NoteContent> {

        /**
         * -1 keeps the editor's current selection end when restoring. openMemo sets both fields
         * from the bundle before execute.
         */
        int mTitleSelection = -1;
        int mContentSelection = -1;
        private int width;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the UI thread before decoding, because convertJsonToSpans takes the width as
            // an argument on the worker thread.
            width = mEditLayout.getDisplayWidth();
            Log.d(TAG, "DecodeDetailTask onPreExecute: width = " + width);
        }

        @Override
        protected NoteContent doInBackground(String... params) {
            Log.d(TAG, "DecodeDetailTask doInBackground");
            return new NoteContent(params[0],
                    SpanConverter.convertJsonToSpans(EditActivity.this, params[1], width));
        }

        @Override
        protected void onPostExecute(NoteContent result) {
            super.onPostExecute(result);
            mEditTitleLayout.setText(result.title);
            mEditLayout.setText(result.content);

            // recovery cursor position
            if (mTitleFocused) {
                // Only one editor gets its cursor back: the title when it was focused, otherwise
                // the content only when it was in edit mode.
                mEditTitleLayout.setSelection(mTitleSelection == -1 ?
                        mEditTitleLayout.getSelectionEnd() : mTitleSelection);
            } else {
                if (mIsModify) {
                    mEditLayout.setSelection(mContentSelection == -1 ?
                            mEditLayout.getSelectionEnd() : mContentSelection);
                }
            }
            // Both flags are reset and both editors end in view mode, whatever mode was saved in
            // the bundle.
            mTitleFocused = false;
            mIsModify = false;

            // set mode back to view mode
            mEditTitleLayout.setMode(false);
            mEditLayout.setMode(false);
        }
    }

    class DeleteMemoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The id is preferred; the URI from an insert whose id was never parsed is the
            // fallback. With neither, no row is removed, but image files are still deleted.
            if (mMemoId != -1) {
                MemoHelper.deleteMemo(EditActivity.this, mMemoId);
            } else if (mNoteUri != null) {
                MemoHelper.deleteMemoByUri(EditActivity.this, mNoteUri);
            }

            deleteImageFiles();
            return null;
        }
    }

    /**
     * Renders the whole note to a PNG in the cache and shares it through the FileProvider, with
     * the progress dialog shown meanwhile.
     */
    class ShareImageTask extends AsyncTask<Void, Void, Void> {
        Bitmap bitmap;
        Canvas canvas;
        int width, height;
        Uri imageUri;

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            // Drawing the views must happen on the UI thread, so the bitmap is rendered here on a
            // white background; only compression and the file write run in the background.
            width = mScrollView.getChildAt(0).getWidth();
            height = mScrollView.getChildAt(0).getHeight();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            mScrollView.draw(canvas);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Each share writes the same cache file, replacing the previous image.
                String fileName = "image.png";
                File path = new File(getCacheDir(), "images");
                path.mkdirs();
                FileOutputStream stream = new FileOutputStream(path + "/" + fileName);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Rebuilds the path written in doInBackground, because the file name is fixed.
            File imagePath = new File(getCacheDir(), "images");
            File newFile = new File(imagePath, "image.png");
            imageUri = FileProvider.getUriForFile(EditActivity.this, "com.ralneza.android.memo.provider", newFile);
            if (imageUri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The read grant on the intent lets the chosen app open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setDataAndType(imageUri, getContentResolver().getType(imageUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                grantUriPermission("com.android.mms", imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
            }
            // Runs whether or not a URI was produced, so the progress dialog always closes.
            dismissProgress();
        }
    }

    /**
     * Loads the memo by id on a worker thread and converts its stored JSON into spans sized to the
     * editor width read in onPreExecute.
     */
    class OpenNoteTask extends AsyncTask<Integer, Void, NoteContent> {

        private int width;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            width = mEditLayout.getDisplayWidth();
            Log.d(TAG, "OpenNoteTask onPreExecute: width = " + width);
        }

        @Override
        protected NoteContent doInBackground(final Integer... params) {
            NoteContent noteContent = null;
            Integer memoId = params[0];
            if (memoId == -1) {
                sNote = null;
            } else {
                // Written on a worker thread; isContentChanged and openMemo read it on the UI
                // thread.
                sNote = MemoHelper.getMemo(EditActivity.this, memoId);
                try {
                    noteContent = new NoteContent(sNote.getCreatedDate(),
                            SpanConverter.convertJsonToSpans(EditActivity.this, sNote.getLocation(),
                                    width));
                } catch (Exception e) {
                    // a missing note or wrong json format needs no handling, null is returned
                }
            }
            return noteContent;
        }

        @Override
        protected void onPostExecute(final NoteContent result) {
            super.onPostExecute(result);

            // A loaded note fills the editors. A new memo with id -1 keeps them empty but applies
            // the modes and menu state. A failed load of an existing id shows a toast and closes
            // the screen.
            if (result != null) {
                mEditTitleLayout.setText(result.title);
                mEditLayout.setText(result.content);

                // The title editor's mode follows mTitleFocused rather than mIsModify, so a
                // freshly opened note edits content, not title.
                mEditTitleLayout.setMode(mTitleFocused);
                mEditLayout.setMode(mIsModify);

            } else if (mMemoId == -1) {
                mEditTitleLayout.setMode(mTitleFocused);
                mEditLayout.setMode(mIsModify);
                // Runs for a new memo, so delete and share start disabled.
                updateMenuItem();
            } else {
                Toast.makeText(EditActivity.this, getApplicationContext().
                        getString(R.string.open_note_fail_hint), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Copies a picked or captured image into an app-owned file and inserts an image span pointing
     * to that file.
     */
    class InsertPicTask extends AsyncTask<Uri, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected String doInBackground(Uri... params) {
            // The image is sampled relative to the screen width, then saved to a fresh local path,
            // so the span refers to the copy rather than the original URI.
            Bitmap bitmap = BitmapLoader.loadSampledBitmap(EditActivity.this, params[0],
                    DisplayUtil.getScreenWidth(EditActivity.this));
            String localPath = ImageFileUtil.newImagePath(EditActivity.this);
            return FileUtil.saveBitmap(bitmap, localPath);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null or empty path means loading or saving failed. Nothing is inserted, and the
            // progress dialog is still dismissed.
            if (result != null && !result.isEmpty()) {
                mEditLayout.insertPic(result);
                dismissProgress();
            } else {
                dismissProgress();
            }
        }
    }

}
