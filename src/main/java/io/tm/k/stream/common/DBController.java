/*
 * Single access point for the app's SQLite database. The first instance opens one writable
 * connection through the nested helper, and every later instance reuses that same static
 * connection. Each public method is synchronized on its instance and passes the connection to a
 * static method on the matching data class (keywords, today videos, channels, playlists, videos,
 * app info, activities), which does the SQL. The helper creates all seven tables when the database
 * file is first made, and most list getters only choose the row ordering.
 */
package io.tm.k.stream.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.tm.k.stream.data.ActivitiesItem;
import io.tm.k.stream.data.AppInfoItem;
import io.tm.k.stream.data.ChannelItem;
import io.tm.k.stream.data.KeywordItem;
import io.tm.k.stream.data.PlaylistItem;
import io.tm.k.stream.data.TodayVideoItem;
import io.tm.k.stream.data.VideoItem;

import java.util.ArrayList;
import java.util.List;

public class DBController {

	/**
	 * Column name of the row id. The keyword list orders by this column, highest id first.
	 */
	public static final String DB_ID = "_id";

	private static final String DB_NAME = "kstream.db";
	private static final int DB_VERSION = 1;

	/**
	 * Static so all DBController instances share one helper and one open connection for the life
	 * of the process. Nothing in this class closes it.
	 */
	private static DBHelper helper = null;
	private static SQLiteDatabase db = null;
	private Context context;

	public DBController(Context context) {
		this.context = context;
		if (helper == null) {
			// The application context is used so the long-lived static helper does not keep the
			// Activity or other short-lived context that was passed in.
			helper = new DBHelper(context.getApplicationContext());
			db = helper.getWritableDatabase();
		}
	}

	/**
	 * Predicts the id SQLite will give the next row inserted into tableName by reading that
	 * table's counter in SQLITE_SEQUENCE, which SQLite keeps only for AUTOINCREMENT tables. For
	 * example, a stored seq of 41 returns 42. With no counter row, because nothing was ever
	 * inserted or the table is not AUTOINCREMENT, it returns 0. The id is not reserved, so an
	 * insert by another caller first takes it.
	 */
	public synchronized long getNextDBId(String tableName) {
		long nextId;
		Cursor cr = db.rawQuery("select seq from SQLITE_SEQUENCE where name = ?", new String[] { tableName });
		if (cr.moveToFirst()) {
			nextId = cr.getLong(cr.getColumnIndex("seq"));
		} else {
			nextId = -1;
		}
		cr.close();

		return (nextId + 1);
	}

	/* KeywordItem */
	public synchronized KeywordItem getKeywordItem(String keyword) {
		return KeywordItem.getKeywordItem(db, keyword);
	}

	public synchronized List<KeywordItem> getKeywordItemsByType(int type) {
		return KeywordItem.getKeywordItemsByType(db, type);
	}

	public synchronized List<KeywordItem> getKeywordItems() {
		return KeywordItem.getKeywordItems(db, null, null, null, null, null, "_id DESC", null);
	}

	public synchronized boolean insertOrUpdateKeywordItem(KeywordItem item) {
		return KeywordItem.insertOrUpdateKeywordItem(db, item);
	}

	public synchronized boolean deleteKeywordItem(KeywordItem item) {
		return KeywordItem.deleteKeywordItem(db, item);
	}

	public synchronized boolean deleteKeywordItemsByType(int type) {
		return KeywordItem.deleteKeywordItemsByType(db, type);
	}

	public synchronized boolean deleteAllKeywordItems() {
		return KeywordItem.deleteAllKeywordItems(db);
	}

	/* TodayVideoItem */
	public synchronized TodayVideoItem getTodayVideoItem(String videoId) {
		return TodayVideoItem.getTodayVideoItem(db, videoId);
	}

	public synchronized List<TodayVideoItem> getTodayVideoItems() {
		return TodayVideoItem.getTodayVideoItems(db, null, null, null, null, null, "today_history_at DESC", null);
	}

	public synchronized boolean insertOrUpdateTodayVideoItem(TodayVideoItem item) {
		return TodayVideoItem.insertOrUpdateTodayVideoItem(db, item);
	}

	public synchronized boolean deleteTodayVideoItems(TodayVideoItem item) {
		return TodayVideoItem.deleteTodayVideoItem(db, item);
	}

	public synchronized boolean deleteAllTodayVideoItems() {
		return TodayVideoItem.deleteAllTodayVideoItems(db);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/* ChannelItem */
	public synchronized boolean existAddedChannelItem(String cId) {
		ChannelItem item = ChannelItem.getChannelItemByCID(db, cId);
		if ((item != null) && (item.isAdded())) {
			return true;
		}
		return false;
	}

	public synchronized ChannelItem getChannelItemByCId(String cId) {
		return ChannelItem.getChannelItemByCID(db, cId);
	}

	public synchronized ChannelItem getChannelItem(String channelId) {
		return ChannelItem.getChannelItem(db, channelId);
	}

	public synchronized List<ChannelItem> getChannelItems() {
		return ChannelItem.getChannelItems(db, null, null, null, null, null, "channel_index DESC", null);
	}

	public synchronized List<ChannelItem> getLocalChannelItems() { return ChannelItem.getLocalChannelItems(db); }

	public synchronized int getLocalChannelMaxIndex() { return ChannelItem.getLocalChannelMaxIndex(db); }

	public synchronized List<ChannelItem> getChannelItemsByApp(String app) {
		return ChannelItem.getChannelItemsByApp(db, app);
	}

	public synchronized List<ChannelItem> getChannelItemsByCategory(String category) {
		return ChannelItem.getChannelItemsByCategory(db, category);
	}

	/**
	 * Category numbers such as Common.CATEGORY_COVER_DANCE are matched as text, so 2 becomes "2"
	 * and goes through the same query as the String overload.
	 */
	public synchronized List<ChannelItem> getChannelItemsByCategory(int category) {
		return ChannelItem.getChannelItemsByCategory(db, "" + category);
	}

	public synchronized boolean insertOrUpdateChannelItem(ChannelItem item) {
		return ChannelItem.insertOrUpdateChannelItem(db, item);
	}

	public synchronized boolean updateChannelItemIndex(ChannelItem item) {
		return ChannelItem.updateChannelIndex(db, item);
	}

	public synchronized boolean deleteChannelItem(ChannelItem item) {
		return ChannelItem.deleteChannelItem(db, item);
	}

	public synchronized boolean deleteAllChannelItems() {
		return ChannelItem.deleteAllChannelItems(db);
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/* PlaylistItem */

	public synchronized boolean checkDuplicatePlaylistTitle(String title) {
		return PlaylistItem.checkDuplicateTitle(db, title);
	}

	public synchronized PlaylistItem getPlaylistItem(String id) {
		return PlaylistItem.getPlaylistItem(db, id);
	}

	public synchronized List<PlaylistItem> getLocalPlaylistItems() {
		return PlaylistItem.getLocalPlaylistItems(db);
	}

	/**
	 * Counts by loading every video row of the playlist and taking the list size, so the cost
	 * grows with playlist length. The nested call to getVideoItemsByPlaylist locks the same
	 * instance, which Java allows because monitors are reentrant.
	 */
	public synchronized int getPlaylistItemCount(String id) {
		List<VideoItem> items = new ArrayList<>();
		items.addAll(getVideoItemsByPlaylist(id));
		return items.size();
	}

	public synchronized List<PlaylistItem> getPlaylistItems() {
		// No ordering clause is given, so rows come back in whatever order SQLite returns them.
		// The same holds for getVideoItems and getAppInfoItems.
		return PlaylistItem.getPlaylistItems(db, null, null, null, null, null, null, null);
	}

	public synchronized boolean insertOrUpdatePlaylistItem(PlaylistItem item) {
		return PlaylistItem.insertOrUpdatePlaylistItem(db, item);
	}

	public synchronized boolean deletePlaylistItem(PlaylistItem item) {
		return PlaylistItem.deletePlaylistItem(db, item);
	}

	public synchronized boolean deleteAllPlaylistItems() {
		return PlaylistItem.deleteAllPlaylistItems(db);
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/* VideoItem */
	public synchronized VideoItem getVideoItem(String id) {
		return VideoItem.getVideoItem(db, id);
	}

	public synchronized List<VideoItem> getVideoItemsByPlaylist(String playlistId) {
		return VideoItem.getVideoItemsByPlaylist(db, playlistId);
	}

	public synchronized List<VideoItem> getVideoItems() {
		return VideoItem.getVideoItems(db, null, null, null, null, null, null, null);
	}

	public synchronized boolean insertOrUpdateVideoItem(VideoItem item) {
		return VideoItem.insertOrUpdateVideoItem(db, item);
	}

	public synchronized boolean deleteVideoItem(String id) {
		return VideoItem.deleteVideoItem(db, id);
	}

	public synchronized boolean deleteVideoItem(VideoItem item) {
		return VideoItem.deleteVideoItem(db, item);
	}

	public synchronized boolean deleteVideoItemsByPlaylist(String playlistId) {
		return VideoItem.deleteVideoItemsByPlaylist(db, playlistId);
	}

	public synchronized boolean deleteAllVideoItems() {
		return VideoItem.deleteAllVideoItems(db);
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/* AppInfoItem */
	public synchronized AppInfoItem getAppInfoItem(String appId) {
		return AppInfoItem.getAppInfoItem(db, appId);
	}

	public synchronized List<AppInfoItem> getAppInfoItems() {
		return AppInfoItem.getAppInfoItems(db, null, null, null, null, null, null, null);
	}

	public synchronized boolean insertOrUpdateAppInfoItem(AppInfoItem item) {
		return AppInfoItem.insertOrUpdateAppInfoItem(db, item);
	}

	public synchronized boolean deleteAppInfoItem(String application_id) {
		return AppInfoItem.deleteAppInfoItem(db, application_id);
	}

	public synchronized boolean deleteAllAppInfoItems() {
		return AppInfoItem.deleteAllAppInfoItems(db);
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/* ActivitiesItem */
	public synchronized List<ActivitiesItem> geteActivitiesItems() {
		return ActivitiesItem.getActivitiesItems(db, null, null, null, null, null, "activities_at DESC", null);
	}

	public synchronized boolean insertOrUpdateActivitiesItem(ActivitiesItem item) {
		return ActivitiesItem.insertOrUpdateActivitiesItem(db, item);
	}

	public synchronized boolean deleteActivitiesItem(ActivitiesItem item) {
		return ActivitiesItem.deleteActivitiesItem(db, item);
	}

	public synchronized boolean deleteAllActivitiesItems() {
		return ActivitiesItem.deleteAllActivitiesItems(db);
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static class DBHelper extends SQLiteOpenHelper {

		/**
		 * Opens or creates the kstream.db file at schema version 1. SQLite calls onCreate only
		 * when the file does not exist yet.
		 */
		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createAllTables(db);
		}

		/**
		 * Empty, so raising DB_VERSION leaves existing tables unchanged on installed copies. A
		 * schema change reaches them only through code placed here.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		/**
		 * Creates one table per data class. Every table the controller reads must be created here,
		 * because onCreate runs just once per database file.
		 */
		private void createAllTables(SQLiteDatabase db) {
			ChannelItem.createTableChannel(db);
			TodayVideoItem.createTableTodayVideoItems(db);
			KeywordItem.createTableKeyword(db);
			VideoItem.createTableVideos(db);
			PlaylistItem.createTablePlaylist(db);
			AppInfoItem.createTableAppInfo(db);
			ActivitiesItem.createTableActivitiesItems(db);
		}

		private void dropAllTables(SQLiteDatabase db) {
		}
	}
}
