/*
 * Pairs a folder id with the number of notes counted for it; FolderSaveHelper.getFolderInfo fills
 * it.
 */
package com.ralneza.android.memo.data;

public class FolderCount {
    private int id;
    private int count;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
