/*
 * Maps user activity events to rows of a SQLite table and back, and carries them across Parcels.
 * The static helpers create the table, read query rows into new items, upsert by the text key
 * activitiesId, and delete one row or all of them. Each helper catches its own exceptions and
 * reports failure as a shorter list or false instead of throwing. A new item starts with a random
 * UUID and the current time. Saving the same instance twice therefore updates one row, while
 * separately built items never share a row. The Parcel constructor must read fields in the order
 * writeToParcel writes them, after TableObject's two ints.
 */
package io.tm.k.stream.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import io.tm.k.stream.common.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Row of the "activities" table: one recorded event of the user. type says what it was done to
 * (TYPE_*), action what was done (ACTION_*); title names the video, channel or playlist, or holds
 * the keyword of a search. Each item gets its own activitiesId, so every event keeps its own row.
 */
public class ActivitiesItem extends TableObject {
    /**
     * Column names shared by the create statement, the Cursor reads and the ContentValues writes.
     * The reads look each name up with getColumnIndexOrThrow. If getActivitiesItems is given a
     * columns array that leaves one of these out, the first row throws inside its try and an empty
     * list comes back.
     */
    public static final String TABLE_NAME = "activities";
    public static final String ROW_ID = "_id";
    public static final String ACTIVITIES_ID = "activities_id";
    public static final String ACTIVITIES_TYPE = "activities_type";
    public static final String ACTIVITIES_ACTION = "activities_action";
    public static final String ACTIVITIES_TITLE = "activities_title";
    public static final String ACTIVITIES_THUMBNAIL = "activities_thumbnail";
    public static final String ACTIVITIES_AT = "activities_at";

    /**
     * Type and action codes are stored as plain integers; nothing here checks that a stored value
     * is one of these constants.
     */
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_CHANNEL = 1;
    public static final int TYPE_PLAYLIST = 2;

    public static final int ACTION_PLAY = 0;
    public static final int ACTION_CREATE = 1;
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_SEARCH = 3;
    public static final int ACTION_ADD = 4;

    /**
     * Rebuilds items through the Parcel constructor, which reads in the same order writeToParcel
     * writes.
     */
    public static final Parcelable.Creator<ActivitiesItem> CREATOR = new Parcelable.Creator<ActivitiesItem>() {
        @Override
        public ActivitiesItem createFromParcel(Parcel in) {
            return new ActivitiesItem(in);
        }

        @Override
        public ActivitiesItem[] newArray(int size) {
            return new ActivitiesItem[size];
        }
    };

    /**
     * activities_id is unique and not null, so the upsert's WHERE clause matches at most one row.
     * activities_at is not null, so every insert needs a time; the field default always supplies
     * one.
     */
    public static void createTableActivitiesItems(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + TABLE_NAME + " (");
        sb.append(ROW_ID + " integer primary key autoincrement, ");
        sb.append(ACTIVITIES_ID + " text not null unique, ");
        sb.append(ACTIVITIES_TYPE + " integer, ");
        sb.append(ACTIVITIES_ACTION + " integer, ");
        sb.append(ACTIVITIES_TITLE + " text, ");
        sb.append(ACTIVITIES_THUMBNAIL + " text, ");
        sb.append(ACTIVITIES_AT + " integer not null) ");
        db.execSQL(sb.toString());
    }

    /**
     * Passes its arguments straight to SQLiteDatabase.query and turns each row into a new item. On
     * any exception the trace is printed and the rows collected before it are returned, so a
     * caller cannot tell a failure from a short result. The try-with-resources closes the cursor
     * on both paths.
     */
    public static List<ActivitiesItem> getActivitiesItems(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        List<ActivitiesItem> items = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit)) {
            // On an empty result the cursor counts as after the last row, so the loop body runs
            // zero times and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ActivitiesItem item = new ActivitiesItem();
                // The new item already holds a fresh UUID and the current time; the assignments
                // below replace both with the stored values.
                item.id = item.l(cursor, ROW_ID);
                item.activitiesId = item.s(cursor, ACTIVITIES_ID);
                item.type = item.i(cursor, ACTIVITIES_TYPE);
                item.action = item.i(cursor, ACTIVITIES_ACTION);
                item.title = item.s(cursor, ACTIVITIES_TITLE);
                item.thumbnail = item.s(cursor, ACTIVITIES_THUMBNAIL);
                item.at = item.l(cursor, ACTIVITIES_AT);
                items.add(item);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Upsert keyed on activitiesId.
     */
    public static boolean insertOrUpdateActivitiesItem(SQLiteDatabase db, ActivitiesItem item) {
        try {
            ContentValues values = new ContentValues();
            values.put(ACTIVITIES_ID, item.activitiesId);
            values.put(ACTIVITIES_TYPE, item.type);
            values.put(ACTIVITIES_ACTION, item.action);
            values.put(ACTIVITIES_TITLE, item.title);
            values.put(ACTIVITIES_THUMBNAIL, item.thumbnail);
            values.put(ACTIVITIES_AT, item.at);
            // update returns the number of rows changed, and zero means no row has this
            // activitiesId yet. For example, saving one item first with ACTION_CREATE and then
            // with ACTION_PLAY inserts once and then overwrites that row.
            if (db.update(TABLE_NAME, values, ACTIVITIES_ID + " = ? ", new String[]{ item.activitiesId }) == 0) {
                db.insert(TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            // On failure only the title and the exception message are logged, and the caller gets
            // false.
            LogUtil.log("DB Insert Error !!!! " + item.title);
            LogUtil.log(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Deletes by activitiesId, not by _id, so it works on the instance that was saved as well as
     * on one read back. It returns true even when no row matched.
     */
    public static boolean deleteActivitiesItem(SQLiteDatabase db, ActivitiesItem item) {
        try {
            db.delete(TABLE_NAME, ACTIVITIES_ID + " = ? ", new String[]{ item.activitiesId });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A null where clause removes every row; true means no exception occurred, not that rows were
     * removed.
     */
    public static boolean deleteAllActivitiesItems(SQLiteDatabase db) {
        try {
            db.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Mirrors the _id column: filled only by getActivitiesItems, carried through Parcels, and
     * never written back to the database.
     */
    private long id;
    /**
     * Random per instance; rows read back and the Parcel constructor replace it with the stored
     * key.
     */
    private String activitiesId = UUID.randomUUID().toString();
    private int type;
    private int action;
    private String title;
    private String thumbnail;
    /**
     * Milliseconds since the epoch, defaulting to when the item was built; setAt replaces it.
     */
    private long at = System.currentTimeMillis();

    public ActivitiesItem() {
    }

    /**
     * The Channel, Video and Playlist constructors copy only title and thumbnail. type and action
     * stay 0, which read as TYPE_VIDEO and ACTION_PLAY until they are set.
     */
    public ActivitiesItem(ChannelItem item) {
        title = item.getTitle();
        thumbnail = item.getThumbnail();
    }

    public ActivitiesItem(VideoItem item) {
        title = item.getTitle();
        thumbnail = item.getThumbnail();
    }

    public ActivitiesItem(PlaylistItem item) {
        title = item.getTitle();
        thumbnail = item.getThumbnail();
    }

    public ActivitiesItem(Parcel in) {
        // super(in) consumes the selected and enabled ints first, so the reads below line up field
        // for field with writeToParcel.
        super(in);
        id = in.readLong();
        activitiesId = in.readString();
        type = in.readInt();
        action = in.readInt();
        title = in.readString();
        thumbnail = in.readString();
        at = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields go first, so that the Parcel constructor's super(in) finds them first.
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeString(activitiesId);
        dest.writeInt(type);
        dest.writeInt(action);
        dest.writeString(title);
        dest.writeString(thumbnail);
        dest.writeLong(at);
    }

    public int getType() {
        return type;
    }

    /**
     * Setters return this so an item can be built in one chain, e.g. new
     * ActivitiesItem(playlist).setType(TYPE_PLAYLIST).setAction(ACTION_CREATE).
     */
    public ActivitiesItem setType(int _type) {
        type = _type;
        return this;
    }

    public int getAction() {
        return action;
    }

    public ActivitiesItem setAction(int _action) {
        action = _action;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public ActivitiesItem setTitle(String _title) {
        title = _title;
        return this;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public long getAt() {
        return at;
    }

    public ActivitiesItem setAt(long _at) {
        at = _at;
        return this;
    }
}
