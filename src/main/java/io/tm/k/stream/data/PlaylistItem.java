/*
 * Maps rows of the playlist table to PlaylistItem objects and back, and carries them between
 * Android components as Parcelables. Static methods create the table and query it, mapping each
 * cursor row through the chained setX(Cursor) setters, and save an item through the chained
 * putX(ContentValues) methods. The playlist id is the item's identity throughout: the column is
 * unique and not null, saves and deletes match on it, and equals and hashCode compare only it.
 * Playlists whose pid holds the text app_local form the set that getLocalPlaylistItems returns.
 */
package io.tm.k.stream.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.tm.k.stream.common.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlaylistItem extends TableObject {
    public static final String TABLE_NAME  = "playlist";
    public static final String ROW_ID = "_id";
    public static final String PLAYLIST_ID  = "playlist_id";
    public static final String PLAYLIST_TITLE  = "playlist_title";
    public static final String PLAYLIST_PID  = "playlist_pid";
    public static final String PLAYLIST_CATEGORY  = "playlist_category";
    public static final String PLAYLIST_THUMBNAIL  = "playlist_thumbnail";
    public static final String PLAYLIST_URL  = "playlist_url";
    public static final String PLAYLIST_INFO  = "playlist_info";
    public static final String PLAYLIST_AT = "playlist_at";
    public static final String PLAYLIST_DESCRIPTION = "playlist_description";
    public static final String PLAYLIST_AT_CREATE = "playlist_at_create";
    public static final String PLAYLIST_AT_UPDATE = "playlist_at_update";
    public static final String PLAYLIST_VIDEO_COUNT = "playlist_video_count";

    /**
     * Rebuilds an item through the parcel constructor, so fields come back in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<PlaylistItem> CREATOR = new Parcelable.Creator<PlaylistItem>() {
        @Override
        public PlaylistItem createFromParcel(Parcel in) {
            return new PlaylistItem(in);
        }

        @Override
        public PlaylistItem[] newArray(int size) {
            return new PlaylistItem[size];
        }
    };

    /**
     * playlist_id is not null and unique, so the database itself rejects a second row with the
     * same id or a row with none. The other columns accept null.
     */
    public static void createTablePlaylist(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + TABLE_NAME + " (");
        sb.append(ROW_ID + " integer primary key autoincrement, ");
        sb.append(PLAYLIST_ID + " text not null unique, ");
        sb.append(PLAYLIST_PID + " text, ");
        sb.append(PLAYLIST_TITLE + " text, ");
        sb.append(PLAYLIST_CATEGORY + " text, ");
        sb.append(PLAYLIST_THUMBNAIL + " text, ");
        sb.append(PLAYLIST_VIDEO_COUNT + " integer, ");
        sb.append(PLAYLIST_URL + " text, ");
        sb.append(PLAYLIST_INFO + " text, ");
        sb.append(PLAYLIST_DESCRIPTION + " text, ");
        sb.append(PLAYLIST_AT + " integer, ");
        sb.append(PLAYLIST_AT_CREATE + " integer, ");
        sb.append(PLAYLIST_AT_UPDATE + " integer) ");
        db.execSQL(sb.toString());
    }

    public static PlaylistItem getPlaylistItem(SQLiteDatabase db, String _playlistId) {
        // Because ids are unique, the limit of one returns the only match. Returns null when the
        // id is not stored.
        List<PlaylistItem> items = getPlaylistItems(db, null, PLAYLIST_ID + " = ?", new String[]{_playlistId} , null, null, null, "1");
        return (items.size() > 0) ? items.get(0) : null;
    }

    /**
     * Returns true when at least one stored playlist already has exactly this title. Every
     * matching row is loaded just to test for one. A null title becomes the text "null" through
     * the concatenation, so it matches only a playlist literally titled that.
     */
    public static boolean checkDuplicateTitle(SQLiteDatabase db, String _title) {
        List<PlaylistItem> items = getPlaylistItems(db, null, PLAYLIST_TITLE + " = ?", new String[]{_title + ""} , null, null, null, null);
        if (items != null && items.size() > 0) {
            return true;
        }
        return false;
    }

    public static List<PlaylistItem> getLocalPlaylistItems(SQLiteDatabase db) {
        // A playlist is found here only if its pid was set to exactly app_local before it was
        // saved.
        return getPlaylistItems(db, null, PLAYLIST_PID + " = ?", new String[]{"app_local"} , null, null, null, null);
    }

    public static List<PlaylistItem> getPlaylistItemsByCategory(SQLiteDatabase db, String _category) {
        // No ordering is given, so rows come back in whatever order SQLite returns. A null
        // category becomes the text "null", as in checkDuplicateTitle.
        return getPlaylistItems(db, null, PLAYLIST_CATEGORY + " = ?", new String[]{_category + ""} , null, null, null, null);
    }

    public static List<PlaylistItem> getPlaylistItems(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        List<PlaylistItem> playlistItems = new ArrayList<>();
        // The cursor is closed by try-with-resources. Exceptions are printed and swallowed, so the
        // result is the rows mapped before a failure or an empty list, never null.
        try (Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each setter reads one column of the current row and returns the item, so the
                // chain builds one filled PlaylistItem per row.
                PlaylistItem item = (new PlaylistItem())
                        .setRowId(cursor)
                        .setPlaylistId(cursor)
                        .setPId(cursor)
                        .setTitle(cursor)
                        .setCategory(cursor)
                        .setThumbnail(cursor)
                        .setVideoCount(cursor)
                        .setUrl(cursor)
                        .setInfo(cursor)
                        .setDescription(cursor)
                        .setAt(cursor)
                        .setCreateAt(cursor)
                        .setUpdateAt(cursor);

                playlistItems.add(item);

                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return playlistItems;
    }

    public static boolean insertOrUpdatePlaylistItem(SQLiteDatabase db, PlaylistItem playlistItem) {
        try {
            ContentValues values = new ContentValues();
            // Every column except _id is put, so an update leaves the row id alone and an insert
            // lets autoincrement assign it.
            playlistItem
                    .putPlaylistId(values)
                    .putPId(values)
                    .putTitle(values)
                    .putCategory(values)
                    .putThumbnail(values)
                    .putVideoCount(values)
                    .putUrl(values)
                    .putInfo(values)
                    .putDescription(values)
                    .putAt(values)
                    .putCreateAt(values)
                    .putUpdateAt(values);

            // Update by playlist id first, and insert only when no row matched. The update
            // overwrites every column, create time included. For example, saving a newly built
            // item for an existing id with createAt 0 replaces the stored create time with 0, so
            // callers that want to keep it must copy it from the stored item.
            long updated = db.update(PlaylistItem.TABLE_NAME, values, PLAYLIST_ID +" =? ", new String[]{ playlistItem.getPlaylistId() });
            if (updated == 0) {
                db.insert(PlaylistItem.TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            // Logs the title rather than the id, and reports failure as false instead of throwing.
            LogUtil.log("DB Insert Error !!!! " + playlistItem.getTitle());
            LogUtil.log(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Deletes by playlist id, not by row id as KeywordItem does, so an item with only
     * setPlaylistId called is enough. True means no exception was thrown, not that a row existed.
     */
    public static boolean deletePlaylistItem(SQLiteDatabase db, PlaylistItem playlistItem) {
        try {
            db.delete(TABLE_NAME, PLAYLIST_ID + " = ?", new String[]{ playlistItem.getPlaylistId() });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same as the item form, but takes the playlist id directly.
     */
    public static boolean deletePlaylistItem(SQLiteDatabase db, String playlistId) {
        try {
            db.delete(TABLE_NAME, PLAYLIST_ID + " = ?", new String[]{ playlistId });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A null where clause removes every playlist row but keeps the table.
     */
    public static boolean deleteAllPlaylistItems(SQLiteDatabase db) {
        try {
            db.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private long id;
    /**
     * The item's identity: the key for saves and deletes, and the only field that equals and
     * hashCode look at.
     */
    private String playlistId;
    private String pId;
    private String title;
    private String category;
    private String thumbnail;
    private int videoCount;
    private String url;
    private String info;
    private String description;
    /**
     * at, createAt and updateAt are three separate stored times, each written back as it is on
     * every save. Nothing here sets them automatically.
     */
    private long at;
    private long createAt;
    private long updateAt;

    public PlaylistItem() {
    }

    /**
     * Reads the parent's state first, then the fields in exactly the order writeToParcel writes
     * them. Changing one order without the other swaps fields of the same type.
     */
    public PlaylistItem(Parcel in) {
        super(in);
        id = in.readLong();
        playlistId = in.readString();
        pId = in.readString();
        title = in.readString();
        category = in.readString();
        thumbnail = in.readString();
        videoCount = in.readInt();
        url = in.readString();
        info = in.readString();
        description = in.readString();
        at = in.readLong();
        createAt = in.readLong();
        updateAt = in.readLong();
    }

    public PlaylistItem(JSONObject json){

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeString(playlistId);
        dest.writeString(pId);
        dest.writeString(title);
        dest.writeString(category);
        dest.writeString(thumbnail);
        dest.writeInt(videoCount);
        dest.writeString(url);
        dest.writeString(info);
        dest.writeString(description);
        dest.writeLong(at);
        dest.writeLong(createAt);
        dest.writeLong(updateAt);
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal when their playlist ids match, whatever their other fields or row
        // ids. TextUtils.equals also counts two null ids as equal, so a list lookup still finds a
        // playlist that was fetched again with a changed title or count.
        if(o instanceof PlaylistItem){
            return TextUtils.equals(this.playlistId, ((PlaylistItem)o).playlistId);
        }else{
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, with 0 for a null id, so equal items
        // always share a hash and work as keys in hash-based collections.
        return playlistId == null ? 0 : playlistId.hashCode();
    }

    public long getRowId() {
        return id;
    }

    public PlaylistItem setRowId(Cursor c) {
        id = l(c, ROW_ID);
        return this;
    }

    public PlaylistItem setRowId(long _id) {
        id = _id;
        return this;
    }

    public PlaylistItem putRowId(ContentValues v) {
        v.put(ROW_ID, id);
        return this;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public PlaylistItem setPlaylistId(String _playlistId) {
        playlistId = _playlistId;
        return this;
    }

    public PlaylistItem setPlaylistId(Cursor c) {
        playlistId = s(c, PLAYLIST_ID);
        return this;
    }

    public PlaylistItem putPlaylistId(ContentValues v) {
        v.put(PLAYLIST_ID, playlistId);
        return this;
    }

    public String getPId() {
        return pId;
    }

    public PlaylistItem setPId(String _pId) {
        pId = _pId;
        return this;
    }

    public PlaylistItem setPId(Cursor c) {
        pId = s(c, PLAYLIST_PID);
        return this;
    }

    public PlaylistItem putPId(ContentValues v) {
        v.put(PLAYLIST_PID, pId);
        return this;
    }

    public String getTitle() {
        return title;
    }

    public PlaylistItem setTitle(String _title) {
        title = _title;
        return this;
    }

    public PlaylistItem setTitle(Cursor c) {
        title = s(c, PLAYLIST_TITLE);
        return this;
    }

    public PlaylistItem putTitle(ContentValues v) {
        v.put(PLAYLIST_TITLE, title);
        return this;
    }

    public String getCategory() {
        return category;
    }

    public PlaylistItem setCategory(String _category) {
        category = _category;
        return this;
    }

    public PlaylistItem setCategory(Cursor c) {
        category = s(c, PLAYLIST_CATEGORY);
        return this;
    }

    public PlaylistItem putCategory(ContentValues v) {
        v.put(PLAYLIST_CATEGORY, category);
        return this;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public PlaylistItem setThumbnail(String _thumbnail) {
        thumbnail = _thumbnail;
        return this;
    }

    public PlaylistItem setThumbnail(Cursor c) {
        thumbnail = s(c, PLAYLIST_THUMBNAIL);
        return this;
    }

    public PlaylistItem putThumbnail(ContentValues v) {
        v.put(PLAYLIST_THUMBNAIL, thumbnail);
        return this;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public PlaylistItem setVideoCount(int _videoCount) {
        videoCount = _videoCount;
        return this;
    }

    public PlaylistItem setVideoCount(Cursor c) {
        videoCount = i(c, PLAYLIST_VIDEO_COUNT);
        return this;
    }

    public PlaylistItem putVideoCount(ContentValues v) {
        v.put(PLAYLIST_VIDEO_COUNT, videoCount);
        return this;
    }

    public String getUrl() {
        return url;
    }

    public PlaylistItem setUrl(String _url) {
        url = _url;
        return this;
    }

    public PlaylistItem setUrl(Cursor c) {
        url = s(c, PLAYLIST_URL);
        return this;
    }

    public PlaylistItem putUrl(ContentValues v) {
        v.put(PLAYLIST_URL, url);
        return this;
    }

    public String getInfo() {
        return info;
    }

    public PlaylistItem setInfo(String _info) {
        info = _info;
        return this;
    }

    public PlaylistItem setInfo(Cursor c) {
        info = s(c, PLAYLIST_INFO);
        return this;
    }

    public PlaylistItem putInfo(ContentValues v) {
        v.put(PLAYLIST_INFO, info);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public PlaylistItem setDescription(String _description) {
        description = _description;
        return this;
    }

    public PlaylistItem setDescription(Cursor c) {
        description = s(c, PLAYLIST_DESCRIPTION);
        return this;
    }

    public PlaylistItem putDescription(ContentValues v) {
        v.put(PLAYLIST_DESCRIPTION, description);
        return this;
    }

    public long getAt() {
        return at;
    }

    public PlaylistItem setAt(long _at) {
        at = _at;
        return this;
    }

    public PlaylistItem setAt(Cursor c) {
        at = l(c, PLAYLIST_AT);
        return this;
    }

    public PlaylistItem putAt(ContentValues v) {
        v.put(PLAYLIST_AT, at);
        return this;
    }

    public long getCreateAt() {
        return createAt;
    }

    public PlaylistItem setCreateAt(long _at) {
        createAt = _at;
        return this;
    }

    public PlaylistItem setCreateAt(Cursor c) {
        createAt = l(c, PLAYLIST_AT_CREATE);
        return this;
    }

    public PlaylistItem putCreateAt(ContentValues v) {
        v.put(PLAYLIST_AT_CREATE, createAt);
        return this;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public PlaylistItem setUpdateAt(long _at) {
        updateAt = _at;
        return this;
    }

    public PlaylistItem setUpdateAt(Cursor c) {
        updateAt = l(c, PLAYLIST_AT_UPDATE);
        return this;
    }

    public PlaylistItem putUpdateAt(ContentValues v) {
        v.put(PLAYLIST_AT_UPDATE, updateAt);
        return this;
    }
}
