/*
 * Mutable value object for one folder row: each setter stores its argument as given and each
 * getter returns it, with no checks or conversions in between.
 */
package com.ralneza.android.memo.data;

/**
 * Plain holder for one folder row, a field for each NoteFolderColumns column; FolderBuilder fills
 * it field by field.
 */
public class Folder {
    private int id;
    private String title = null;
    /**
     * No setter assigns sourceId, so getSourceId returns null for every Folder created here.
     */
    private String sourceId;
    /**
     * count and position have no setters, so they keep their initial 0 here.
     */
    private int count = 0;
    private int preset = 0;
    private int position = 0;
    /**
     * createTime and modifyTime are kept as Strings exactly as the caller passes them; Folder
     * neither parses nor formats them.
     */
    private String createTime = null;
    private String modifyTime = null;
    /**
     * dirty and deleted hold whatever int the caller sets; both start at 0, so a Folder built
     * without withDirty or withDeleted reports 0 for each.
     */
    private int dirty = 0;
    private int deleted = 0;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setPreset(int preset) {
        this.preset = preset;
    }

    public int getCount() {
        return count;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setDirty(int dirty) {
        this.dirty = dirty;
    }

    public int getPreset() {
        return preset;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public int getPosition() {
        return position;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public int getDirty() {
        return dirty;
    }

    public int getDeleted() {
        return deleted;
    }

    public String getSourceId() {
        return sourceId;
    }
}
