/*
 * A search overlay that searches notes as the user types. showSearch reveals the layout and
 * focuses the field. Each non-blank text change cancels the previous SearchTask and starts a new
 * one, which runs MemoHelper.findMemos on a background thread and then feeds NoteSearchAdapter and
 * the count and hint views on the main thread. dismissSearch cancels the task, clears the text,
 * hides results and drops focus. The isSearchOpen flag makes show and dismiss act once per
 * transition, so each listener callback fires once.
 */
package com.ralneza.android.memo.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralneza.android.memo.R;
import com.ralneza.android.memo.adapter.NoteSearchAdapter;
import com.ralneza.android.memo.data.Note;
import com.ralneza.android.memo.helper.MemoHelper;

import java.util.List;

/**
 * Search bar with a list of matching notes.
 */
public class MemoSearchView extends FrameLayout {

    private static final String TAG = MemoSearchView.class.getSimpleName();

    private FrameLayout searchLayout;
    private RelativeLayout searchBar;
    private ImageButton backButton;
    private ImageButton clearButton;

    private Context context;
    /**
     * Holds the field's own Editable, set in onQueryChanged, so it follows later edits;
     * getCurrentQuery reads it.
     */
    private CharSequence currentQueryText;
    /**
     * Current search status
     */
    private boolean isSearchOpen;
    private RecyclerView resultList;
    private LinearLayout resultLayout;
    private TextView resultCountView;
    private NoteSearchAdapter resultAdapter;
    /**
     * The latest search. It is cancelled before being replaced, so a superseded task's
     * onPostExecute does not run and older results cannot overwrite newer ones.
     */
    private SearchTask searchTask;
    private SearchViewListener searchViewListener;

    /**
     * Set while {@link #clearFocus()} runs, so that focus requests are refused meanwhile
     */
    private boolean isClearingFocus;
    private EditText searchEditText;
    private ImageView noneSearchHintImage;
    private TextView noneSearchHintText;

    public MemoSearchView(Context context) {
        this(context, null);
    }

    public MemoSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MemoSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        // Wraps the host context in AppTheme, so inflation, strings and the adapter all use that
        // theme whatever the host's theme is.
        this.context = new ContextThemeWrapper(context, R.style.AppTheme);
        initViews();
    }

    /**
     * A count above zero shows the count text (search_result_count formatted with the number) and
     * the list. A count of zero hides both and shows the empty-result hint.
     */
    private void updateResultCount(int count) {
        if (count > 0) {
            setHintVisible(false);
            String countText = String.format(context.getString(R.string.search_result_count), Integer.valueOf(count));
            resultCountView.setText(countText);
            resultCountView.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.VISIBLE);
        } else {
            setHintVisible(true);
            resultCountView.setVisibility(View.GONE);
            resultList.setVisibility(View.GONE);
        }
    }

    /**
     * The soft keyboard is requested only when the configuration reports KEYBOARD_NOKEYS.
     */
    private void focusAndShowKeyboard(View view) {
        // Focus the view and show the soft keyboard unless a hardware keyboard is present
        view.requestFocus();
        if (!isHardwareKeyboardAvailable()) {
            InputMethodManager imm = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Reads the field directly. An empty query hides the clear button and the empty hint; the text
     * watcher hides the results separately.
     */
    private void onQueryChanged(CharSequence newText) {
        currentQueryText = searchEditText.getText();
        if (!TextUtils.isEmpty(currentQueryText)) {
            setClearButtonVisible(true);
        } else {
            setClearButtonVisible(false);
            setHintVisible(false);
        }
    }

    private void setClearButtonVisible(boolean visible) {
        clearButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void setHintVisible(boolean visible) {
        if (visible) {
            noneSearchHintImage.setVisibility(View.VISIBLE);
            noneSearchHintText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the space of the hint views in the layout
            noneSearchHintImage.setVisibility(View.INVISIBLE);
            noneSearchHintText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inflates with attachToRoot set to true, so the layout's views become children of this
     * FrameLayout and findViewById works on this view. Listeners and the adapter are set up only
     * after every view has been looked up.
     */
    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.search_view, this, true);
        searchLayout = findViewById(R.id.search_layout);
        searchBar = searchLayout.findViewById(R.id.search_bar);
        resultLayout = searchLayout.findViewById(R.id.layout_result);
        resultCountView = findViewById(R.id.tv_count);
        backButton = searchLayout.findViewById(R.id.action_back);
        searchEditText = searchLayout.findViewById(R.id.et_search);
        clearButton = searchLayout.findViewById(R.id.action_clear);
        resultList = searchLayout.findViewById(R.id.result_list);
        noneSearchHintImage = findViewById(R.id.none_search_hint_image);
        noneSearchHintText = findViewById(R.id.none_search_hint);


        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissSearch();
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEditText.setText("");
            }
        });
        // Consuming every touch on the result area keeps touches from reaching the views beneath
        // the overlay.
        resultLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        setupListeners();
        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultAdapter = new NoteSearchAdapter(context);
        resultList.setAdapter(resultAdapter);
    }

    private void setupListeners() {
        // Any editor action, such as the IME search key, submits the query. Returning true stops
        // the IME's default action.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submitQuery();
                return true;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                onQueryChanged(getCurrentQuery());

                // A query made only of whitespace hides the results without starting a search.
                if (getCurrentQuery().trim().isEmpty()) {
                    hideResults();
                } else {
                    // Cancel any search in progress and start a new one
                    if (searchTask != null) {
                        searchTask.cancel(true);
                    }
                    Log.d(TAG, "Query string=" + getCurrentQuery().trim());
                    searchTask = new SearchTask(getCurrentQuery().trim());
                    searchTask.execute();
                }
            }

            @Override
            public void afterTextChanged(Editable text) {

            }
        });

        // Gaining focus, including from showSearch, brings up the keyboard through
        // focusAndShowKeyboard.
        searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    focusAndShowKeyboard(searchEditText);
                }
            }
        });
    }

    private boolean isHardwareKeyboardAvailable() {
        return this.context.getResources().getConfiguration().keyboard
                != Configuration.KEYBOARD_NOKEYS;
    }

    private void hideResults() {
        resultList.setVisibility(View.GONE);
        resultCountView.setVisibility(View.GONE);
    }

    /**
     * Only hides the keyboard for a non-blank query, because searching already happens as the text
     * changes.
     */
    private void submitQuery() {
        Log.d(TAG, "onSubmitQuery: ");
        Editable query = searchEditText.getText();
        if (query != null && TextUtils.getTrimmedLength(query) > 0) {
            hideKeyboard(MemoSearchView.this);
        }
    }

    /**
     * Open search view if it is closed
     */
    public void showSearch() {
        // Clearing the text fires the text watcher, which hides old results. The focus request
        // then reaches the focus listener and opens the keyboard.
        if (!isSearchOpen) {
            this.searchEditText.setText("");
            searchEditText.requestFocus();
            searchLayout.setVisibility(VISIBLE);
            if (searchViewListener != null) {
                searchViewListener.onSearchOpened();
            }
            isSearchOpen = true;
        }
    }

    /**
     * Close the searchView 
     */
    public void dismissSearch() {
        // The task is cancelled first, so a late result cannot appear after the view is closed.
        // clearFocus then hides the keyboard before the layout is hidden.
        if (isSearchOpen) {
            if (searchTask != null) {
                searchTask.cancel(true);
            }
            this.searchEditText.setText("");
            hideResults();
            clearFocus();
            searchLayout.setVisibility(GONE);
            if (searchViewListener != null) {
                searchViewListener.onSearchClosed();
            }
            isSearchOpen = false;
        }
    }

    /**
     * @return Current search status. Whether it's open or not
     */
    public boolean isSearchOpen() {
        return isSearchOpen;
    }

    @Override
    public void clearFocus() {
        // While the flag is set, requestFocus refuses. This stops the search field from regaining
        // focus if super.clearFocus hands focus on to this view.
        isClearingFocus = true;
        hideKeyboard(this);
        super.clearFocus();
        searchEditText.clearFocus();
        isClearingFocus = false;
    }

    public interface SearchViewListener {
        void onSearchOpened();

        void onSearchClosed();
    }

    /**
     * Runs the search again for the current query
     */
    public void researchCurrentQuery() {
        // Always cancels the running task. A blank query then starts nothing, so the current
        // results stay as they are.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        Log.d(TAG, "Query string=" + getCurrentQuery().trim());
        if (!getCurrentQuery().trim().isEmpty()) {
            searchTask = new SearchTask(getCurrentQuery().trim());
            searchTask.execute();
        }
    }

    /**
     * Returns "" when the stored text is null or empty, so callers can trim without a null check.
     */
    public String getCurrentQuery() {
        return !TextUtils.isEmpty(currentQueryText) ? currentQueryText.toString() : "";
    }


    /**
     * Hands focus requests to the search field unless focus is being cleared
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Sends focus to the search field, passing along direction and rectangle; the result is
        // false while clearFocus runs or when this view is not focusable.
        return !isClearingFocus && isFocusable() && this.searchEditText.requestFocus(direction, previouslyFocusedRect);
    }

    /**
     * Sets the listener for clicks on search results
     */
    public void setOnItemClickListener(NoteSearchAdapter.ItemClickListener listener) {
        resultAdapter.setItemClickListener(listener);
    }

    public void setSearchViewListener(SearchViewListener l) {
        searchViewListener = l;
    }

    /**
     * Holds the trimmed query from its creation, so the adapter highlights against the query that
     * produced these results.
     */
    class SearchTask extends AsyncTask<Void, Void, List<Note>> {
        private String query;

        public SearchTask(String query) {
            this.query = query;
        }

        @Override
        protected List<Note> doInBackground(Void... contentRequests) {
            Log.d(TAG, "SearchTask doInBackground: ");
            return searchNotes(contentRequests);
        }

        @Override
        protected void onPostExecute(List<Note> noteFiles) {
            showResults(noteFiles);
        }

        protected List<Note> searchNotes(Void... contentRequests) {
            // Runs on the background thread with the themed context.
            return MemoHelper.findMemos(context, query);
        }


        /**
         * Runs on the main thread. A null list leaves every view unchanged. An empty list clears
         * the adapter and shows the empty hint through updateResultCount(0).
         */
        protected void showResults(List<Note> noteFiles) {
            super.onPostExecute(noteFiles);

            if (noteFiles != null) {
                Log.d(TAG, "onPostExecute: noteFiles.size = " + noteFiles.size());
                resultAdapter.setNotes(noteFiles, query);
                resultAdapter.refresh();
                updateResultCount(noteFiles.size());
            }

        }
    }
}
