/*
 * Describes one app entry and moves it between three forms: a parsed map, a row of the app_info
 * SQLite table, and a Parcel. The map constructor fills the fields and joins each language's
 * category labels into one "&&"-separated string. insertOrUpdateAppInfoItem writes fields through
 * the chained put methods, keyed by app_id. getAppInfoItems reads rows back through the chained
 * Cursor setters, which split the joined strings into arrays again. The Parcel constructor must
 * read fields in exactly the order writeToParcel writes them, after the TableObject part.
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
import java.util.HashMap;
import java.util.List;

public class AppInfoItem extends TableObject {
	
	public static final String TABLE_NAME           = "app_info";
	
	public static final String ROW_ID               = "_id";
	public static final String APP_ID              = "app_id";
    public static final String APP_NAME             = "app_name";
    public static final String APP_VERSION          = "app_version";
    public static final String APP_URL              = "app_url";
    
    /**
     * These columns hold the joined "&&" form of the labels for one language, not one label each.
     */
    public static final String APP_CATEGORY_EN = "app_category_en";
    public static final String APP_CATEGORY_KO = "app_category_ko";
    public static final String APP_CATEGORY_JA = "app_category_ja";
	
	public static final String APP_TAG              = "app_tag";	
    
    public static final String APP_UPDATE_AT		= "app_update_at";
    
    private long id;
    private String appId;
    private String name;
    private String version;
    private String url;
    /**
     * The arrays hold one label per category in list order, and the str_ fields below hold the
     * same labels joined. Only the joined strings are stored in the database; the arrays are
     * rebuilt from them when a row is read.
     */
    private String[] category_en;
    private String[] category_ko;
    private String[] category_ja;
    private String str_category_en;
    private String str_category_ko;
    private String str_category_ja;
    private String tag;
    private long updateAt;
    
	public AppInfoItem() {
	}
	
	/**
	 * Every key read here must be present in the map. A missing key makes get return null, and the
	 * following toString throws NullPointerException.
	 */
	public AppInfoItem(HashMap<String, Object> hash) {
		// Only entries flagged with use_kstream = 1 are filled in
		if(!hash.get("use_kstream").toString().equalsIgnoreCase("1")) {
			// An entry that is not flagged leaves every field null or 0, including appId, which is
			// the database key.
			return;
		}		
		name = hash.get("name").toString();
		version = hash.get("version").toString();
		url = hash.get("list_url").toString();
		tag = hash.get("tag").toString();
		// The key is derived from the tag, for example tag "music" gives appId "app_music".
		appId = "app_"+tag;
		// The "category" value must be a List whose elements are maps; each one is parsed by
		// CategoryItem.
		List list = (List)hash.get("category");
		// An empty list gives empty arrays, and the joined strings stay null.
		category_en = new String[list.size()];
		category_ko = new String[list.size()];
		category_ja = new String[list.size()];
		for(int i=0; i<list.size(); i++) {
			CategoryItem item = new CategoryItem((HashMap)list.get(i));
			category_en[i] = item.getEnLabel();
			category_ko[i] = item.getKoLabel();
			category_ja[i] = item.getJaLabel();

			// Labels are joined with "&&" in list order, e.g. "Music", "News" gives "Music&&News".
			// A null or empty result so far is replaced rather than appended to, so leading
			// missing or empty labels do not appear in the joined form. A later missing label is
			// joined as an empty one, not as "null".
			if(TextUtils.isEmpty(str_category_en)){
				str_category_en = item.getEnLabel();
			} else {
				str_category_en += "&&"+(item.getEnLabel() == null ? "" : item.getEnLabel());
			}
			if(TextUtils.isEmpty(str_category_ko)){
				str_category_ko = item.getKoLabel();
			} else {
				str_category_ko += "&&"+(item.getKoLabel() == null ? "" : item.getKoLabel());
			}

			if(TextUtils.isEmpty(str_category_ja)){
				str_category_ja = item.getJaLabel();
			} else {
				str_category_ja += "&&"+(item.getJaLabel() == null ? "" : item.getJaLabel());
			}
		}
	}

	/**
	 * The not null constraint on app_update_at is always met by writes from this class, because
	 * putUpdateAt stores the primitive long.
	 */
	public static void createTableAppInfo(SQLiteDatabase db) {
		String s = "create table " + TABLE_NAME + " ("
				
				+ ROW_ID + " integer primary key autoincrement, "
				+ APP_ID + " text, "
				+ APP_NAME + " text, "
				+ APP_VERSION + " text, "
				+ APP_URL + " text, "
				+ APP_CATEGORY_EN + " text, "
				+ APP_CATEGORY_KO + " text, "
				+ APP_CATEGORY_JA + " text, "
				+ APP_TAG + " text, "				
				+ APP_UPDATE_AT + " integer not null) ";
		db.execSQL(s);
	}

	public static AppInfoItem getAppInfoItem(SQLiteDatabase db, String appId) {
		// The row limit is passed as the string "1". The method returns null when no row matches.
		List<AppInfoItem> list = getAppInfoItems(db, null, APP_ID + " = ?", new String[]{appId}, null, null, null, "" + 1);
		return (list.size() > 0) ? list.get(0) : null;
	}

	/**
	 * Arguments go straight to SQLiteDatabase.query. Any exception is caught and printed, so the
	 * caller gets the rows collected so far, possibly none, instead of an error. On an empty
	 * cursor, moveToFirst leaves isAfterLast true and the loop adds nothing. The cursor is closed
	 * by try-with-resources.
	 */
	public static List<AppInfoItem> getAppInfoItems(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		List<AppInfoItem> list = new ArrayList<>();
		try (Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit)) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// Each row becomes a new item. The category setters also rebuild the label arrays
				// from the stored joined strings.
				list.add((new AppInfoItem())
                        .setRowId(cursor)
						.setAppId(cursor)
						.setName(cursor)
						.setVersion(cursor)
						.setUrl(cursor)
                        .setCategoryEn(cursor)
                        .setCategoryKo(cursor)
						.setCategoryJa(cursor)
						.setTag(cursor)
						.setUpdateAt(cursor)
						);
			}
		} catch (Exception e) { e.printStackTrace(); }
		
		return list;
	}
	
	/**
	 * Upsert keyed by app_id. The update runs first; if it changes 0 rows, the same values are
	 * inserted. For example, the first call for "app_music" inserts a row and a later call
	 * overwrites it. The row id is not put, so the autoincrement column assigns it on insert. If
	 * several rows share the app_id, the update changes all of them.
	 */
	public static boolean insertOrUpdateAppInfoItem(SQLiteDatabase db, AppInfoItem item) {
		try {
			ContentValues cv = new ContentValues();
			
			item.putAppId(cv)
            .putName(cv)
            .putVersion(cv)
            .putUrl(cv)
            .putCategoryEn(cv)
            .putCategoryKo(cv)
            .putCategoryJa(cv)
            .putTag(cv)
            .putUpdateAt(cv);

			int updated = db.update(TABLE_NAME, cv, APP_ID+"=? ", new String[]{item.getAppId()});
			if(updated == 0) {
				db.insert(TABLE_NAME, null, cv);
			}
			return true;
		} catch (Exception e) {
			// Any exception thrown during the write is logged with the item's name and reported as
			// false.
			LogUtil.log("DB Insert Error !!!! "+item.getName());
			LogUtil.log(e.getMessage());
			
			return false;
		}		
	}
	
    public static boolean deleteAppInfoItem(SQLiteDatabase db, String appId) {
        try {
            // Removes every row with this app_id. Appending "" turns a null appId into the string
            // "null".
            db.delete(TABLE_NAME, APP_ID+" = ? ", new String[]{appId + ""});
            return true;
        } catch (Exception e) { e.printStackTrace(); }

        return false;
    }
	
    public static boolean deleteAllAppInfoItems(SQLiteDatabase db) {
    	try {
            // A null where clause removes all rows of the table.
            db.delete(TABLE_NAME, null, null);
            return true;
        } catch (Exception e) { e.printStackTrace(); }

        return false;
    }
    
    public static final Parcelable.Creator<AppInfoItem> CREATOR = new Parcelable.Creator<AppInfoItem>() {
        public AppInfoItem createFromParcel(Parcel source) {
            return new AppInfoItem(source);
        }

        public AppInfoItem[] newArray(int size) {
            return new AppInfoItem[size];
        }
    };

    /**
     * Reads fields in the same order as writeToParcel, after the TableObject part read by super.
     */
    public AppInfoItem(Parcel in) {
        super(in);
        id = in.readLong();
        appId = in.readString();
        name = in.readString();
        version = in.readString();
        url = in.readString();
        category_en = in.createStringArray();
        category_ko = in.createStringArray();
        category_ja = in.createStringArray();
        str_category_en = in.readString();
        str_category_ko = in.readString();
        str_category_ja = in.readString();
        tag = in.readString();
        updateAt = in.readLong();
    }

    /**
     * The write order here defines the order the Parcel constructor reads back; change both
     * together.
     */
    public void writeToParcel(Parcel out, int flag) {
        super.writeToParcel(out, flag);
        out.writeLong(id);
        out.writeString(appId);
        out.writeString(name);
        out.writeString(version);
        out.writeString(url);
        out.writeStringArray(category_en);
        out.writeStringArray(category_ko);
        out.writeStringArray(category_ja);
        out.writeString(str_category_en);
        out.writeString(str_category_ko);
        out.writeString(str_category_ja);
        out.writeString(tag);
        out.writeLong(updateAt);
    }

    /**
     * Equality uses only the tag, so items with different names or versions but the same tag are
     * equal. TextUtils.equals also treats two null tags as equal. hashCode uses the same field, so
     * the two stay consistent.
     */
    public boolean equals(Object o) {
        return (o instanceof AppInfoItem) ? TextUtils.equals(tag, ((AppInfoItem)o).tag) : false;
    }

    @Override
    public int hashCode() {
        return tag == null ? 0 : tag.hashCode();
    }

    public long getRowId() { return id; }
    /**
     * The row id is read from the cursor but not written by insertOrUpdateAppInfoItem.
     */
    public AppInfoItem setRowId(Cursor c) { id = l(c, ROW_ID); return this; }
    public AppInfoItem setRowId(long id) { this.id = id; return this; }
    public AppInfoItem putRowId(ContentValues cv) { cv.put(ROW_ID, id); return this; }
    
    public String getAppId() { return appId; }
    public AppInfoItem setAppId(String appId) { this.appId = appId; return this; }
    public AppInfoItem setAppId(Cursor c) { appId = s(c, APP_ID); return this; }
    public AppInfoItem putAppId(ContentValues cv) { cv.put(APP_ID, appId);  return this; }
    
    public String getName() { return name; }
    public AppInfoItem setName(String n) { name = n; return this; }
    public AppInfoItem setName(Cursor c) { name = s(c, APP_NAME); return this; }
    public AppInfoItem putName(ContentValues cv) { cv.put(APP_NAME, name); return this; }
    
    public String getVersion() { return version; }
    public AppInfoItem setVersion(String v) { version = v; return this; }
    public AppInfoItem setVersion(Cursor c) { version = s(c, APP_VERSION); return this; }
    public AppInfoItem putVersion(ContentValues cv) { cv.put(APP_VERSION, version); return this; }

    public String getUrl() { return url; }
    public AppInfoItem setUrl(String u) { url = u; return this; }
    public AppInfoItem setUrl(Cursor c) { url = s(c, APP_URL); return this; }
    public AppInfoItem putUrl(ContentValues cv) { cv.put(APP_URL, url); return this; }

    public String[] getCategory_en() { return category_en; }
    public AppInfoItem setCategory_en(String[] category) { this.category_en = category; return this; }

    /**
     * Returns the joined string; getCategory_en returns the split array.
     */
    public String getCategoryEn() { return str_category_en;  }
    public AppInfoItem setCategoryEn(String category) { str_category_en = category; return this; }
    /**
     * A non-empty column is split on "&&", for example "Music&&News" gives ["Music", "News"].
     * String.split drops trailing empty pieces, so "Music&&" gives ["Music"]. A null or empty
     * column leaves the array as it was, which is null for a new item.
     */
    public AppInfoItem setCategoryEn(Cursor c) {str_category_en = s(c, APP_CATEGORY_EN);
        if(!TextUtils.isEmpty(str_category_en)) {
            String[] temp = str_category_en.split("&&");
            if(temp != null) {
                setCategory_en(temp);
            }
        }
        return this;
    }
    public AppInfoItem putCategoryEn(ContentValues cv) { cv.put(APP_CATEGORY_EN, str_category_en); return this; }

    public String[] getCategory_ko() { return category_ko; }
    public AppInfoItem setCategory_ko(String[] category) { this.category_ko = category; return this; }

    public String getCategoryKo() { return str_category_ko;  }
    public AppInfoItem setCategoryKo(String category) { str_category_ko = category; return this; }
    /**
     * Same splitting as setCategoryEn, applied to the Korean column.
     */
    public AppInfoItem setCategoryKo(Cursor c) {str_category_ko = s(c, APP_CATEGORY_KO);
        if(!TextUtils.isEmpty(str_category_ko)) {
            String[] temp = str_category_ko.split("&&");
            if(temp != null) {
                setCategory_ko(temp);
            }
        }
        return this;
    }
    public AppInfoItem putCategoryKo(ContentValues cv) { cv.put(APP_CATEGORY_KO, str_category_ko); return this; }

    public String[] getCategory_ja() { return category_ja; }
    public AppInfoItem setCategory_ja(String[] category) { this.category_ja = category; return this; }

    public String getCategoryJa() { return str_category_ja;  }
    public AppInfoItem setCategoryJa(String category) { str_category_ja = category; return this; }
    /**
     * Same splitting as setCategoryEn, applied to the Japanese column.
     */
    public AppInfoItem setCategoryJa(Cursor c) {str_category_ja = s(c, APP_CATEGORY_JA);
        if(!TextUtils.isEmpty(str_category_ja)) {
            String[] temp = str_category_ja.split("&&");
            if(temp != null) {
                setCategory_ja(temp);
            }
        }
        return this;
    }
    public AppInfoItem putCategoryJa(ContentValues cv) { cv.put(APP_CATEGORY_JA, str_category_ja); return this; }

    public String getTag() { return tag; }
    public AppInfoItem setTag(String t) { tag = t; return this; }
    public AppInfoItem setTag(Cursor c) {tag = s(c, APP_TAG); return this; }
    public AppInfoItem putTag(ContentValues cv) {cv.put(APP_TAG, tag); return this; }
    
    public long getUpdateAt() { return updateAt; }
    public AppInfoItem setUpdateAt(long u) { updateAt = u; return this; }
    public AppInfoItem setUpdateAt(Cursor c) { updateAt = l(c, APP_UPDATE_AT); return this; }
    public AppInfoItem putUpdateAt(ContentValues cv) { cv.put(APP_UPDATE_AT, updateAt); return this; }

	/**
	 * Holds the labels of one category entry. Only the map constructor and the label getters are
	 * used by AppInfoItem.
	 */
	private class CategoryItem extends TableObject{
		private int index;
		private String enLabel;
		private String koLabel;
		private String jaLabel;
				
		
		public CategoryItem() {
		}
		
		/**
		 * A missing or non-numeric "index" sets index to -1 instead of failing. A missing "index"
		 * key makes toString throw NullPointerException, which is caught here.
		 */
		public CategoryItem(HashMap<String, Object> hash) {
			try {
				index = Integer.parseInt(hash.get("index").toString());
			}catch(Exception e) {
				index = -1;
				e.printStackTrace();
			}
			// A label whose key is absent stays null, and the joining loop then adds it as an
			// empty piece.
			if(hash.containsKey("en")) {
				enLabel =hash.get("en").toString();
			}
			if(hash.containsKey("ko")) {
				koLabel = hash.get("ko").toString();
			}
			if(hash.containsKey("ja")) {
				jaLabel = hash.get("ja").toString();
			}
			
		}
		
	    public final Parcelable.Creator<CategoryItem> CREATOR = new Parcelable.Creator<CategoryItem>() {
	        public CategoryItem createFromParcel(Parcel source) {
	            return new CategoryItem(source);
	        }

	        public CategoryItem[] newArray(int size) {
	            return new CategoryItem[size];
	        }
	    };

	    /**
	     * Reads fields in the same order as writeToParcel below, after the TableObject part.
	     */
	    public CategoryItem(Parcel in) {
	        super(in);
	        index = in.readInt();
	        enLabel = in.readString();
	        koLabel =  in.readString();
	        jaLabel =  in.readString();
	    }

	    public void writeToParcel(Parcel out, int flag) {
	        super.writeToParcel(out, flag);
	        out.writeInt(index);
	        out.writeString(enLabel);
	        out.writeString(koLabel);
	        out.writeString(jaLabel);
	    }
		   
	    public int getIndex() { return index; }
	    public CategoryItem setIndex(int index) { this.index = index; return this; }
	    
	    public String getEnLabel() { return enLabel; }
	    public CategoryItem setEnLabel(String label_en) { this.enLabel = label_en; return this; }
	    
	    public String getKoLabel() { return koLabel; }
	    public CategoryItem setKoLabel(String label_ko) { this.koLabel = label_ko; return this; }
	    
	    public String getJaLabel() { return this.jaLabel; }
	    public CategoryItem setJaLabel(String label_ja) { this.jaLabel = label_ja; return this; }

	}

}
