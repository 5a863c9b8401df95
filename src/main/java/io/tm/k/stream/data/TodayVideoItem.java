/*
 * Maps one row of the today_videos SQLite table to a Parcelable object and back. Static helpers
 * create the table and query rows into a list by walking the cursor through a chain of
 * cursor-reading setters. They upsert an item by its video id through a chain of put methods that
 * fill ContentValues, and delete one row or all of them. Instances can also be built from a
 * VideoItem, which stamps the current time as the history time, or passed between components as a
 * Parcel, whose field order must match on both sides.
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

/**
 * Extends TableObject. Its constructor and writeToParcel run first on the parcel path, so its data
 * sits ahead of these fields in every parcel.
 */
public class TodayVideoItem extends TableObject {
    /**
     * Row id from the _id column. It stays 0 until setRowId fills it from a cursor or a caller, so
     * only items read back from the table can be deleted by row.
     */
    private long id;
    private int index;
    private String kind;
    private String etag;
    private String videoId;
    private String channelId;
    private String channelTitle;
    private String channelThumbnail;
    private int channelCategory;
    private String title;
    private String description;
    private String thumbnail;
    private String duration;
    /**
     * Stored unchanged in an integer column; whatever unit the caller supplies is kept as is.
     */
    private long publishedAt;
    /**
     * Set to System.currentTimeMillis when built from a VideoItem, so such items hold milliseconds
     * since the epoch.
     */
    private long historyAt;
    private int viewCount;

    public static final String TABLE_NAME = "today_videos";
    public static final String ROW_ID = "_id";
    public static final String TODAY_VIDEO_ID = "today_video_id";
    public static final String TODAY_INDEX = "today_index";
    public static final String TODAY_KIND = "today_kind";
    public static final String TODAY_ETAG = "today_etag";
    public static final String TODAY_CHANNEL_ID = "today_channel_id";
    public static final String TODAY_CHANNEL_TITLE = "today_channel_title";
    public static final String TODAY_CHANNEL_THUMBNAIL = "today_channel_thumbnail";
    public static final String TODAY_CHANNEL_CATEGORY = "today_channel_category";
    public static final String TODAY_TITLE = "today_title";
    public static final String TODAY_DESCRIPTION = "today_description";
    public static final String TODAY_THUMBNAIL = "today_thumbnail";
    public static final String TODAY_DURATION = "today_duration";
    public static final String TODAY_PUBLISHED_AT = "today_published_at";
    public static final String TODAY_HISTORY_AT = "today_history_at";
    /**
     * The view count lives in a column named today_video_count, so raw SQL or projections must use
     * that name rather than one guessed from the constant.
     */
    public static final String TODAY_VIEW_COUNT = "today_video_count";


    /**
     * Builds and runs the create statement. Only the video id and the history time are not null,
     * and nothing marks the video id unique. Uniqueness therefore rests on
     * insertOrUpdateTodayVideoItem updating before it inserts.
     */
    public static void createTableTodayVideoItems(final SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table ").append(TABLE_NAME).append(" (");
        sb.append(ROW_ID).append(" integer primary key autoincrement, ");
        sb.append(TODAY_VIDEO_ID).append(" text not null, ");
        sb.append(TODAY_INDEX).append(" integer, ");
        sb.append(TODAY_KIND).append(" text, ");
        sb.append(TODAY_ETAG).append(" text, ");
        sb.append(TODAY_CHANNEL_ID).append(" text, ");
        sb.append(TODAY_CHANNEL_TITLE).append(" text, ");
        sb.append(TODAY_CHANNEL_THUMBNAIL).append(" text, ");
        sb.append(TODAY_CHANNEL_CATEGORY).append(" integer, ");
        sb.append(TODAY_TITLE).append(" text, ");
        sb.append(TODAY_DESCRIPTION).append(" text, ");
        sb.append(TODAY_THUMBNAIL).append(" text, ");
        sb.append(TODAY_DURATION).append(" text, ");
        sb.append(TODAY_VIEW_COUNT).append(" integer, ");
        sb.append(TODAY_PUBLISHED_AT).append(" integer, ");
        // This last column also closes the parenthesis, so a new column must be added before it,
        // with its own trailing comma and space.
        sb.append(TODAY_HISTORY_AT).append(" integer not null) ");
        db.execSQL(sb.toString());
    }

    /**
     * Returns the first row whose video id matches, or null when none does. The limit of 1 stops
     * the query at the first duplicate. An error before any row is built also gives null, since
     * the list then comes back empty.
     */
    public static TodayVideoItem getTodayVideoItem(final SQLiteDatabase db, final String videoId) {
        final List<TodayVideoItem> todayVideoItems = getTodayVideoItems(db, null, TODAY_VIDEO_ID + " = ? ", new String[]{videoId}, null, null, null, "1");
        return todayVideoItems.size() > 0 ? todayVideoItems.get(0) : null;
    }

    /**
     * Takes the same arguments as SQLiteDatabase.query, fixed to this table, and turns each row
     * into an item. A null selection returns every row, in the order given by orderBy, or in
     * whatever order SQLite picks when orderBy is null.
     */
    public static List<TodayVideoItem> getTodayVideoItems(final SQLiteDatabase db, final String[] columns, final String selection, final String[] selectionArgs, final String groupBy, final String having, final String orderBy, final String limit) {
        final List<TodayVideoItem> list = new ArrayList<TodayVideoItem>();
        // Try-with-resources closes the cursor on every path, including when a setter throws
        // partway through a row.
        try (Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit)) {
            // On an empty result moveToFirst leaves the cursor after the last row. The loop body
            // then never runs and an empty list is returned.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // Each row gets a fresh item. Every chained setter names its own column, so the
                // order of the calls in the chain does not affect the result.
                list.add(new TodayVideoItem()
                        .setRowId(cursor)
                        .setVideoId(cursor)
                        .setIndex(cursor)
                        .setKind(cursor)
                        .setEtag(cursor)
                        .setChannelId(cursor)
                        .setChannelTitle(cursor)
                        .setChannelThumbnail(cursor)
                        .setChannelCategory(cursor)
                        .setTitle(cursor)
                        .setDescription(cursor)
                        .setThumbnail(cursor)
                        .setDuration(cursor)
                        .setPublishedAt(cursor)
                        .setHistoryAt(cursor)
                        .setViewCount(cursor)
                );
            }
        } catch (final Exception e) {
            // Any exception is printed and swallowed. The caller receives the items built so far,
            // which may be fewer than the matching rows, with no sign of failure.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Writes every field except the row id into ContentValues, then tries an update keyed on the
     * video id and inserts only if no row changed. Leaving the row id out lets SQLite assign _id
     * on insert and keeps the existing _id on update. Returns false only when an exception reaches
     * the catch.
     */
    public static boolean insertOrUpdateTodayVideoItem(final SQLiteDatabase db, final TodayVideoItem todayVideoItem) {
        try {
            final ContentValues values = new ContentValues();
            todayVideoItem
                    .putVideoId(values)
                    .putIndex(values)
                    .putKind(values)
                    .putEtag(values)
                    .putChannelId(values)
                    .putChannelTitle(values)
                    .putChannelThumbnail(values)
                    .putChannelCategory(values)
                    .putTitle(values)
                    .putDescription(values)
                    .putThumbnail(values)
                    .putDuration(values)
                    .putPublishedAt(values)
                    .putHistoryAt(values)
                    .putViewCount(values);
            // update returns the number of rows changed, so 0 means no row has this video id yet.
            // If several rows share the id, all of them are overwritten with the same values.
            if (db.update(TABLE_NAME, values, TODAY_VIDEO_ID + " =? ", new String[]{todayVideoItem.getVideoId()}) == 0) {
                // The null column hack argument can stay null because values always holds at least
                // the video id key, so the insert is never empty.
                db.insert(TABLE_NAME, null, values);
            }
        } catch (final Exception e) {
            // Logs the title and the exception message, not the stack trace, before reporting
            // failure.
            LogUtil.log("DB Insert Error !!!! " + todayVideoItem.getTitle());
            LogUtil.log(e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Deletes by _id, so the item must carry the row id read from the table. An item built from a
     * VideoItem still holds 0, which rows inserted here never receive, so nothing is removed and
     * true is still returned.
     */
    public static boolean deleteTodayVideoItem(final SQLiteDatabase db, final TodayVideoItem todayVideoItem) {
        try {
            // The long row id is concatenated into a string because selection arguments are
            // strings; the integer primary key's affinity lets SQLite compare it numerically.
            db.delete(TABLE_NAME, ROW_ID + " =? ", new String[]{"" + todayVideoItem.getRowId()});
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A null where clause deletes every row but keeps the table and its autoincrement counter, so
     * new rows do not reuse old ids.
     */
    public static boolean deleteAllTodayVideoItems(final SQLiteDatabase db) {
        try {
            db.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Lets Android rebuild items and arrays of items from a Parcel through the parcel constructor.
     */
    public static final Parcelable.Creator<TodayVideoItem> CREATOR = new Parcelable.Creator<TodayVideoItem>() {
        @Override
        public TodayVideoItem createFromParcel(final Parcel parcel) {
            return new TodayVideoItem(parcel);
        }

        @Override
        public TodayVideoItem[] newArray(final int size) {
            return new TodayVideoItem[size];
        }
    };

    /**
     * Empty item used by the query loop before the cursor setters fill it; every field keeps its
     * Java default until set.
     */
    public TodayVideoItem() {
    }

    /**
     * Copies the VideoItem's fields, taking the video and channel ids from getVId and getCId. The
     * row id stays 0 until the item is read back from the table.
     */
    public TodayVideoItem(final VideoItem videoItem) {
        index = videoItem.getIndex();
        kind = videoItem.getKind();
        etag = videoItem.getEtag();
        videoId = videoItem.getVId();
        channelId = videoItem.getCId();
        channelTitle = videoItem.getChannelTitle();
        channelThumbnail = videoItem.getChannelThumbnail();
        channelCategory = videoItem.getChannelCategory();
        title = videoItem.getTitle();
        description = videoItem.getDescription();
        thumbnail = videoItem.getThumbnail();
        duration = videoItem.getDuration();
        publishedAt = videoItem.getPublishedAt();
        // Each conversion stamps the time it happened, and the upsert then writes that time over
        // any stored one for the same video.
        historyAt = System.currentTimeMillis();
        viewCount = videoItem.getViewCount();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the superclass has read
     * its own. Adding or moving a field on only one side would shift every later read.
     */
    public TodayVideoItem(final Parcel parcel) {
        super(parcel);
        id = parcel.readLong();
        index = parcel.readInt();
        kind = parcel.readString();
        etag = parcel.readString();
        videoId = parcel.readString();
        channelId = parcel.readString();
        channelTitle = parcel.readString();
        channelThumbnail = parcel.readString();
        channelCategory = parcel.readInt();
        title = parcel.readString();
        description = parcel.readString();
        thumbnail = parcel.readString();
        duration = parcel.readString();
        publishedAt = parcel.readLong();
        historyAt = parcel.readLong();
        viewCount = parcel.readInt();
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // Superclass data goes first, matching the super(parcel) call at the start of the parcel
        // constructor.
        super.writeToParcel(parcel, flags);
        parcel.writeLong(id);
        parcel.writeInt(index);
        parcel.writeString(kind);
        parcel.writeString(etag);
        parcel.writeString(videoId);
        parcel.writeString(channelId);
        parcel.writeString(channelTitle);
        parcel.writeString(channelThumbnail);
        parcel.writeInt(channelCategory);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(thumbnail);
        parcel.writeString(duration);
        parcel.writeLong(publishedAt);
        parcel.writeLong(historyAt);
        parcel.writeInt(viewCount);
    }

    @Override
    public boolean equals(Object todayVideoItem) {
        // Two items are equal when their video ids match, the key every upsert and lookup uses.
        return todayVideoItem instanceof TodayVideoItem && TextUtils.equals(videoId, ((TodayVideoItem) todayVideoItem).videoId);
    }

    /**
     * Hashes the video id alone, keeping hashCode in step with equals. A null id hashes to 0, and
     * two items with null ids compare equal, since TextUtils.equals treats two nulls as equal.
     */
    @Override
    public int hashCode() {
        return videoId == null ? 0 : videoId.hashCode();
    }

    public long getRowId() {
        return id;
    }

    /**
     * Plain setters return this so calls can be chained, as the query and upsert helpers do.
     */
    public TodayVideoItem setRowId(final long rowId) {
        this.id = rowId;
        return this;
    }

    /**
     * Cursor overloads pass the cursor and a column name to a superclass helper and store what it
     * returns. They are meant for a cursor already positioned on a row, as the query loop
     * provides.
     */
    public TodayVideoItem setRowId(final Cursor cursor) {
        id = l(cursor, ROW_ID);
        return this;
    }

    /**
     * Not part of the upsert chain, which leaves _id to SQLite. Calling it there would write this
     * item's row id, 0 for an unsaved item, into the key column.
     */
    public TodayVideoItem putRowId(final ContentValues values) {
        values.put(ROW_ID, id);
        return this;
    }

    public int getIndex() {
        return index;
    }

    public TodayVideoItem setIndex(final int index) {
        this.index = index;
        return this;
    }

    public TodayVideoItem setIndex(final Cursor cursor) {
        this.index = i(cursor, TODAY_INDEX);
        return this;
    }

    public TodayVideoItem putIndex(final ContentValues values) {
        values.put(TODAY_INDEX, index);
        return this;
    }

    public String getKind() {
        return kind;
    }

    public TodayVideoItem setKind(final String kind) {
        this.kind = kind;
        return this;
    }

    public TodayVideoItem setKind(final Cursor cursor) {
        kind = s(cursor, TODAY_KIND);
        return this;
    }

    public TodayVideoItem putKind(final ContentValues contentValues) {
        contentValues.put(TODAY_KIND, kind);
        return this;
    }

    public String getEtag() {
        return etag;
    }

    public TodayVideoItem setEtag(final String etag) {
        this.etag = etag;
        return this;
    }

    public TodayVideoItem setEtag(final Cursor cursor) {
        this.etag = s(cursor, TODAY_ETAG);
        return this;
    }

    public TodayVideoItem putEtag(final ContentValues values) {
        values.put(TODAY_ETAG, etag);
        return this;
    }

    public String getVideoId() {
        return videoId;
    }

    public TodayVideoItem setVideoId(final String videoId) {
        this.videoId = videoId;
        return this;
    }

    public TodayVideoItem setVideoId(final Cursor cursor) {
        videoId = s(cursor, TODAY_VIDEO_ID);
        return this;
    }

    /**
     * The video id is the key insertOrUpdateTodayVideoItem matches on, and its column is declared
     * not null.
     */
    public TodayVideoItem putVideoId(final ContentValues values) {
        values.put(TODAY_VIDEO_ID, videoId);
        return this;
    }

    public String getChannelId() {
        return channelId;
    }

    public TodayVideoItem setChannelId(final String channelId) {
        this.channelId = channelId;
        return this;
    }

    public TodayVideoItem setChannelId(final Cursor cursor) {
        channelId = s(cursor, TODAY_CHANNEL_ID);
        return this;
    }

    public TodayVideoItem putChannelId(final ContentValues values) {
        values.put(TODAY_CHANNEL_ID, channelId);
        return this;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public TodayVideoItem setChannelTitle(final String channelTitle) {
        this.channelTitle = channelTitle;
        return this;
    }

    public TodayVideoItem setChannelTitle(final Cursor cursor) {
        channelTitle = s(cursor, TODAY_CHANNEL_TITLE);
        return this;
    }

    public TodayVideoItem putChannelTitle(final ContentValues values) {
        values.put(TODAY_CHANNEL_TITLE, channelTitle);
        return this;
    }

    public String getChannelThumbnail() {
        return channelThumbnail;
    }

    public TodayVideoItem setChannelThumbnail(final String channelThumbnail) {
        this.channelThumbnail = channelThumbnail;
        return this;
    }

    public TodayVideoItem setChannelThumbnail(final Cursor cursor) {
        channelThumbnail = s(cursor, TODAY_CHANNEL_THUMBNAIL);
        return this;
    }

    public TodayVideoItem putChannelThumbnail(final ContentValues values) {
        values.put(TODAY_CHANNEL_THUMBNAIL, channelThumbnail);
        return this;
    }

    public int getChannelCategory() {
        return channelCategory;
    }

    /**
     * Kept as an int and stored in an integer column, with no range check here.
     */
    public TodayVideoItem setChannelCategory(final int channelCategory) {
        this.channelCategory = channelCategory;
        return this;
    }

    public TodayVideoItem setChannelCategory(final Cursor cursor) {
        channelCategory = i(cursor, TODAY_CHANNEL_CATEGORY);
        return this;
    }

    public TodayVideoItem putChannelCategory(final ContentValues contentValues) {
        contentValues.put(TODAY_CHANNEL_CATEGORY, channelCategory);
        return this;
    }

    public String getTitle() {
        return title;
    }

    public TodayVideoItem setTitle(final String title) {
        this.title = title;
        return this;
    }

    public TodayVideoItem setTitle(final Cursor cursor) {
        title = s(cursor, TODAY_TITLE);
        return this;
    }

    public TodayVideoItem putTitle(final ContentValues values) {
        values.put(TODAY_TITLE, title);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public TodayVideoItem setDescription(final String description) {
        this.description = description;
        return this;
    }

    public TodayVideoItem setDescription(final Cursor cursor) {
        description = s(cursor, TODAY_DESCRIPTION);
        return this;
    }

    public TodayVideoItem putDescription(final ContentValues values) {
        values.put(TODAY_DESCRIPTION, description);
        return this;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public TodayVideoItem setThumbnail(final String thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    public TodayVideoItem setThumbnail(final Cursor cursor) {
        thumbnail = s(cursor, TODAY_THUMBNAIL);
        return this;
    }

    public TodayVideoItem putThumbnail(final ContentValues values) {
        values.put(TODAY_THUMBNAIL, thumbnail);
        return this;
    }

    public String getDuration() {
        return duration;
    }

    public TodayVideoItem setDuration(final String duration) {
        this.duration = duration;
        return this;
    }

    public TodayVideoItem setDuration(final Cursor cursor) {
        duration = s(cursor, TODAY_DURATION);
        return this;
    }

    public TodayVideoItem putDuration(final ContentValues values) {
        values.put(TODAY_DURATION, duration);
        return this;
    }

    public long getPublishedAt() {
        return publishedAt;
    }

    public TodayVideoItem setPublishedAt(final long publishedAt) {
        this.publishedAt = publishedAt;
        return this;
    }

    public TodayVideoItem setPublishedAt(final Cursor cursor) {
        publishedAt = l(cursor, TODAY_PUBLISHED_AT);
        return this;
    }

    public TodayVideoItem putPublishedAt(final ContentValues values) {
        values.put(TODAY_PUBLISHED_AT, publishedAt);
        return this;
    }

    public long getHistoryAt() {
        return historyAt;
    }

    public TodayVideoItem setHistoryAt(final long historyAt) {
        this.historyAt = historyAt;
        return this;
    }

    public TodayVideoItem setHistoryAt(final Cursor cursor) {
        historyAt = l(cursor, TODAY_HISTORY_AT);
        return this;
    }

    /**
     * Written on every upsert, so updating an existing row replaces its stored history time with
     * this item's.
     */
    public TodayVideoItem putHistoryAt(final ContentValues values) {
        values.put(TODAY_HISTORY_AT, historyAt);
        return this;
    }

    public int getViewCount() {
        return viewCount;
    }

    public TodayVideoItem setViewCount(final int viewCount) {
        this.viewCount = viewCount;
        return this;
    }

    public TodayVideoItem setViewCount(final Cursor cursor) {
        // Reads the today_video_count column named by TODAY_VIEW_COUNT.
        viewCount = i(cursor, TODAY_VIEW_COUNT);
        return this;
    }

    public TodayVideoItem putViewCount(final ContentValues values) {
        values.put(TODAY_VIEW_COUNT, viewCount);
        return this;
    }
}
