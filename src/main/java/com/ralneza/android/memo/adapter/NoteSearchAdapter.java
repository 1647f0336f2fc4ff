/*
 * Shows search results with the query highlighted in each title. setNotes stores the matches and
 * the query together without redrawing. refresh then calls notifyDataSetChanged, so
 * onBindViewHolder runs again. For each row it finds the query's first case-insensitive match in
 * the title and wraps it in a SearchHighlight span. Taps report the memo id to ItemClickListener.
 */
package com.ralneza.android.memo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralneza.android.memo.R;
import com.ralneza.android.memo.data.Note;
import com.ralneza.android.memo.view.ListItemTitleTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Search results: a row shows the memo's title with the query's first match marked, and the
 * memo's text. A tap hands over the memo's id.
 */
public class NoteSearchAdapter extends RecyclerView.Adapter<NoteSearchAdapter.ViewHolder> {

    private final Context context;
    private List<Note> notes = new ArrayList<>();
    /**
     * Starts empty so binding before setNotes marks nothing.
     */
    private String query = "";
    private ItemClickListener itemClickListener;

    public NoteSearchAdapter(Context context) {
        this.context = context;
    }

    public void setNotes(List<Note> notes, String query) {
        this.notes = notes;
        this.query = query;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the context given to the constructor, so that context's theme applies to
        // the rows.
        return new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_search_note, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Note note = notes.get(position);
        // A null title is treated as empty, so it shows blank and matches no non-empty query.
        String title = note.getCreatedDate() == null ? "" : note.getCreatedDate();
        SpannableStringBuilder marked = new SpannableStringBuilder(title);
        // Both sides are lower-cased with Locale.ROOT so the match ignores case; for the title
        // "Work plan" and the query "work", start is 0 and the span covers 0 to 4.
        int start = title.toLowerCase(Locale.ROOT).indexOf(query.toLowerCase(Locale.ROOT));
        // indexOf of an empty query returns 0, so the isEmpty check keeps an empty query from
        // marking anything.
        if (start >= 0 && !query.isEmpty()) {
            marked.setSpan(new TextAppearanceSpan(context, R.style.SearchHighlight), start,
                    start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.title.setSearchTitle(marked);
        // The second line shows the memo's text from getTag, not its title.
        holder.text.setText(note.getTag());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, note.getId());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    public interface ItemClickListener {
        void onItemClick(View view, int memoId);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ListItemTitleTextView title;
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.memo_title);
            text = itemView.findViewById(R.id.memo_text);
        }
    }
}
