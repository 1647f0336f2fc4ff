/*
 * Serializable holder for one note's fields. NoteBuilder and NoteSaveHelper.fromCursor fill it,
 * and NoteSaveHelper.toContentValues turns it back into column values. Every non-transient field,
 * selected included, is written when an instance is serialized. With no serialVersionUID declared,
 * Java derives one from the class shape, so adding or removing fields breaks reading instances
 * serialized before the change.
 */
package com.ralneza.android.memo.data;

import java.io.Serializable;

public class Note implements Serializable {
    /**
     * Neither toContentValues nor fromCursor touches id. searchNotes and queryNotesByFolder set it
     * from ID_COLUMN after calling fromCursor.
     */
    private int id;
    /**
     * Kept as a String, but mergeNotes parses it with Long.parseLong, so any note that passes
     * through a search merge must hold a decimal long here. NoteBuilder.withModifiedDate stores
     * one via String.valueOf.
     */
    private String modifiedDate;
    private String title = null;
    private String content = null;
    /**
     * Int fields start at 0, and toContentValues writes 0 for any of them whose setter was never
     * called.
     */
    private int type = 0;
    /**
     * The String fields start as null, and toContentValues passes a null through as a NULL column
     * value.
     */
    private String imagePath = null;
    private String audioPath = null;
    private String videoPath = null;
    private int fontSize = 0;
    private int alignment = 0;
    private int priority = 0;
    private String createdDate;
    private String location;
    private String tag;
    private String reminder = null;
    private String repeatRule = null;
    private int encrypted = 0;
    private int pinned = 0;
    private int deleted = 0;
    private int synced = 0;
    private int favorite = 0;
    private int archived = 0;
    private String thumbnail = null;
    private int width = 0;
    private String extra = null;
    private int version = 0;
    /**
     * selected is not mapped by toContentValues or fromCursor, so it lives only in memory and in
     * serialized instances; each new Note starts unselected.
     */
    private boolean selected = false;

    public int getVersion() {
        return version;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getTitle() {
        return title;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setImagePath(String path) {
        imagePath = path;
    }

    public String getContent() {
        return content;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setAudioPath(String path) {
        audioPath = path;
    }

    public int getType() {
        return type;
    }

    public void setEncrypted(int encrypted) {
        this.encrypted = encrypted;
    }

    public void setVideoPath(String path) {
        videoPath = path;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setPinned(int pinned) {
        this.pinned = pinned;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setDeleted(int isDeleted) {
        deleted = isDeleted;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setSynced(int isSynced) {
        synced = isSynced;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public void setReminder(String reminder) {
        this.reminder = reminder;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setArchived(int archived) {
        this.archived = archived;
    }

    public void setRepeatRule(String repeatRule) {
        this.repeatRule = repeatRule;
    }

    public int getPriority() {
        return priority;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getLocation() {
        return location;
    }

    public String getTag() {
        return tag;
    }

    public String getReminder() {
        return reminder;
    }

    public String getRepeatRule() {
        return repeatRule;
    }

    public int getEncrypted() {
        return encrypted;
    }

    public int getPinned() {
        return pinned;
    }

    public int getDeleted() {
        return deleted;
    }

    public int getSynced() {
        return synced;
    }

    public int getFavorite() {
        return favorite;
    }

    public int getArchived() {
        return archived;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getWidth() {
        return width;
    }

    public String getExtra() {
        return extra;
    }
}
