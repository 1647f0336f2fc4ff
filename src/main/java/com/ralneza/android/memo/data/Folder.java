package com.ralneza.android.memo.data;

/**
 * Plain holder for one folder row; FolderBuilder fills it field by field.
 */
public class Folder {
    private int id;
    private String name = null;
    private String label;
    /**
     * noteCount and deletedCount have no setters, so they keep their initial 0 here.
     */
    private int noteCount = 0;
    private int allCount = 0;
    private int deletedCount = 0;
    private String displayName = null;
    private String sortKey = null;
    private int position = 0;
    private int sort = 0;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAllCount(int allCount) {
        this.allCount = allCount;
    }

    public int getNoteCount() {
        return noteCount;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getAllCount() {
        return allCount;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getDeletedCount() {
        return deletedCount;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSortKey() {
        return sortKey;
    }

    public int getPosition() {
        return position;
    }

    public int getSort() {
        return sort;
    }

    public String getLabel() {
        return label;
    }
}
