/*
 * Maps rows of the keyword table to KeywordItem objects and back, and carries them between Android
 * components as Parcelables. Static methods create the table, turn each query row into an item
 * through the chained setX(Cursor) setters, and save an item through the chained
 * putX(ContentValues) methods. Saves treat a key together with its type as one row's identity,
 * while deletes go by row id, by type or over the whole table. Items are mutable holders whose
 * setters return the item, so they can be chained.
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

public class KeywordItem extends TableObject {
    public static final String TABLE_NAME  = "keyword";
    public static final String ROW_ID = "_id";
    public static final String KEYWORD_TYPE  = "keyword_type";
    public static final String KEYWORD_KEY  = "keyword_key";
    public static final String KEYWORD_CATEGORY  = "keyword_category";
    public static final String KEYWORD_INFO  = "keyword_info";
    public static final String KEYWORD_COUNT = "keyword_count";
    public static final String KEYWORD_AT  = "keyword_at";

    public static final Parcelable.Creator<KeywordItem> CREATOR = new Parcelable.Creator<KeywordItem>() {
        @Override
        public KeywordItem createFromParcel(Parcel in) {
            return new KeywordItem(in);
        }

        @Override
        public KeywordItem[] newArray(int size) {
            return new KeywordItem[size];
        }
    };

    /**
     * keyword_count and keyword_at are not null, and the item always meets that because it keeps
     * both as primitives. There is no unique constraint, so one row per key and type holds only
     * while saves go through insertOrUpdateKeywordItem.
     */
    public static void createTableKeyword(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + TABLE_NAME + " (");
        sb.append(ROW_ID + " integer primary key autoincrement, ");
        sb.append(KEYWORD_TYPE + " integer, ");
        sb.append(KEYWORD_KEY + " text, ");
        sb.append(KEYWORD_CATEGORY + " text, ");
        sb.append(KEYWORD_INFO + " text, ");
        sb.append(KEYWORD_COUNT + " integer not null, ");
        sb.append(KEYWORD_AT + " integer not null) ");
        db.execSQL(sb.toString());
    }

    public static KeywordItem getKeywordItem(SQLiteDatabase db, String _key) {
        // Matches on key alone, with a limit of one and no ordering. When the key is stored under
        // several types, SQLite picks which row comes back. Returns null when nothing matches.
        List<KeywordItem> items = getKeywordItems(db, null, KEYWORD_KEY + " = ?", new String[]{_key} , null, null, null, "1");
        return (items.size() > 0) ? items.get(0) : null;
    }

    public static List<KeywordItem> getKeywordItemsByType(SQLiteDatabase db, int keywordType) {
        // The type is bound as text, which SQLite converts when comparing it with the integer
        // column, so 3 sent as "3" still matches. Results come newest first by keyword_at.
        return getKeywordItems(db, null, KEYWORD_TYPE + " = ?", new String[]{keywordType + ""} , null, null, KEYWORD_AT + " DESC", null);
    }

    public static List<KeywordItem> getKeywordItems(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        List<KeywordItem> keywordItems = new ArrayList<>();
        // The cursor is closed by try-with-resources. Any exception is printed and swallowed, so
        // the caller gets the rows mapped before the failure or an empty list, never null.
        try (Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit)) {
            // On an empty result isAfterLast is already true here, so the loop body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                KeywordItem item = (new KeywordItem())
                        .setRowId(cursor)
                        .setType(cursor)
                        .setKeywordKey(cursor)
                        .setCategory(cursor)
                        .setInfo(cursor)
                        .setKeywordCount(cursor)
                        .setKeywordAt(cursor);
                keywordItems.add(item);

                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return keywordItems;
    }

    public static boolean insertOrUpdateKeywordItem(SQLiteDatabase db, KeywordItem keywordItem) {
        try {
            ContentValues values = new ContentValues();
            // _id is not put, so an update never changes it and an insert lets autoincrement
            // assign one.
            keywordItem
                    .putKeywordKey(values)
                    .putType(values)
                    .putCategory(values)
                    .putInfo(values)
                    .putKeywordCount(values)
                    .putKeywordAt(values);

            // Update first, matching key and type together, and insert only when no row matched.
            // For example, saving key "news" with type 2 while only type 1 exists inserts a second
            // row. Every column, count and time included, takes the item's values, so raising a
            // count means reading the stored item, changing it and saving it back.
            long updated = db.update(KeywordItem.TABLE_NAME, values, KEYWORD_KEY +" =? AND " + KEYWORD_TYPE + " =? ", new String[]{ keywordItem.getKeywordKey(), keywordItem.getType() + "" });
            if (updated == 0) {
                db.insert(KeywordItem.TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            LogUtil.log("DB Insert Error !!!! " + keywordItem.getKeywordKey());
            LogUtil.log(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Deletes by row id, so the item must come from a query or have had setRowId called. True
     * means no exception was thrown, not that a row was removed.
     */
    public static boolean deleteKeywordItem(SQLiteDatabase db, KeywordItem keywordItem) {
        try {
            db.delete(TABLE_NAME, ROW_ID + " = ? ", new String[]{ keywordItem.getRowId() + "" });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean deleteKeywordItem(SQLiteDatabase db, String rowId) {
        try {
            db.delete(TABLE_NAME, ROW_ID + " = ? ", new String[]{ rowId + "" });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Removes every keyword of one type, binding the type as text like getKeywordItemsByType.
     */
    public static boolean deleteKeywordItemsByType(SQLiteDatabase db, int keywordType) {
        try {
            db.delete(TABLE_NAME, KEYWORD_TYPE + " = ? ", new String[]{ keywordType + "" });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A null where clause deletes all rows but keeps the table.
     */
    public static boolean deleteAllKeywordItems(SQLiteDatabase db) {
        try {
            db.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Holds _id. It is set only from a cursor or setRowId and is never saved by
     * insertOrUpdateKeywordItem.
     */
    private long id;
    private int type;
    private String key;
    private String category;
    private String info;
    private int count = 0;
    private long at;

    public KeywordItem() {
    }

    /**
     * Reads the parent's state first, then the fields in the exact order writeToParcel writes
     * them. Changing one order without the other swaps fields of the same type.
     */
    public KeywordItem(Parcel in) {
        super(in);
        id = in.readLong();
        type = in.readInt();
        key = in.readString();
        category = in.readString();
        info = in.readString();
        count = in.readInt();
        at = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeString(key);
        dest.writeString(category);
        dest.writeString(info);
        dest.writeInt(count);
        dest.writeLong(at);
    }

    public long getRowId() {
        return id;
    }

    public KeywordItem setRowId(Cursor c) {
        id = l(c, ROW_ID);
        return this;
    }

    public KeywordItem setRowId(long _id) {
        id = _id;
        return this;
    }

    public KeywordItem putRowId(ContentValues v) {
        v.put(ROW_ID, id);
        return this;
    }

    public int getType() {
        return type;
    }

    public KeywordItem setType(int _type) {
        type = _type;
        return this;
    }

    public KeywordItem setType(Cursor c) {
        type = i(c, KEYWORD_TYPE);
        return this;
    }

    public KeywordItem putType(ContentValues v) {
        v.put(KEYWORD_TYPE, type);
        return this;
    }

    public String getKeywordKey() {
        return key;
    }

    public KeywordItem setKeywordKey(Cursor c) {
        key = s(c, KEYWORD_KEY);
        return this;
    }

    public KeywordItem setKeywordKey(String _key) {
        key = _key;
        return this;
    }

    public KeywordItem putKeywordKey(ContentValues v) {
        v.put(KEYWORD_KEY, key);
        return this;
    }

    public String getCategory() {
        return category;
    }

    public KeywordItem setCategory(String _category) {
        category = _category;
        return this;
    }

    public KeywordItem setCategory(Cursor c) {
        category = s(c, KEYWORD_CATEGORY);
        return this;
    }

    public KeywordItem putCategory(ContentValues v) {
        v.put(KEYWORD_CATEGORY, category);
        return this;
    }

    public String getInfo() {
        return info;
    }

    public KeywordItem setInfo(String _info) {
        info = _info;
        return this;
    }

    public KeywordItem setInfo(Cursor c) {
        info = s(c, KEYWORD_INFO);
        return this;
    }

    public KeywordItem putInfo(ContentValues v) {
        v.put(KEYWORD_INFO, info);
        return this;
    }

    public long getKeywordAt() {
        return at;
    }

    public KeywordItem setKeywordAt(Cursor c) {
        at = l(c, KEYWORD_AT);
        return this;
    }

    public KeywordItem setKeywordAt(long _at) {
        at = _at;
        return this;
    }

    public KeywordItem putKeywordAt(ContentValues v) {
        v.put(KEYWORD_AT, at);
        return this;
    }

    public int getKeywordCount() {
        return count;
    }

    public KeywordItem setKeywordCount(Cursor c) {
        count = i(c, KEYWORD_COUNT);
        return this;
    }

    public KeywordItem setKeywordCount(int _count) {
        count = _count;
        return this;
    }

    public KeywordItem putKeywordCount(ContentValues v) {
        v.put(KEYWORD_COUNT, count);
        return this;
    }
}
