/*
 * Maps one video record between an SQLite table, Android Parcels, a JSON object and another item
 * type. Static methods create the table, read query rows into objects, and update, insert or
 * delete rows keyed on the videos_id column. Each field has a plain setter, a Cursor setter and a
 * put method into ContentValues, and all of them return this so they chain. Reading a row chains
 * every Cursor setter, and writing one chains every put method except the row id. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. Equality rests on
 * videoId and vId together.
 */
package io.tm.k.stream.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.tm.k.stream.common.LogUtil;
import io.tm.k.stream.common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Holds one row of the videos table. The base class TableObject also takes part in parcelling,
 * since both the Parcel constructor and writeToParcel call super first.
 */
public class VideoItem extends TableObject {
    /**
     * Database row id from the _id column. It stays 0 until it is read from a cursor or set
     * directly, and insertOrUpdateVideoItem never writes it, so the table assigns it.
     */
    private long id;
    /**
     * Key of the row. It is stored in videos_id, which is not null and unique, and every lookup,
     * update and single-item delete uses it.
     */
    private String videoId;
    /**
     * Second id, kept apart from videoId. It is filled from the JSON video_id key and from the
     * source item in the TodayVideoItem constructor, and equality uses it together with videoId.
     */
    private String vId;
    private String playlistId;
    private String pId;
    private String playlistTitle;
    private String playlistThumbnail;
    private String channelId;
    private String cId;
    private String channelTitle;
    private String channelThumbnail;
    /**
     * Stored in an integer column and parcelled as an int.
     */
    private int channelCategory;
    private String title;
    private String description;
    private String thumbnail;
    private String duration;
    /**
     * Stored in an integer column and read and parcelled as a long, so values wider than an int
     * survive every round trip.
     */
    private long publishedAt;
    private long historyAt;
    private int viewCount;
    /**
     * Ordering key: getVideoItemsByPlaylist sorts on its column in ascending order.
     */
    private int index;
    private String kind;
    private String etag;

    /**
     * Column and table names shared by createTableVideos, the Cursor setters and the put methods.
     * Renaming one here changes all three, but a table that already exists keeps its old column
     * names.
     */
    public static final String TABLE_NAME = "videos";
    public static final String ROW_ID = "_id";
    public static final String VIDEOS_ID = "videos_id";
    public static final String VIDEOS_V_ID = "videos_v_id";
    public static final String VIDEOS_PLAYLIST_ID = "videos_playlist_id";
    public static final String VIDEOS_P_ID = "videos_p_id";
    public static final String VIDEOS_PLAYLIST_TITLE = "videos_playlist_title";
    public static final String VIDEOS_PLAYLIST_THUMBNAIL = "videos_playlist_thumbnail";
    public static final String VIDEOS_CHANNEL_ID = "videos_channel_id";
    public static final String VIDEOS_C_ID = "videos_c_id";
    public static final String VIDEOS_CHANNEL_TITLE = "videos_channel_title";
    public static final String VIDEOS_CHANNEL_THUMBNAIL = "videos_channel_thumbnail";
    public static final String VIDEOS_CHANNEL_CATEGORY = "videos_channel_category";
    public static final String VIDEOS_TITLE = "videos_title";
    public static final String VIDEOS_DESCRIPTION = "videos_description";
    public static final String VIDEOS_THUMBNAIL = "videos_thumbnail";
    public static final String VIDEOS_DURATION = "videos_duration";
    public static final String VIDEOS_PUBLISHED_AT = "videos_published_at";
    public static final String VIDEOS_HISTORY_AT = "videos_history_at";
    public static final String VIDEOS_VIEW_COUNT = "videos_view_count";
    public static final String VIDEOS_INDEX = "videos_index";
    public static final String VIDEOS_KIND = "videos_kind";
    public static final String VIDEOS_ETAG = "videos_etag";

    /**
     * Runs a single CREATE TABLE with no IF NOT EXISTS, so execSQL throws if the table already
     * exists. The _id column autoincrements, and videos_id is the not-null unique key that the
     * upsert relies on.
     */
    public static void createTableVideos(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + TABLE_NAME + " (");
        sb.append(ROW_ID + " integer primary key autoincrement, ");
        sb.append(VIDEOS_ID + " text not null unique, ");
        sb.append(VIDEOS_V_ID + " text, ");
        sb.append(VIDEOS_PLAYLIST_ID + " text, ");
        sb.append(VIDEOS_P_ID + " text, ");
        sb.append(VIDEOS_PLAYLIST_TITLE + " text, ");
        sb.append(VIDEOS_PLAYLIST_THUMBNAIL + " text, ");
        sb.append(VIDEOS_CHANNEL_ID + " text, ");
        sb.append(VIDEOS_C_ID + " text, ");
        sb.append(VIDEOS_CHANNEL_TITLE + " text, ");
        sb.append(VIDEOS_CHANNEL_THUMBNAIL + " text, ");
        sb.append(VIDEOS_CHANNEL_CATEGORY + " integer, ");
        sb.append(VIDEOS_TITLE + " text, ");
        sb.append(VIDEOS_DESCRIPTION + " text, ");
        sb.append(VIDEOS_THUMBNAIL + " text, ");
        sb.append(VIDEOS_DURATION + " text, ");
        sb.append(VIDEOS_PUBLISHED_AT + " integer, ");
        sb.append(VIDEOS_HISTORY_AT + " integer, ");
        sb.append(VIDEOS_VIEW_COUNT + " integer, ");
        sb.append(VIDEOS_INDEX + " integer, ");
        sb.append(VIDEOS_KIND + " text, ");
        sb.append(VIDEOS_ETAG + " text) ");
        db.execSQL(sb.toString());
    }

    /**
     * Looks up by videos_id with a limit of "1". It returns null when no row matches, and also
     * when the query failed, because getVideoItems then returns an empty list.
     */
    public static VideoItem getVideoItem(SQLiteDatabase db, final String id) {
        List<VideoItem> list = getVideoItems(db, null, VIDEOS_ID + " = ?", new String[]{id}, null, null, null, "1");
        return list.size() > 0 ? list.get(0) : null;
    }

    public static List<VideoItem> getVideoItemsByPlaylist(SQLiteDatabase db, final String id) {
        // Sorts on the literal videos_index, which is the same name as VIDEOS_INDEX. A playlist
        // with no rows gives an empty list, not null.
        return getVideoItems(db, null, VIDEOS_PLAYLIST_ID + " = ?", new String[]{id + ""}, null, null, "videos_index ASC", null);
    }

    /**
     * Passes its arguments straight to SQLiteDatabase.query and turns each row into a VideoItem by
     * chaining one Cursor setter per column. A null selection returns every row, and limit is a
     * string such as "1".
     */
    public static List<VideoItem> getVideoItems(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        List<VideoItem> items = new ArrayList<>();
        // try-with-resources closes the cursor on both the normal path and the exception path.
        try (Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit)) {
            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs and an empty list comes back.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Each setter reads its own named column, so their order in this chain does not
                // change the result. Every column of the table has one setter here.
                VideoItem item = new VideoItem()
                        .setRowId(c)
                        .setVideoId(c)
                        .setVId(c)
                        .setPlaylistId(c)
                        .setPId(c)
                        .setPlaylistTitle(c)
                        .setPlaylistThumbnail(c)
                        .setChannelId(c)
                        .setCId(c)
                        .setChannelTitle(c)
                        .setChannelThumbnail(c)
                        .setChannelCategory(c)
                        .setTitle(c)
                        .setThumbnail(c)
                        .setDescription(c)
                        .setDuration(c)
                        .setPublishedAt(c)
                        .setHistoryAt(c)
                        .setViewCount(c)
                        .setIndex(c)
                        .setKind(c)
                        .setEtag(c);
                items.add(item);
                c.moveToNext();
            }
        } catch (Exception e) {
            // Any failure, even one partway through the rows, is only printed. The caller gets the
            // items built so far, possibly none, and cannot tell a failure from an empty result.
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Upsert keyed on videoId. It writes every column except _id, first as an UPDATE of the row
     * with the same videos_id and then, only if no row matched, as an INSERT.
     */
    public static boolean insertOrUpdateVideoItem(SQLiteDatabase db, VideoItem item) {
        try {
            ContentValues values = new ContentValues();
            // The row id is left out of the values. An update therefore keeps the row's existing
            // _id, and an insert gets a new autoincrement one.
            item.putVideoId(values)
                    .putVId(values)
                    .putPlaylistId(values)
                    .putPId(values)
                    .putPlaylistTitle(values)
                    .putPlaylistThumbnail(values)
                    .putChannelId(values)
                    .putCId(values)
                    .putChannelTitle(values)
                    .putChannelThumbnail(values)
                    .putChannelCategory(values)
                    .putTitle(values)
                    .putThumbnail(values)
                    .putDescription(values)
                    .putDuration(values)
                    .putPublishedAt(values)
                    .putHistoryAt(values)
                    .putViewCount(values)
                    .putIndex(values)
                    .putKind(values)
                    .putEtag(values);
            // The returned count of changed rows decides the branch below. With the unique key it
            // can only be 0 or 1.
            int updated = db.update(TABLE_NAME, values, VIDEOS_ID + " =? ", new String[]{item.getVideoId()});
            // Zero means no row with this videos_id exists yet, so the same values go in as a new
            // row. Together with the unique constraint this keeps at most one row per videoId.
            if (updated == 0) {
                db.insert(TABLE_NAME, null, values);
            }
            return true;
        } catch (Exception e) {
            LogUtil.log("DB Insert Error !!!! " + item.getTitle());
            LogUtil.log(e.getMessage());
            return false;
        }
    }

    /**
     * Deletes the row whose videos_id equals the item's videoId. A true result only means no
     * exception was thrown, so it is also true when nothing matched.
     */
    public static boolean deleteVideoItem(SQLiteDatabase db, VideoItem item) {
        try {
            db.delete(TABLE_NAME, VIDEOS_ID + " = ?", new String[]{item.getVideoId()});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same as the overload above, but it takes the videos_id value directly, so no item has to be
     * built first.
     */
    public static boolean deleteVideoItem(SQLiteDatabase db, String videosId) {
        try {
            db.delete(TABLE_NAME, VIDEOS_ID + " = ?", new String[]{videosId});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes every row of one playlist, matched by videos_playlist_id. It returns true even when
     * the playlist had no rows.
     */
    public static boolean deleteVideoItemsByPlaylist(SQLiteDatabase db, String playlistId) {
        try {
            db.delete(TABLE_NAME, VIDEOS_PLAYLIST_ID + " = ?", new String[]{playlistId});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null where clause deletes every row but keeps the table, and its autoincrement counter, in
     * place.
     */
    public static boolean deleteAllVideoItems(SQLiteDatabase db) {
        try {
            db.delete(TABLE_NAME, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Empty item that getVideoItems fills column by column from the cursor.
     */
    public VideoItem() {
    }

    /**
     * Copies the shared fields from a TodayVideoItem, whose video and channel ids are the YouTube
     * ones (vId, cId). Row id, videoId, channelId, playlist fields and pId are not copied and stay
     * at null or 0.
     */
    public VideoItem(TodayVideoItem item) {
        setIndex(item.getIndex());
        setKind(item.getKind());
        setEtag(item.getEtag());
        // With videoId left null, the item cannot be stored by insertOrUpdateVideoItem until
        // setVideoId gives it a key.
        setVId(item.getVideoId());
        setCId(item.getChannelId());
        setChannelTitle(item.getChannelTitle());
        setChannelThumbnail(item.getChannelThumbnail());
        setChannelCategory(item.getChannelCategory());
        setTitle(item.getTitle());
        setDescription(item.getDescription());
        setThumbnail(item.getThumbnail());
        setDuration(item.getDuration());
        setPublishedAt(item.getPublishedAt());
        setHistoryAt(item.getHistoryAt());
        setViewCount(item.getViewCount());
    }

    /**
     * Fills only vId, title, thumbnail and duration, from the keys video_id, title, thumbnail and
     * duration. Every other field keeps its default, so videoId stays null and the item needs one
     * before it goes into the not-null key column.
     */
    public VideoItem(JSONObject ob) {
        setVId(Util.optString(ob, "video_id"));
        setTitle(Util.optString(ob, "title"));
        setThumbnail(Util.optString(ob, "thumbnail"));
        setDuration(Util.optString(ob, "duration"));
    }

    /**
     * Reads the base class first, then each field in the order writeToParcel wrote it. Parcel
     * reads go by position, not by name, so a field added or moved on only one side shifts every
     * later value.
     */
    public VideoItem(Parcel in) {
        super(in);
        id = in.readLong();
        videoId = in.readString();
        vId = in.readString();
        playlistId = in.readString();
        pId = in.readString();
        playlistTitle = in.readString();
        playlistThumbnail = in.readString();
        channelId = in.readString();
        cId = in.readString();
        channelTitle = in.readString();
        channelThumbnail = in.readString();
        channelCategory = in.readInt();
        title = in.readString();
        description = in.readString();
        thumbnail = in.readString();
        duration = in.readString();
        publishedAt = in.readLong();
        historyAt = in.readLong();
        viewCount = in.readInt();
        index = in.readInt();
        kind = in.readString();
        etag = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the base class first to match the super(in) call. Each write type (long, string,
        // int) must line up with the read in the Parcel constructor; channelCategory, viewCount
        // and index are ints, and the two timestamps are longs.
        super.writeToParcel(out, flags);
        out.writeLong(id);
        out.writeString(videoId);
        out.writeString(vId);
        out.writeString(playlistId);
        out.writeString(pId);
        out.writeString(playlistTitle);
        out.writeString(playlistThumbnail);
        out.writeString(channelId);
        out.writeString(cId);
        out.writeString(channelTitle);
        out.writeString(channelThumbnail);
        out.writeInt(channelCategory);
        out.writeString(title);
        out.writeString(description);
        out.writeString(thumbnail);
        out.writeString(duration);
        out.writeLong(publishedAt);
        out.writeLong(historyAt);
        out.writeInt(viewCount);
        out.writeInt(index);
        out.writeString(kind);
        out.writeString(etag);
    }

    /**
     * Equality looks at the row id (videoId) and the YouTube id (vId), so List.contains, indexOf
     * and remove match on the video, not on its index.
     */
    @Override
    public boolean equals(Object obj) {
        // TextUtils.equals treats two nulls as equal, so two items whose ids are both null compare
        // equal. Objects of any other type give false.
        if(obj instanceof VideoItem) {
            return TextUtils.equals(videoId, ((VideoItem) obj).videoId) && TextUtils.equals(vId, ((VideoItem) obj).vId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal items land in the same bucket
        // of a HashMap or HashSet. Null ids hash without error.
        return Objects.hash(videoId, vId);
    }

    /**
     * Creator that Parcelable needs. createFromParcel delegates to the Parcel constructor, and
     * newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    public long getRowId() {
        return id;
    }

    /**
     * Reads the _id column, which the rows from getVideoItems include when its columns argument is
     * null.
     */
    public VideoItem setRowId(Cursor c) {
        this.id = l(c, ROW_ID);
        return this;
    }

    /**
     * Sets the row id in memory only; no database call is made.
     */
    public VideoItem setRowId(long rowId) {
        this.id = rowId;
        return this;
    }

    /**
     * Puts _id into the values. The upsert chain does not call it, so an explicit row id is
     * written only by a caller that adds this itself.
     */
    public VideoItem putRowId(ContentValues v) {
        v.put(ROW_ID, id);
        return this;
    }

    public String getVideoId() {
        return videoId;
    }

    /**
     * Changing videoId changes equals and hashCode. Do not change it while the item is a key in a
     * hash-based collection.
     */
    public VideoItem setVideoId(String videoId) {
        this.videoId = videoId;
        return this;
    }

    public VideoItem setVideoId(Cursor c) {
        this.videoId = s(c, VIDEOS_ID);
        return this;
    }

    /**
     * Writes the unique key column. The same value also drives the WHERE clause of the upsert, so
     * both must agree for an update to find its row.
     */
    public VideoItem putVideoId(ContentValues v) {
        v.put(VIDEOS_ID, videoId);
        return this;
    }

    public String getVId() {
        return vId;
    }

    /**
     * vId also takes part in equals and hashCode, so the same rule about hash-based collections
     * applies as for videoId.
     */
    public VideoItem setVId(String vId) {
        this.vId = vId;
        return this;
    }

    public VideoItem setVId(Cursor c) {
        this.vId = s(c, VIDEOS_V_ID);
        return this;
    }

    public VideoItem putVId(ContentValues v) {
        v.put(VIDEOS_V_ID, vId);
        return this;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public VideoItem setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
        return this;
    }

    /**
     * Playlist id read here is the value that getVideoItemsByPlaylist and
     * deleteVideoItemsByPlaylist match on.
     */
    public VideoItem setPlaylistId(Cursor c) {
        this.playlistId = s(c, VIDEOS_PLAYLIST_ID);
        return this;
    }

    public VideoItem putPlaylistId(ContentValues v) {
        v.put(VIDEOS_PLAYLIST_ID, playlistId);
        return this;
    }

    public String getPId() {
        return pId;
    }

    public VideoItem setPId(String pId) {
        this.pId = pId;
        return this;
    }

    public VideoItem setPId(Cursor c) {
        this.pId = s(c, VIDEOS_P_ID);
        return this;
    }

    public VideoItem putPId(ContentValues v) {
        v.put(VIDEOS_P_ID, pId);
        return this;
    }

    public String getPlaylistTitle() {
        return playlistTitle;
    }

    public VideoItem setPlaylistTitle(String playlistTitle) {
        this.playlistTitle = playlistTitle;
        return this;
    }

    public VideoItem setPlaylistTitle(Cursor c) {
        this.playlistTitle = s(c, VIDEOS_PLAYLIST_TITLE);
        return this;
    }

    public VideoItem putPlaylistTitle(ContentValues v) {
        v.put(VIDEOS_PLAYLIST_TITLE, playlistTitle);
        return this;
    }

    public String getPlaylistThumbnail() {
        return playlistThumbnail;
    }

    public VideoItem setPlaylistThumbnail(String playlistThumbnail) {
        this.playlistThumbnail = playlistThumbnail;
        return this;
    }

    public VideoItem setPlaylistThumbnail(Cursor c) {
        this.playlistThumbnail = s(c, VIDEOS_PLAYLIST_THUMBNAIL);
        return this;
    }

    public VideoItem putPlaylistThumbnail(ContentValues v) {
        v.put(VIDEOS_PLAYLIST_THUMBNAIL, playlistThumbnail);
        return this;
    }

    public String getChannelId() {
        return channelId;
    }

    public VideoItem setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public VideoItem setChannelId(Cursor c) {
        this.channelId = s(c, VIDEOS_CHANNEL_ID);
        return this;
    }

    public VideoItem putChannelId(ContentValues v) {
        v.put(VIDEOS_CHANNEL_ID, channelId);
        return this;
    }

    public String getCId() {
        return cId;
    }

    public VideoItem setCId(String cId) {
        this.cId = cId;
        return this;
    }

    public VideoItem setCId(Cursor c) {
        this.cId = s(c, VIDEOS_C_ID);
        return this;
    }

    public VideoItem putCId(ContentValues v) {
        v.put(VIDEOS_C_ID, cId);
        return this;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public VideoItem setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
        return this;
    }

    public VideoItem setChannelTitle(Cursor c) {
        this.channelTitle = s(c, VIDEOS_CHANNEL_TITLE);
        return this;
    }

    public VideoItem putChannelTitle(ContentValues v) {
        v.put(VIDEOS_CHANNEL_TITLE, channelTitle);
        return this;
    }

    public String getChannelThumbnail() {
        return channelThumbnail;
    }

    public VideoItem setChannelThumbnail(String channelThumbnail) {
        this.channelThumbnail = channelThumbnail;
        return this;
    }

    public VideoItem setChannelThumbnail(Cursor c) {
        this.channelThumbnail = s(c, VIDEOS_CHANNEL_THUMBNAIL);
        return this;
    }

    public VideoItem putChannelThumbnail(ContentValues v) {
        v.put(VIDEOS_CHANNEL_THUMBNAIL, channelThumbnail);
        return this;
    }

    public int getChannelCategory() {
        return channelCategory;
    }

    public VideoItem setChannelCategory(int channelCategory) {
        this.channelCategory = channelCategory;
        return this;
    }

    /**
     * channelCategory, viewCount and index are all read through the int helper and stored in
     * integer columns.
     */
    public VideoItem setChannelCategory(Cursor c) {
        this.channelCategory = i(c, VIDEOS_CHANNEL_CATEGORY);
        return this;
    }

    public VideoItem putChannelCategory(ContentValues v) {
        v.put(VIDEOS_CHANNEL_CATEGORY, channelCategory);
        return this;
    }

    public String getTitle() {
        return title;
    }

    public VideoItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public VideoItem setTitle(Cursor c) {
        this.title = s(c, VIDEOS_TITLE);
        return this;
    }

    public VideoItem putTitle(ContentValues v) {
        v.put(VIDEOS_TITLE, title);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public VideoItem setDescription(String description) {
        this.description = description;
        return this;
    }

    public VideoItem setDescription(Cursor c) {
        this.description = s(c, VIDEOS_DESCRIPTION);
        return this;
    }

    public VideoItem putDescription(ContentValues v) {
        v.put(VIDEOS_DESCRIPTION, description);
        return this;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public VideoItem setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    public VideoItem setThumbnail(Cursor c) {
        this.thumbnail = s(c, VIDEOS_THUMBNAIL);
        return this;
    }

    public VideoItem putThumbnail(ContentValues v) {
        v.put(VIDEOS_THUMBNAIL, thumbnail);
        return this;
    }

    public String getDuration() {
        return duration;
    }

    public VideoItem setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    public VideoItem setDuration(Cursor c) {
        this.duration = s(c, VIDEOS_DURATION);
        return this;
    }

    public VideoItem putDuration(ContentValues v) {
        v.put(VIDEOS_DURATION, duration);
        return this;
    }

    public long getPublishedAt() {
        return publishedAt;
    }

    public VideoItem setPublishedAt(long publishedAt) {
        this.publishedAt = publishedAt;
        return this;
    }

    /**
     * publishedAt and historyAt stay longs end to end: a long field, an integer column, the long
     * Cursor helper, and writeLong/readLong in the Parcel.
     */
    public VideoItem setPublishedAt(Cursor c) {
        this.publishedAt = l(c, VIDEOS_PUBLISHED_AT);
        return this;
    }

    public VideoItem putPublishedAt(ContentValues v) {
        v.put(VIDEOS_PUBLISHED_AT, publishedAt);
        return this;
    }

    public long getHistoryAt() {
        return historyAt;
    }

    public VideoItem setHistoryAt(long historyAt) {
        this.historyAt = historyAt;
        return this;
    }

    public VideoItem setHistoryAt(Cursor c) {
        this.historyAt = l(c, VIDEOS_HISTORY_AT);
        return this;
    }

    public VideoItem putHistoryAt(ContentValues v) {
        v.put(VIDEOS_HISTORY_AT, historyAt);
        return this;
    }

    public int getViewCount() {
        return viewCount;
    }

    public VideoItem setViewCount(int viewCount) {
        this.viewCount = viewCount;
        return this;
    }

    public VideoItem setViewCount(Cursor c) {
        this.viewCount = i(c, VIDEOS_VIEW_COUNT);
        return this;
    }

    public VideoItem putViewCount(ContentValues v) {
        v.put(VIDEOS_VIEW_COUNT, viewCount);
        return this;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Index sets the order in which getVideoItemsByPlaylist returns items. Items with the same
     * index come back in no defined order.
     */
    public VideoItem setIndex(int index) {
        this.index = index;
        return this;
    }

    public VideoItem setIndex(Cursor c) {
        this.index = i(c, VIDEOS_INDEX);
        return this;
    }

    public VideoItem putIndex(ContentValues v) {
        v.put(VIDEOS_INDEX, index);
        return this;
    }

    public String getKind() {
        return kind;
    }

    public VideoItem setKind(String kind) {
        this.kind = kind;
        return this;
    }

    public VideoItem setKind(Cursor c) {
        this.kind = s(c, VIDEOS_KIND);
        return this;
    }

    public VideoItem putKind(ContentValues v) {
        v.put(VIDEOS_KIND, kind);
        return this;
    }

    public String getEtag() {
        return etag;
    }

    /**
     * etag is stored and parcelled as given. Neither equals nor the upsert key looks at it.
     */
    public VideoItem setEtag(String etag) {
        this.etag = etag;
        return this;
    }

    public VideoItem setEtag(Cursor c) {
        this.etag = s(c, VIDEOS_ETAG);
        return this;
    }

    public VideoItem putEtag(ContentValues v) {
        v.put(VIDEOS_ETAG, etag);
        return this;
    }
}
