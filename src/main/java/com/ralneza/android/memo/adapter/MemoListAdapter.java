/*
 * Feeds the main memo list. setMemos swaps in the rows, and getItemCount and getCount report how
 * many there are. Each bound row forwards taps and long presses to the registered listeners with
 * the memo's id rather than its position. getPositionById maps an id back to a row for callers
 * that hold only the id. setMemos does not notify, so rows redraw only when the RecyclerView is
 * told to.
 */
package com.ralneza.android.memo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralneza.android.memo.R;
import com.ralneza.android.memo.data.Note;
import com.ralneza.android.memo.view.ListItemTimeText;

import java.util.ArrayList;
import java.util.List;

/**
 * The memo list: a row shows the memo's title (held in Note.getCreatedDate) and its time. Taps
 * and long presses hand over the memo's id.
 */
public class MemoListAdapter extends RecyclerView.Adapter<MemoListAdapter.ViewHolder> {

    private List<Note> memos = new ArrayList<>();
    private OnMemoClickListener onMemoClickListener;
    private OnMemoLongClickListener onMemoLongClickListener;

    public void setMemos(List<Note> memos) {
        this.memos = memos;
    }

    public int getCount() {
        return memos.size();
    }

    /**
     * The list position of the memo with this id, or -1 when it is not listed.
     */
    public int getPositionById(int id) {
        // A linear scan that returns the first match; with ids [7, 3], getPositionById(3) gives 1
        // and getPositionById(5) gives -1.
        for (int i = 0; i < memos.size(); i++) {
            if (memos.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public void setOnMemoClickListener(OnMemoClickListener listener) {
        this.onMemoClickListener = listener;
    }

    public void setOnMemoLongClickListener(OnMemoLongClickListener listener) {
        this.onMemoLongClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_memo, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Note memo = memos.get(position);
        holder.title.setText(memo.getCreatedDate());
        // Throws NumberFormatException if the modified date is not a decimal long string.
        holder.time.setTime(Long.parseLong(memo.getModifiedDate()));
        // Listeners are set on each bind and capture this memo, so a recycled row reports the memo
        // it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener registered the tap is ignored.
                if (onMemoClickListener != null) {
                    onMemoClickListener.onMemoClick(view, memo.getId());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (onMemoLongClickListener != null) {
                    onMemoLongClickListener.onMemoLongClick(view, memo.getId());
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return memos.size();
    }

    public interface OnMemoClickListener {
        void onMemoClick(View view, int memoId);
    }

    public interface OnMemoLongClickListener {
        void onMemoLongClick(View view, int memoId);
    }

    /**
     * Finds the title and time views once per inflated row, so binding does no lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ListItemTimeText time;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.memo_title);
            time = itemView.findViewById(R.id.memo_time);
        }
    }
}
