/*
 * Backs the delete screen's list of memos. Each row's checked state lives on its Note, so it
 * survives row recycling. The screen hands in the list with setNotes, and selectAll, deselectAll
 * or selectMemo then change the flags. None of these calls notify the RecyclerView, so the
 * checkboxes repaint from the new flags only after a rebind. A checkbox tap writes the flag back
 * to the Note and reports it through OnNoteCheckListener.
 */
package com.ralneza.android.memo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralneza.android.memo.R;
import com.ralneza.android.memo.data.Note;
import com.ralneza.android.memo.view.ListItemTimeText;

import java.util.ArrayList;
import java.util.List;

/**
 * The delete screen's list: each row has a checkbox that sets Note.setSelected and reports the
 * new state.
 */
public class CheckableNoteAdapter extends RecyclerView.Adapter<CheckableNoteAdapter.ViewHolder> {

    /**
     * Starts empty so counting and binding work before setNotes is called.
     */
    private List<Note> notes = new ArrayList<>();
    private OnNoteCheckListener onNoteCheckListener;

    public void setNotes(List<Note> notes) {
        // Keeps the caller's list itself, so selection flags set here show on the same Note
        // objects the caller holds.
        this.notes = notes;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public int getCount() {
        return notes.size();
    }

    public void selectAll() {
        for (Note note : notes) {
            note.setSelected(true);
        }
    }

    public void deselectAll() {
        for (Note note : notes) {
            note.setSelected(false);
        }
    }

    /**
     * Checks the memo with this id (the one long-pressed in the list); -1 checks none.
     */
    public void selectMemo(int memoId) {
        for (Note note : notes) {
            if (note.getId() == memoId) {
                note.setSelected(true);
            }
        }
    }

    public void setOnNoteCheckListener(OnNoteCheckListener listener) {
        this.onNoteCheckListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_checkable_note, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Note note = notes.get(position);
        holder.title.setText(note.getCreatedDate());
        // The modified date must be a decimal long string, or parseLong throws while binding.
        holder.time.setTime(Long.parseLong(note.getModifiedDate()));
        // Set again on every bind because the holder may last have shown another note.
        holder.check.setChecked(note.isSelected());
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs the checkbox has already toggled, so isChecked gives
                // the new state.
                note.setSelected(holder.check.isChecked());
                if (onNoteCheckListener != null) {
                    onNoteCheckListener.onNoteChecked(view, note.isSelected());
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap anywhere on the row goes through the checkbox, so both paths toggle and
                // report alike.
                holder.check.performClick();
            }
        });
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    public interface OnNoteCheckListener {
        void onNoteChecked(View view, boolean status);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ListItemTimeText time;
        final CheckBox check;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.memo_title);
            time = itemView.findViewById(R.id.memo_time);
            check = itemView.findViewById(R.id.memo_check);
        }
    }
}
