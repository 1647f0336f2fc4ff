/*
 * Fluent builder that creates a single Folder in its constructor. Each withX call passes its value
 * straight to the matching Folder setter and returns this, so calls chain. getFolder returns that
 * same instance, so a withX call made after getFolder still changes the Folder already handed out.
 */
package com.ralneza.android.memo.data;

import android.content.Context;

public class FolderBuilder {

    private Context context;
    /**
     * Package-private, so other classes in the data package can reach the Folder being built
     * directly.
     */
    Folder folder;

    public FolderBuilder(Context context) {
        this.context = context;
        folder = new Folder();
    }

    public Folder getFolder() {
        return folder;
    }

    public FolderBuilder withId(int id) {
        folder.setId(id);
        return this;
    }

    public FolderBuilder withTitle(String title) {
        folder.setTitle(title);
        return this;
    }

    public FolderBuilder withPreset(int preset) {
        folder.setPreset(preset);
        return this;
    }

    public FolderBuilder withCreateTime(String createTime) {
        folder.setCreateTime(createTime);
        return this;
    }

    public FolderBuilder withModifyTime(String modifyTime) {
        folder.setModifyTime(modifyTime);
        return this;
    }

    public FolderBuilder withDirty(int dirty) {
        folder.setDirty(dirty);
        return this;
    }

    public FolderBuilder withDeleted(int deleted) {
        folder.setDeleted(deleted);
        return this;
    }
}
