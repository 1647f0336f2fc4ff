/*
 * Shows a screen for picking notes of folder 1 and deleting them. onCreate restores the checked
 * count and checkbox states from the saved bundle, or reads the opening memo id and scroll
 * position from the launch intent. onResume then loads the list through LoadNotesTask, or reuses
 * the list kept in onPause. The check listener and the select-all item keep checkedCount in step
 * with the adapter. That count drives the toolbar title and whether the delete item is enabled.
 * Confirming a delete runs DeleteItemTask, which removes each selected note off the main thread
 * and then finishes the activity. The deleting flag stops a second deletion from starting, and it
 * survives recreation through the saved bundle.
 */
package com.ralneza.android.memo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ralneza.android.memo.R;
import com.ralneza.android.memo.adapter.CheckableNoteAdapter;
import com.ralneza.android.memo.data.Note;
import com.ralneza.android.memo.helper.MemoHelper;
import com.ralneza.android.memo.view.DialogHelper;

import java.util.List;

public class DeleteActivity extends AppCompatActivity {

    private static final String TAG = DeleteActivity.class.getSimpleName();
    /**
     * Null until onCreateOptionsMenu runs, so updateDeleteButton has no effect before then.
     */
    private MenuItem deleteItem;
    /**
     * Set only in onPause from the adapter. While it is null, loadNotes starts a fresh load; once
     * set, the same list and its checks are reused on resume.
     */
    private List<Note> notes;
    /**
     * Comma-joined selection flags from the saved bundle, applied in LoadNotesTask. It is null on
     * a fresh launch, so no saved selection is applied.
     */
    private String checkedStatus;
    private int checkedCount;
    /**
     * True from the delete confirmation until finish. While true, a second delete is refused and
     * onResume shows progress instead of loading notes.
     */
    private boolean deleting;

    private CheckableNoteAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private Toolbar toolbar;
    private MenuItem selectAllItem;
    private Menu menu;
    private ProgressDialog progressDialog;
    private static int folderId = 1;

    /**
     * Passed to adapter.selectMemo after each load. It is -1 when restored from saved state.
     */
    private int openingMemoId;
    private int scrollY;
    private int selectedPosition;
    /**
     * Lets the launch scroll position be applied on the first completed load only, so later
     * reloads keep the user's position.
     */
    private boolean needsScrollRestore;

    /**
     * A fresh launch reads the intent extras that MainActivity.openDeleteScreen puts, and
     * checkedCount stays at the 1 set in onCreate. A restore reads the three keys written in
     * onSaveInstanceState; scrollY and selectedPosition stay 0, so the first load scrolls to the
     * top.
     */
    private void restoreState(Bundle savedInstanceState) {
        this.checkedStatus = null;

        if (savedInstanceState != null) {
            this.deleting = savedInstanceState.getBoolean("bundle_note_delete_status");
            this.checkedStatus = savedInstanceState.getString("bundle_note_delete_checkbox_status");
            this.checkedCount = savedInstanceState.getInt("bundle_note_delete_checked_num");
            this.openingMemoId = -1;
        } else {
            Intent intent = getIntent();
            this.openingMemoId = intent.getIntExtra("com.fihtdc.memo.opening.memo.id", -1);
            Log.d(TAG, "mDefaultSelectedItem = " + this.openingMemoId);
            this.scrollY = intent.getIntExtra("com.fihtdc.memo.current.scroll.position.y", 0);
            this.selectedPosition = intent.getIntExtra("com.fihtdc.memo.current.select.item.position", 0);
        }
    }

    /**
     * Shows the enabled state by both icon and enabled flag. It does nothing until the menu is
     * inflated, which is why onCreateOptionsMenu reapplies the state.
     */
    private void updateDeleteButton(boolean enable) {
        if (deleteItem != null) {
            if (enable) {
                deleteItem.setIcon(R.drawable.ic_delete_white_24dp);
                deleteItem.setEnabled(true);
            } else {
                deleteItem.setIcon(R.drawable.ic_delete_white_disable_24dp);
                deleteItem.setEnabled(false);
            }
        }
    }

    /**
     * Encodes each note's selection in list order, joined by commas. For example, three notes with
     * only the middle one checked give "false,true,false". Returns "" while notes is null or empty,
     * and notes is only set in onPause.
     */
    private String serializeCheckedStatus() {
        String s = "";
        if (notes != null && !notes.isEmpty()) {
            s = notes.get(0).isSelected() + "";
            for (int i = 1; i < notes.size(); i++) {
                s += "," + notes.get(i).isSelected();
            }
        }
        return s;
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        // The title is the number of checked notes, not a label.
        toolbar.setTitle(Integer.toString(checkedCount));
        setSupportActionBar(toolbar);
        toolbar.dismissPopupMenus();
        toolbar.setOverflowIcon(DeleteActivity.this.getDrawable(R.drawable.ic_more_vert_white_24dp));

        // The up arrow is shown as a clear icon; onOptionsItemSelected handles android.R.id.home
        // by calling finish.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.delete_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CheckableNoteAdapter();
        adapter.setOnNoteCheckListener(itemCheckListener);
        recyclerView.setAdapter(adapter);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.main_list_item_split));
        getSupportActionBar().setElevation(8.0F);
    }

    /**
     * Also clears deleting and dismisses any progress dialog, since DeleteItemTask ends by calling
     * finish while its dialog may still be up.
     */
    @Override
    public void finish() {
        super.finish();
        deleting = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private CheckableNoteAdapter.OnNoteCheckListener itemCheckListener = new CheckableNoteAdapter.OnNoteCheckListener() {
        @Override
        public void onNoteChecked(View view, boolean status) {
            Log.d(TAG, "Got check box click status=" + status);
            // A check raises the count, capped at adapter.getCount(); an uncheck lowers it, never
            // below 0. For example, with 2 of 5 checked, unchecking one gives title "1" and keeps
            // delete enabled. Reaching 0 disables delete.
            if (status && checkedCount < adapter.getCount()) {
                checkedCount++;
            } else if (checkedCount > 0) {
                checkedCount--;
            }
            if (checkedCount > 0) {
                updateDeleteButton(true);
            } else {
                updateDeleteButton(false);
            }
            toolbar.setTitle(Integer.toString(checkedCount));
        }
    };

    /**
     * Only the positive button can start a deletion; the negative one just closes the dialog.
     */
    public void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DeleteActivity.this);
        builder.setMessage(getResources().getString(R.string.dialog_delete_confirm_message));
        builder.setNegativeButton(
                getResources().getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
        );

        builder.setPositiveButton(getResources().getString(R.string.button_delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (adapter != null) {
                            // deleting is set before execute, so a second confirmation while the
                            // task runs is ignored. An empty list starts nothing.
                            if (adapter.getNotes().size() > 0 && !deleting) {
                                deleting = true;
                                new DeleteItemTask().execute();
                            }
                        }
                    }
                }
        );

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");

        // Default status
        checkedCount = 1;
        deleting = false;
        openingMemoId = -1;
        scrollY = 0;
        selectedPosition = 0;
        needsScrollRestore = true;

        // The theme is applied before setContentView, so the inflated views use it.
        setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        setContentView(R.layout.activity_delete);

        // Must run before setupToolbar, whose title uses the checkedCount restored here.
        restoreState(savedInstanceState);
        setupToolbar();
        setupRecyclerView();
        // Recreated while deleting: the earlier instance's task ran on, and AsyncTask runs one at a
        // time, so this task, with nothing checked here, finishes this screen after it.
        if (deleting) {
            new DeleteItemTask().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_delete, this.menu);

        // Both items must be looked up here because updateDeleteButton and onPrepareOptionsMenu
        // use these references. The delete state is then set from checkedCount, since earlier
        // updateDeleteButton calls did nothing.
        deleteItem = menu.findItem(R.id.action_delete);
        selectAllItem = menu.findItem(R.id.action_selectAll);
        if (checkedCount > 0) {
            updateDeleteButton(true);
        } else {
            updateDeleteButton(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy ");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_delete:
                showDeleteConfirm();
                Log.d(TAG, "Press delete");
                break;
            case R.id.action_selectAll:
                Log.d(TAG, "Press selectAll");
                if (adapter != null) {
                    // Toggles between all and none. For example, 3 of 5 checked selects all and
                    // sets the count to 5, while 5 of 5 deselects all and sets it to 0.
                    // onPrepareOptionsMenu uses the same comparison to label this item.
                    if (checkedCount < adapter.getCount()) {
                        //Select All
                        updateDeleteButton(true);
                        checkedCount = adapter.getCount();
                        toolbar.setTitle(Integer.toString(checkedCount));
                        adapter.selectAll();
                        adapter.notifyDataSetChanged();
                    } else {
                        //Deselect All
                        updateDeleteButton(false);
                        checkedCount = 0;
                        toolbar.setTitle(Integer.toString(checkedCount));
                        adapter.deselectAll();
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        // Keeps the adapter's list so that onResume reuses it with its checks instead of
        // reloading. serializeCheckedStatus also reads this list when state is saved.
        if (adapter != null) {
            notes = adapter.getNotes();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Relabels select-all each time the menu is prepared. It relies on selectAllItem having
        // been set in onCreateOptionsMenu.
        if (adapter != null) {
            if (checkedCount < adapter.getCount()) {
                selectAllItem.setTitle(getResources().getString(R.string.select_all));
            } else {
                selectAllItem.setTitle(getResources().getString(R.string.deselect_all));
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // While a deletion is pending, no notes are loaded; the progress dialog stays up until
        // DeleteItemTask finishes the activity.
        if (deleting) {
            Log.d(TAG, "Deleting Status is exist before, so finish deleteActivity!!!");
            showProgress();
        } else {
            loadNotes();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState: ");
        // These three keys are the ones restoreState reads back.
        outState.putString("bundle_note_delete_checkbox_status", serializeCheckedStatus());
        outState.putInt("bundle_note_delete_checked_num", checkedCount);
        outState.putBoolean("bundle_note_delete_status", deleting);
    }

    /**
     * Loads folderId's notes in the background, then, on the main thread, applies any saved
     * checks, fills the adapter and restores the scroll position.
     */
    class LoadNotesTask extends AsyncTask<Void, Void, List<Note>> {

        protected List<Note> loadDeleteList(Void... params) {
            return MemoHelper.getMemos(DeleteActivity.this, folderId);
        }

        protected void onListLoaded(List<Note> noteFiles) {
            super.onPostExecute(noteFiles);
            if (noteFiles != null) {
                Log.d(TAG, "onPostExecute: noteFiles.size = " + noteFiles.size());
                // set selected status
                if (checkedStatus != null) {
                    String[] status = checkedStatus.split(",");
                    // The saved flags are applied only when their number matches the loaded notes,
                    // so a list that changed size keeps the restored checkedCount and leaves the
                    // checks as loaded. For example, "false,true,true" with 3 notes checks the
                    // last two and sets the count to 2.
                    if (status.length == noteFiles.size()) {
                        int count = 0;
                        for (int i = 0; i < noteFiles.size(); i++) {
                            // Any entry other than the exact text "false" marks the note selected.
                            if (status[i].equals("false")) {
                                noteFiles.get(i).setSelected(false);
                            } else {
                                noteFiles.get(i).setSelected(true);
                                count++;
                            }
                        }
                        checkedCount = count;
                        toolbar.setTitle(Integer.toString(checkedCount));
                    }
                }

                adapter.setNotes(noteFiles);
                adapter.selectMemo(openingMemoId);
                adapter.notifyDataSetChanged();
                // Puts the selected position at offset scrollY from the top. That offset is the
                // top of the long-pressed row measured in MainActivity.
                if (needsScrollRestore) {
                    layoutManager.scrollToPositionWithOffset(selectedPosition, scrollY);
                }
                needsScrollRestore = false;
            }
        }

        @Override
        protected List<Note> doInBackground(Void... params) {
            return loadDeleteList(params);
        }

        @Override
        protected void onPostExecute(List<Note> result) {
            onListLoaded(result);
        }
    }

    /**
     * Deletes, off the main thread, every adapter note whose selected flag is set. The progress
     * dialog is shown before the work and dismissed after it, and then the activity finishes.
     */
    class DeleteItemTask extends AsyncTask<Void, Void, Void> {
        protected Void deleteSelectedNotes(Void... params) {
            for (int i = 0; i < adapter.getNotes().size(); i++) {
                // Each note is deleted by its id through MemoHelper; the adapter's list itself is
                // not changed here.
                if (adapter.getNotes().get(i).isSelected()) {
                    MemoHelper.deleteMemo(DeleteActivity.this, adapter.getNotes().get(i).getId());
                }
            }
            Log.d(TAG, "Delete item finish");
            return null;
        }

        protected void onDeleteDone(Void result) {
            Log.d(TAG, "onPostExecute: delete item dismiss dialog!");
            dismissProgress();
            DeleteActivity.this.finish();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return deleteSelectedNotes(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDeleteDone(result);
        }

        /**
         * Runs on the main thread before doInBackground, so the progress dialog is up before any
         * note is deleted.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }

    private void loadNotes() {
        // A null list means no pause has happened yet, so notes are loaded from storage; otherwise
        // the kept list is shown again unchanged.
        if (this.notes == null) {
            new LoadNotesTask().execute();
        } else {
            // Restore the checked count and the list kept from the last pause
            toolbar.setTitle(Integer.toString(checkedCount));
            if (checkedCount > 0) {
                updateDeleteButton(true);
            } else {
                updateDeleteButton(false);
            }
            adapter.setNotes(notes);
            adapter.notifyDataSetChanged();
        }
    }

    private void showProgress() {
        // A new dialog is created only when there is none or the current one is hidden; a dialog
        // that is already showing is reused.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = DialogHelper.createDeletingProgressDialog(DeleteActivity.this);
        }
        progressDialog.show();
    }

    private void dismissProgress() {
        // Any exception from dismiss is printed rather than thrown, so onDeleteDone still goes on
        // to call finish.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
