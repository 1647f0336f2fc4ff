/*
 * Lists the memos of folder 1 and opens the edit and delete screens. LoadMemoListTask reloads the
 * list on every resume and shows an empty hint when there are none. Taps on a list row or a search
 * result open EditActivity with that memo's id and the folder id; the floating button and the
 * NEW_NOTE launch action pass -1 instead. A long press opens DeleteActivity with the memo id, its
 * adapter position and its row's top offset, so that screen starts at the same scroll. The scroll
 * and search listeners hide and show the floating button.
 */
package com.ralneza.android.memo.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralneza.android.memo.R;
import com.ralneza.android.memo.adapter.MemoListAdapter;
import com.ralneza.android.memo.adapter.NoteSearchAdapter;
import com.ralneza.android.memo.data.Note;
import com.ralneza.android.memo.helper.MemoHelper;
import com.ralneza.android.memo.view.MemoSearchView;

import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    private MemoListAdapter adapter;
    private LinearLayoutManager layoutManager;

    private FloatingActionButton fab;

    private MemoSearchView searchView;
    /**
     * Static and always 1.
     */
    private static int folderId = 1;


    /**
     * Only the search item has an action; every item click is still reported as handled.
     */
    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_search:
                    searchView.showSearch();
                    break;
            }
            return true;
        }
    };

    private MemoListAdapter.OnMemoClickListener noteClickListener = new MemoListAdapter.OnMemoClickListener() {
        @Override
        public void onMemoClick(View view, int memoId) {
            openEditScreen(memoId);
        }
    };

    private MemoListAdapter.OnMemoLongClickListener noteLongClickListener = new MemoListAdapter.OnMemoLongClickListener() {
        @Override
        public void onMemoLongClick(View view, int memoId) {
            Log.d(TAG, "Get long click from list item!! id=" + memoId);
            // An empty list never opens the delete screen.
            if (adapter != null && adapter.getCount() > 0) {
                openDeleteScreen(memoId);
            }
        }
    };


    private NoteSearchAdapter.ItemClickListener searchResultClickListener = new NoteSearchAdapter.ItemClickListener() {
        @Override
        public void onItemClick(View view, int memoId) {
            openEditScreen(memoId);
        }
    };

    private void openDeleteScreen(int selectedId) {
        Intent intent = new Intent(this, DeleteActivity.class);

        // The row's child index is its adapter position minus the first visible position. For
        // example, with first visible 4 and the memo at 6, child 2's top is sent. If that index
        // has no child, getChildAt returns null and the offset is 0.
        int first = layoutManager.findFirstVisibleItemPosition();
        int scrollY = recyclerView.getChildAt(adapter.getPositionById(selectedId) - first) != null ?
                recyclerView.getChildAt(adapter.getPositionById(selectedId) - first).getTop() : 0;

        intent.putExtra("com.fihtdc.memo.opening.memo.id", selectedId);
        intent.putExtra("com.fihtdc.memo.current.scroll.position.y", scrollY);
        intent.putExtra("com.fihtdc.memo.current.select.item.position", adapter.getPositionById(selectedId));
        startActivity(intent);
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // The button comes back only when scrolling stops and search is closed.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && !searchView.isSearchOpen()) {
                fab.show();
            }
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (searchView.isSearchOpen()) {
                fab.hide();
            } else {
                // Parsed as dy > 0 || (dy < 0 && fab.isShown()), so scrolling either way hides the
                // button.
                if (dy > 0 || dy < 0 && fab.isShown()) {
                    fab.hide();
                }
            }
        }
    };


    private void openEditScreen(int memoId) {
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("com.fihtdc.memo.opening.memo.id", memoId);
        intent.putExtra("com.fihtdc.memo.opening.memo.folder.id", folderId);
        startActivity(intent);
    }

    /**
     * Must run after setSupportActionBar in onCreate, because it calls getSupportActionBar.
     */
    private void initViews() {
        this.fab = findViewById(R.id.fab);
        this.recyclerView = findViewById(R.id.recycler_view);
        this.searchView = findViewById(R.id.search_view);
        this.searchView.setOnItemClickListener(searchResultClickListener);
        // Keeps the floating button hidden for as long as the search view is open.
        this.searchView.setSearchViewListener(new MemoSearchView.SearchViewListener() {
            @Override
            public void onSearchOpened() {
                fab.hide();
            }

            @Override
            public void onSearchClosed() {
                fab.show();
            }
        });

        this.fab.setOnClickListener(this);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.addOnScrollListener(scrollListener);

        this.adapter = new MemoListAdapter();
        this.adapter.setOnMemoClickListener(noteClickListener);
        this.adapter.setOnMemoLongClickListener(noteLongClickListener);
        recyclerView.setAdapter(adapter);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.main_list_item_split));
        getSupportActionBar().setElevation(8.0F);
    }

    private void loadMemos() {
        new LoadMemoListTask().execute();
    }

    /**
     * Back closes an open search first and leaves the activity only when no search is open.
     */
    @Override
    public void onBackPressed() {
        if (this.searchView.isSearchOpen()) {
            this.searchView.dismissSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                openEditScreen(-1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // setup tool bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
        initViews();
        // Checking for saved state stops a recreated activity from opening a second edit screen
        // for the same NEW_NOTE launch.
        if (savedInstanceState == null
                && "com.ralneza.android.memo.NEW_NOTE".equals(getIntent().getAction())) {
            openEditScreen(-1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The open search query is rerun and the list reloaded on every resume, so changes made in
        // the edit or delete screens appear.
        if (this.searchView.isSearchOpen()) {
            this.searchView.researchCurrentQuery();
        }
        loadMemos();
    }

    class LoadMemoListTask extends AsyncTask<Void, Void, List<Note>> {
        protected List<Note> loadNoteFiles(Void... param) {
            return MemoHelper.getMemos(MainActivity.this, folderId);
        }

        protected void onNotesLoaded(List<Note> noteFiles) {
            super.onPostExecute(noteFiles);

            // A null result leaves the current list and hint as they are.
            if (noteFiles != null) {
                ImageView image = findViewById(R.id.none_note_hint_image);
                TextView text = findViewById(R.id.none_note_hint);
                // The hint is INVISIBLE rather than GONE when there are memos, so it still takes
                // up layout space.
                if (noteFiles.size() == 0) {
                    image.setVisibility(View.VISIBLE);
                    text.setVisibility(View.VISIBLE);
                } else {
                    image.setVisibility(View.INVISIBLE);
                    text.setVisibility(View.INVISIBLE);
                }

                Log.d(TAG, "onPostExecute: noteFiles.size = " + noteFiles.size());
                adapter.setMemos(noteFiles);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected List<Note> doInBackground(Void... params) {
            return loadNoteFiles(params);
        }

        @Override
        protected void onPostExecute(List<Note> result) {
            onNotesLoaded(result);
        }
    }
}
