/*
 * Fluent builder that creates a single Note in its constructor. Each withX call sets one field and
 * returns this, and getNote returns that same instance.
 */
package com.ralneza.android.memo.data;

import android.content.Context;

public class NoteBuilder {

    private Context context;
    /**
     * Package-private, so other classes in the data package can reach the Note directly.
     */
    Note note;

    public NoteBuilder(Context context) {
        this.context = context;
        note = new Note();
    }

    public NoteBuilder withSynced(int isSynced) {
        note.setSynced(isSynced);
        return this;
    }

    /**
     * Takes the time as a long and stores its decimal String form, which mergeNotes later parses
     * back with Long.parseLong.
     */
    public NoteBuilder withModifiedDate(long modifiedDate) {
        note.setModifiedDate(String.valueOf(modifiedDate));
        return this;
    }

    public NoteBuilder withCreatedDate(String createdTime) {
        note.setCreatedDate(createdTime);
        return this;
    }

    public Note getNote() {
        return note;
    }

    public NoteBuilder withLocation(String location) {
        note.setLocation(location);
        return this;
    }

    public NoteBuilder withTag(String tag) {
        note.setTag(tag);
        return this;
    }
}
