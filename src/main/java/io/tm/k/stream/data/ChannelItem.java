/*
 * Maps a channel record between four forms: an SQLite row in the "channel" table, a Parcel, a JSON
 * object, and the field values taken from a VideoItem or a key/value map. The static methods build
 * the table, query it, and write rows back. Reads go through getChannelItems, which builds each
 * object by chaining the Cursor-taking setters. Writes chain the ContentValues-taking put methods
 * and are keyed by channelId, which is unique in the table and also drives equals and hashCode.
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them.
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
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class ChannelItem extends TableObject {

    /**
     * Every query, update and delete below targets this table, and createTableChannel creates it
     * under this name.
     */
    public final static String TABLE_NAME = "channel";

    /**
     * Autoincrement primary key assigned by SQLite on insert; insertOrUpdateChannelItem never puts
     * it, so callers cannot choose it.
     */
    public final static String ROW_ID           = "_id";

    // Channel Data Columns
    public final static String CHANNEL_ID = "channel_id";
    /**
     * Column that stores cId. Note that the JSON key read into cId is CHANNEL_ID ("channel_id"),
     * not this column name.
     */
    public final static String CHANNEL_CID = "channel_cid";
    public final static String CHANNEL_APP = "channel_app";
    public final static String CHANNEL_INDEX = "channel_index";
    public final static String CHANNEL_TYPE = "channel_type";
    public final static String CHANNEL_TITLE = "channel_title";
    public final static String CHANNEL_DESCRIPTION = "channel_description";
    public final static String CHANNEL_CATEGORY = "channel_category";
    public final static String CHANNEL_SUBSCRIBERS = "channel_subscribers";
    public final static String CHANNEL_VIDEO_COUNT = "channel_video_count";
    public final static String CHANNEL_INFO = "channel_info";
    public final static String CHANNEL_THUMBNAIL = "channel_thumbnail";
    public final static String CHANNEL_BANNER = "channel_banner";
    public final static String CHANNEL_CUTOFF = "channel_cutoff";
    public final static String CHANNEL_ADDED = "channel_added";
    public final static String CHANNEL_AT = "channel_at";
    public final static String CHANNEL_AT_LAST = "channel_at_last";
    /**
     * The stored column name is "channel_count", not "channel_open_count", so raw SQL must use
     * that spelling.
     */
    public final static String CHANNEL_OPEN_COUNT = "channel_count";
    public final static String CHANNEL_AT_ADDED = "channel_added_at";

    /**
     * SQLite row id, filled only by setRowId; zero for objects not read from the database.
     */
    private long   id;
    /**
     * Local unique key: "not null unique" in the schema, the WHERE key for update and delete, and
     * the sole input to equals and hashCode.
     */
    private String channelId;
    /**
     * Identifier taken from the "channel_id" key of JSON or map input, kept apart from channelId;
     * getChannelItemByCID looks rows up by it.
     */
    private String cId;
    private String app;
    private String type;
    private String title;
    private String description;
    private String subscribers;
    private int    videoCount;

    /**
     * Sort position; getLocalChannelItems orders by it ascending, and getLocalChannelMaxIndex
     * reports its current maximum.
     */
    private int index;

    /**
     * 0 : 소년
     * 1 : 소녀
     * 2 : 기획사
     * 3 : 반응형
     * 4 : 커버댄스
     * 5 : 가사
     * 6 : TV CHANNEL
     * 7 : 기타
     * 8 : 내뮤즈
     * 9 : ETC
     */
    public final static int CATEGORY_BOY         = 0;
    public final static int CATEGORY_GIRL        = 1;
    public final static int CATEGORY_AGENCY      = 2;
    public final static int CATEGORY_REACTION    = 3;
    public final static int CATEGORY_COVER_DANCE = 4;
    public final static int CATEGORY_LYRICS      = 5;
    public final static int CATEGORY_TV_CHANNEL  = 6;
    public final static int CATEGORY_OTHERS      = 7;
    public final static int CATEGORY_MY_IDOL     = 8;
    public final static int CATEGORY_ETC     = 9;


    /**
     * Normally one of the CATEGORY_ values 0 to 9; the JSON constructor sets -1 when the key is
     * missing or not an integer.
     */
    private int      category;
    private int      openCount;
    private String   info;
    private String   thumbnail;
    private String   banner;
    /**
     * Stored as integer 1 or 0; on read only the value 1 becomes true.
     */
    private boolean  cutoff  = false;
    private boolean  added   = false;
    private long     at;
    private long     lastAt;
    private long     addedAt;
    /**
     * Travels through parcels but has no table column, so it is false on every object read from
     * the database.
     */
    private boolean  recommended = false;

    /**
     * Used by getChannelItems, which then fills every column-backed field through the chained
     * Cursor setters.
     */
    public ChannelItem() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them, after the superclass state;
     * changing either side alone shifts every later value.
     */
    public ChannelItem(Parcel in) {
        super(in);
        id = in.readLong();
        channelId = in.readString();
        cId = in.readString();
        index = in.readInt();
        type = in.readString();
        app = in.readString();
        category = in.readInt();
        title = in.readString();
        description = in.readString();
        subscribers = in.readString();
        videoCount = in.readInt();
        info = in.readString();
        thumbnail = in.readString();
        banner = in.readString();
        cutoff = in.readInt() == 1;
        added = in.readInt() == 1;
        at = in.readLong();
        lastAt = in.readLong();
        openCount = in.readInt();
        addedAt = in.readLong();
        recommended = in.readInt() == 1;
    }


    /**
     * Builds a new, unsaved item from JSON. channelId is generated here, so parsing the same JSON
     * twice gives two items that are not equal.
     */
    public ChannelItem(JSONObject o) {
        // A random UUID has 36 characters with four hyphens; removing them and upper-casing leaves
        // a 32-character uppercase hex key.
        channelId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        cId = Util.optString(o, CHANNEL_ID);
        try {
            // getInt throws JSONException when the key is absent or the value cannot be coerced to
            // an int, so the catch yields category -1.
            category = o.getInt(CHANNEL_CATEGORY);
        } catch (Exception e) {
            e.printStackTrace();
            category = -1;
        }
        title = Util.optString(o, CHANNEL_TITLE);
        subscribers = Util.optString(o, CHANNEL_SUBSCRIBERS);
        description = Util.optString(o, CHANNEL_DESCRIPTION);
        thumbnail = Util.optString(o, CHANNEL_THUMBNAIL);
        banner = Util.optString(o, CHANNEL_BANNER);

        // A missing or non-integer video count falls back to 0 rather than aborting the whole
        // item.
        try {
            videoCount = o.getInt(CHANNEL_VIDEO_COUNT);
        } catch (Exception e) {
            e.printStackTrace();
            videoCount = 0;
        }

    }

    /**
     * Copies only channel id, thumbnail and title from the video; the category is fixed to
     * CATEGORY_ETC and at is stamped with the current wall-clock time in milliseconds.
     */
    public ChannelItem(VideoItem item) {
        channelId = item.getChannelId();
        thumbnail = item.getChannelThumbnail();
        title = item.getChannelTitle();
        category = CATEGORY_ETC;
        at = System.currentTimeMillis();
    }

    /**
     * Only keys that are present are copied, using each value's toString. channelId is not set, so
     * it remains null until set elsewhere.
     */
    public ChannelItem(HashMap<String, Object> hash) {
        if (hash.containsKey("channel_id")) cId = hash.get("channel_id").toString();
        if (hash.containsKey("title")) title = hash.get("title").toString();
        if (hash.containsKey("thumbnail")) thumbnail = hash.get("thumbnail").toString();
        if (hash.containsKey("description")) description = hash.get("description").toString();
        if (hash.containsKey("banner")) banner = hash.get("banner").toString();
    }

    /**
     * Column types follow the getters: booleans and timestamps are integer columns and counts are
     * integers. No column exists for recommended.
     */
    public static void createTableChannel(SQLiteDatabase db) {
        String sql = "create table "
                + TABLE_NAME
                + " ("
                + ROW_ID + " integer primary key autoincrement, "
                + CHANNEL_ID + " text not null unique, "
                + CHANNEL_CID + " text, "
                + CHANNEL_APP + " text, "
                + CHANNEL_INDEX + " integer, "
                + CHANNEL_TYPE + " text, "
                + CHANNEL_CATEGORY + " integer, "
                + CHANNEL_TITLE + " text, "
                + CHANNEL_DESCRIPTION + " text, "
                + CHANNEL_SUBSCRIBERS + " text, "
                + CHANNEL_VIDEO_COUNT + " integer, "
                + CHANNEL_INFO + " text, "
                + CHANNEL_THUMBNAIL + " text, "
                + CHANNEL_BANNER + " text, "
                + CHANNEL_CUTOFF + " integer, "
                + CHANNEL_ADDED + " integer, "
                + CHANNEL_AT + " integer, "
                + CHANNEL_AT_LAST + " integer, "
                + CHANNEL_AT_ADDED + " integer, "
                + CHANNEL_OPEN_COUNT + " integer) ";
        db.execSQL(sql);
    }

    /**
     * Limit "1" with the unique channel_id column returns at most one row; returns null when none
     * matches or when the query fails, since getChannelItems then yields an empty list.
     */
    public static ChannelItem getChannelItem(SQLiteDatabase db, String channelId) {
        List<ChannelItem> items = getChannelItems(db, null, CHANNEL_ID + " = ?", new String[] { channelId }, null, null, null, "1");
        return items.size() <= 0 ? null : items.get(0);
    }

    /**
     * cid is not unique in the schema, so with duplicates the limit of 1 returns whichever row
     * SQLite yields first.
     */
    public static ChannelItem getChannelItemByCID(SQLiteDatabase db, String cid) {
        List<ChannelItem> items = getChannelItems(db, null, CHANNEL_CID + " = ?", new String[] { cid }, null, null, null, "1");
        return items.size() <= 0 ? null : items.get(0);
    }

    /**
     * Scans every row, including those with added set to 0. For indexes 0, 3 and 5 the result is
     * 5; any exception leaves the result at 0.
     */
    public static int getLocalChannelMaxIndex(SQLiteDatabase db) {
        int result = 0;
        try (Cursor cursor = db.query(TABLE_NAME,
                    new String[]{"MAX("+CHANNEL_INDEX+") AS MAX"}, null, null, null, null, null)) {
            // The aggregate always produces exactly one row, so moving to the first row needs no
            // emptiness check.
            cursor.moveToFirst();
            result = cursor.getInt(cursor.getColumnIndex("MAX"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns every row whose app column equals the given string, in the order SQLite returns
     * them, or an empty list.
     */
    public static List<ChannelItem> getChannelItemsByApp(SQLiteDatabase db, String app) {
        return getChannelItems(db, null, CHANNEL_APP + " = ?", new String[] { app }, null, null, null, null);
    }

    /**
     * Rows flagged added = 1, ordered by index; this is the list getLocalChannelMaxIndex and
     * updateChannelIndex work against.
     */
    public static List<ChannelItem> getLocalChannelItems(SQLiteDatabase db) {
        return getChannelItems(db, null, CHANNEL_ADDED + " = ? ", new String[] { "1" }, null, null, "channel_index ASC", null);
    }

    /**
     * The category string is bound as a text argument and compared against the integer category
     * column.
     */
    public static List<ChannelItem> getChannelItemsByCategory(SQLiteDatabase db, String category) {
        return getChannelItems(db, null, CHANNEL_CATEGORY + " = ?", new String[] { category+"" }, null, null, null, null);
    }

    /**
     * Never returns null: an empty result or a query failure both give a list, and a failure
     * partway through keeps the items built so far. The try-with-resources closes the cursor on
     * both paths.
     */
    public static List<ChannelItem> getChannelItems(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String groupBy, String
            having, String orderBy, String limit) {
        List<ChannelItem> items = new ArrayList<ChannelItem>();
        try (Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit)) {
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ChannelItem item = new ChannelItem()
                        .setRowId(cursor)
                        .setChannelId(cursor)
                        .setCId(cursor)
                        .setApp(cursor)
                        .setType(cursor)
                        .setIndex(cursor)
                        .setCategory(cursor)
                        .setTitle(cursor)
                        .setDescription(cursor)
                        .setSubscribers(cursor)
                        .setVideoCount(cursor)
                        .setInfo(cursor)
                        .setThumbnail(cursor)
                        .setBanner(cursor)
                        .setCutOff(cursor)
                        .setAdded(cursor)
                        .setAt(cursor)
                        .setLastAt(cursor)
                        .setOpenCount(cursor)
                        .setAddedAt(cursor);
                items.add(item);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Upsert keyed by channelId: the same ContentValues are first used to update, and are inserted
     * only when no row matched. Row id is left to SQLite.
     */
    public static boolean insertOrUpdateChannelItem(SQLiteDatabase db, ChannelItem item) {
        try {
            ContentValues values = new ContentValues();
            item.putChannelId(values)
                    .putCId(values)
                    .putApp(values)
                    .putAdded(values)
                    .putIndex(values)
                    .putType(values)
                    .putCategory(values)
                    .putTitle(values)
                    .putDescription(values)
                    .putSubscribers(values)
                    .putVideoCount(values)
                    .putInfo(values)
                    .putThumbnail(values)
                    .putBanner(values)
                    .putCutOff(values)
                    .putAdded(values)
                    .putAt(values)
                    .putLastAt(values)
                    .putOpenCount(values)
                    .putAddedAt(values);

            // update returns the number of rows changed; 0 means no row has this channelId yet, so
            // the item is inserted as a new row.
            if (db.update(TABLE_NAME, values, CHANNEL_ID + " =? ", new String[] { item.getChannelId() }) == 0)
                db.insert(TABLE_NAME, null, values);
            return true;
        } catch (Exception e) {
            // Logs the title and the message and returns false instead of rethrowing, so callers
            // must check the result.
            LogUtil.log("DB Insert Error !!!! " + item.getTitle());
            LogUtil.log(e.getMessage());
            return false;
        }
    }

    /**
     * Writes only the index column, leaving every other column untouched. It returns true whenever
     * no exception is thrown, even if no row has this channelId.
     */
    public static boolean updateChannelIndex(SQLiteDatabase db, ChannelItem item) {
        try {
            ContentValues values = new ContentValues();
            item.putIndex(values);
            db.update(TABLE_NAME, values, CHANNEL_ID + " = ?", new String[] { item.getChannelId() });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Deletes by channelId alone, so any object with the same channelId removes the row regardless
     * of its other fields.
     */
    public static boolean deleteChannelItem(SQLiteDatabase db, ChannelItem item) {
        try {
            db.delete(TABLE_NAME, CHANNEL_ID + " = ?", new String[] { item.getChannelId() });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null where clause removes every row in the table; the table itself remains.
     */
    public static boolean deleteAllChannelItems(SQLiteDatabase db) {
        try {
            db.delete(TABLE_NAME, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * The write order here is the contract read by the Parcel constructor; booleans go out as 1 or
     * 0 ints and are read back by comparing with 1.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeLong(id);
        out.writeString(channelId);
        out.writeString(cId);
        out.writeInt(index);
        out.writeString(type);
        out.writeString(app);
        out.writeInt(category);
        out.writeString(title);
        out.writeString(description);
        out.writeString(subscribers);
        out.writeInt(videoCount);
        out.writeString(info);
        out.writeString(thumbnail);
        out.writeString(banner);
        out.writeInt(cutoff ? 1 : 0);
        out.writeInt(added ? 1 : 0);
        out.writeLong(at);
        out.writeLong(lastAt);
        out.writeInt(openCount);
        out.writeLong(addedAt);
        out.writeInt(recommended ? 1 : 0);
    }

    /**
     * Android uses this static field to rebuild ChannelItem instances from parcels through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<ChannelItem> CREATOR = new Parcelable.Creator<ChannelItem>() {
        @Override
        public ChannelItem createFromParcel(Parcel in) {
            return new ChannelItem(in);
        }

        @Override
        public ChannelItem[] newArray(int size) {
            return new ChannelItem[size];
        }
    };

    /**
     * Equality depends only on channelId; TextUtils.equals treats two null ids as equal, so items
     * built from maps compare equal to each other.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ChannelItem && TextUtils.equals(channelId, ((ChannelItem) o).channelId);
    }

    /**
     * Mirrors equals: a null channelId hashes to 0, so items equal by id always share a hash code.
     */
    @Override
    public int hashCode() {
        return channelId == null ? 0 : channelId.hashCode();
    }

    public long getRowId() {
        return id;
    }

    /**
     * Each Cursor-taking setter returns this so getChannelItems can fill one object in a single
     * chain.
     */
    public ChannelItem setRowId(Cursor c) {
        id = l(c, ROW_ID);
        return this;
    }

    public ChannelItem setRowId(long rowId) {
        id = rowId;
        return this;
    }

    public ChannelItem putRowId(ContentValues v) {
        v.put(ROW_ID, id);
        return this;
    }

    public String getChannelId() {
        return channelId;
    }

    /**
     * Overloaded with the String setter; the Cursor form reads the CHANNEL_ID column of the
     * current row.
     */
    public ChannelItem setChannelId(Cursor c) {
        channelId = s(c, CHANNEL_ID);
        return this;
    }

    public ChannelItem setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public ChannelItem putChannelId(ContentValues v) {
        v.put(CHANNEL_ID, channelId);
        return this;
    }

    public String getCId() {
        return cId;
    }

    public ChannelItem setCId(String cid) {
        cId = cid;
        return this;
    }

    public ChannelItem setCId(Cursor c) {
        cId = s(c, CHANNEL_CID);
        return this;
    }

    public ChannelItem putCId(ContentValues v) {
        v.put(CHANNEL_CID, cId);
        return this;
    }

    public String getApp() {
        return app;
    }

    public ChannelItem setApp(String app) {
        this.app = app;
        return this;
    }

    public ChannelItem setApp(Cursor c) {
        app = s(c, CHANNEL_APP);
        return this;
    }

    public ChannelItem putApp(ContentValues v) {
        v.put(CHANNEL_APP, app);
        return this;
    }

    public int getIndex() {
        return index;
    }

    public ChannelItem setIndex(Cursor c) {
        index = i(c, CHANNEL_INDEX);
        return this;
    }

    public ChannelItem setIndex(int index) {
        this.index = index;
        return this;
    }

    /**
     * The only put method updateChannelIndex uses, so reorders touch nothing but this column.
     */
    public ChannelItem putIndex(ContentValues v) {
        v.put(CHANNEL_INDEX, index);
        return this;
    }

    public String getType() {
        return type;
    }

    public ChannelItem setType(Cursor c) {
        type = s(c, CHANNEL_TYPE);
        return this;
    }

    public ChannelItem setType(String type) {
        this.type = type;
        return this;
    }

    public ChannelItem putType(ContentValues v) {
        v.put(CHANNEL_TYPE, type);
        return this;
    }

    public int getCategory() {
        return category;
    }

    public ChannelItem setCategory(int category) {
        this.category = category;
        return this;
    }

    public ChannelItem setCategory(Cursor c) {
        category = i(c, CHANNEL_CATEGORY);
        return this;
    }

    public ChannelItem putCategory(ContentValues v) {
        v.put(CHANNEL_CATEGORY, category);
        return this;
    }

    public String getTitle() {
        return title;
    }

    public ChannelItem setTitle(Cursor c) {
        title = s(c, CHANNEL_TITLE);
        return this;
    }

    public ChannelItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public ChannelItem putTitle(ContentValues v) {
        v.put(CHANNEL_TITLE, title);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ChannelItem setDescription(Cursor c) {
        description = s(c, CHANNEL_DESCRIPTION);
        return this;
    }

    public ChannelItem setDescription(String description) {
        this.description = description;
        return this;
    }


    public ChannelItem putDescription(ContentValues v) {
        v.put(CHANNEL_DESCRIPTION, description);
        return this;
    }

    public String getSubscribers() {
        return subscribers;
    }

    public ChannelItem setSubscribers(Cursor c) {
        subscribers = s(c, CHANNEL_SUBSCRIBERS);
        return this;
    }

    public ChannelItem setSubscribers(String subscribers) {
        this.subscribers = subscribers;
        return this;
    }


    public ChannelItem putSubscribers(ContentValues v) {
        v.put(CHANNEL_SUBSCRIBERS, subscribers);
        return this;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public ChannelItem setVideoCount(Cursor c) {
        videoCount = i(c, CHANNEL_VIDEO_COUNT);
        return this;
    }

    public ChannelItem setVideoCount(int videoCount) {
        this.videoCount = videoCount;
        return this;
    }

    public ChannelItem putVideoCount(ContentValues v) {
        v.put(CHANNEL_VIDEO_COUNT, videoCount);
        return this;
    }

    public String getInfo() {
        return info;
    }

    public ChannelItem setInfo(Cursor c) {
        info = s(c, CHANNEL_INFO);
        return this;
    }

    public ChannelItem setInfo(String info) {
        this.info = info;
        return this;
    }

    public ChannelItem putInfo(ContentValues v) {
        v.put(CHANNEL_INFO, info);
        return this;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public ChannelItem setThumbnail(Cursor c) {
        thumbnail = s(c, CHANNEL_THUMBNAIL);
        return this;
    }

    public ChannelItem setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }


    public ChannelItem putThumbnail(ContentValues v) {
        v.put(CHANNEL_THUMBNAIL, thumbnail);
        return this;
    }

    public String getBanner() {
        return banner;
    }

    public ChannelItem setBanner(Cursor c) {
        banner = s(c, CHANNEL_BANNER);
        return this;
    }

    public ChannelItem setBanner(String banner) {
        this.banner = banner;
        return this;
    }


    public ChannelItem putBanner(ContentValues v) {
        v.put(CHANNEL_BANNER, banner);
        return this;
    }

    public boolean isCutoff() {
        return cutoff;
    }

    public ChannelItem setCutOff(boolean cutOff) {
        this.cutoff = cutOff;
        return this;
    }

    /**
     * Any stored value other than 1 becomes false.
     */
    public ChannelItem setCutOff(Cursor c) {
        cutoff = i(c, CHANNEL_CUTOFF) == 1;
        return this;
    }

    /**
     * Booleans are stored as integers because SQLite has no boolean column type.
     */
    public ChannelItem putCutOff(ContentValues v) {
        v.put(CHANNEL_CUTOFF, cutoff ? 1 : 0);
        return this;
    }

    public boolean isAdded() {
        return added;
    }

    public ChannelItem setAdded(boolean added) {
        this.added = added;
        return this;
    }

    public ChannelItem setAdded(Cursor c) {
        added = i(c, CHANNEL_ADDED) == 1;
        return this;
    }

    /**
     * insertOrUpdateChannelItem calls this twice; the second put writes the same key and value, so
     * the result is unchanged.
     */
    public ChannelItem putAdded(ContentValues v) {
        v.put(CHANNEL_ADDED, added ? 1 : 0);
        return this;
    }

    public long getAt() {
        return at;
    }

    public ChannelItem setAt(Cursor c) {
        at = l(c, CHANNEL_AT);
        return this;
    }

    public ChannelItem setAt(long at) {
        this.at = at;
        return this;
    }

    public ChannelItem putAt(ContentValues v) {
        v.put(CHANNEL_AT, at);
        return this;
    }

    public long getLastAt() {
        return lastAt;
    }

    public ChannelItem setLastAt(Cursor c) {
        lastAt = l(c, CHANNEL_AT_LAST);
        return this;
    }

    public ChannelItem setLastAt(long at) {
        lastAt = at;
        return this;
    }

    public ChannelItem putLastAt(ContentValues v) {
        v.put(CHANNEL_AT_LAST, lastAt);
        return this;
    }

    public int getOpenCount() {
        return openCount;
    }

    public ChannelItem setOpenCount(int openCount) {
        this.openCount = openCount;
        return this;
    }

    public ChannelItem setOpenCount(Cursor c) {
        openCount = i(c, CHANNEL_OPEN_COUNT);
        return this;
    }

    public ChannelItem putOpenCount(ContentValues v) {
        v.put(CHANNEL_OPEN_COUNT, openCount);
        return this;
    }

    public long getAddedAt() {
        return addedAt;
    }

    public ChannelItem setAddedAt(long at) {
        addedAt = at;
        return this;
    }

    public ChannelItem setAddedAt(Cursor c) {
        addedAt = l(c, CHANNEL_AT_ADDED);
        return this;
    }

    public ChannelItem putAddedAt(ContentValues v) {
        v.put(CHANNEL_AT_ADDED, addedAt);
        return this;
    }

    /**
     * Set only through setRecommended or a parcel; database reads leave it false because no column
     * exists for it.
     */
    public boolean isRecommended() {
        return recommended;
    }

    public ChannelItem setRecommended(boolean recommended) {
        this.recommended = recommended;
        return this;
    }

}
