package com.ralneza.android.memo.data;

import android.content.Context;

/**
 * Builds one Folder in place; the stored context is not read by any method here.
 */
public class FolderBuilder {

    private Context context;
    Folder folder;

    public FolderBuilder(Context context) {
        this.context = context;
        folder = new Folder();
    }

    /**
     * Returns the live instance, so later with* calls still change a folder already handed out.
     */
    public Folder getFolder() {
        return folder;
    }

    public FolderBuilder withId(int id) {
        folder.setId(id);
        return this;
    }

    public FolderBuilder withName(String name) {
        folder.setName(name);
        return this;
    }

    public FolderBuilder withAllCount(int allCount) {
        folder.setAllCount(allCount);
        return this;
    }

    public FolderBuilder withDisplayName(String displayName) {
        folder.setDisplayName(displayName);
        return this;
    }

    public FolderBuilder withSortKey(String sortKey) {
        folder.setSortKey(sortKey);
        return this;
    }

    public FolderBuilder withPosition(int position) {
        folder.setPosition(position);
        return this;
    }

    public FolderBuilder withSort(int sort) {
        folder.setSort(sort);
        return this;
    }
}
