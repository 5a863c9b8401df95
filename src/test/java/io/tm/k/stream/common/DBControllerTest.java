/*
 * Checks DBController's write and read paths table by table against the test application's
 * database, which TestApp resets for each test. Each test upserts rows, writes one key again with
 * changed fields, and then asserts three things. It checks the row count, that the later write
 * won, and the filters and order of the list queries. Deletes are checked to remove only their
 * target.
 */
package io.tm.k.stream.common;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import io.tm.k.stream.data.ActivitiesItem;
import io.tm.k.stream.data.AppInfoItem;
import io.tm.k.stream.data.ChannelItem;
import io.tm.k.stream.data.KeywordItem;
import io.tm.k.stream.data.PlaylistItem;
import io.tm.k.stream.data.TodayVideoItem;
import io.tm.k.stream.data.VideoItem;

@RunWith(RobolectricTestRunner.class)
public class DBControllerTest {
    private DBController db;

    @Before
    public void setUp() {
        db = new DBController(RuntimeEnvironment.getApplication());
    }

    /**
     * The title is derived as "t" plus the channelId, e.g. channel("a", …) gets "ta". A different
     * title read back therefore proves that a later write replaced the row.
     */
    private static ChannelItem channel(String channelId, String cId, boolean added, int index) {
        return new ChannelItem().setChannelId(channelId).setCId(cId).setTitle("t" + channelId).setAdded(added).setIndex(index);
    }

    @Test
    public void channelUpsertByChannelIdAndLocalList() {
        db.insertOrUpdateChannelItem(channel("a", "UCa", true, 2));
        db.insertOrUpdateChannelItem(channel("b", "UCb", false, 7));
        db.insertOrUpdateChannelItem(channel("c", "UCc", true, 1));
        // Same channelId "a" as the first write, now with a new title and index 3. It must update
        // that row, so the count stays at 3.
        db.insertOrUpdateChannelItem(channel("a", "UCa", true, 3).setTitle("renamed"));

        assertEquals(3, db.getChannelItems().size());
        assertEquals("renamed", db.getChannelItem("a").getTitle());
        assertEquals("b", db.getChannelItemByCId("UCb").getChannelId());
        // Checked by cId and true only for a stored row with added set. UCb is stored but not
        // added, and UCx is absent.
        assertTrue(db.existAddedChannelItem("UCa"));
        assertFalse(db.existAddedChannelItem("UCb"));
        assertFalse(db.existAddedChannelItem("UCx"));
        // The local list holds only the added channels, c (index 1) before a (index 3 after the
        // update), so it is ordered by ascending index. The maximum of 7 comes from b, which is
        // not added, so the maximum covers rows outside the local list.
        List<ChannelItem> local = db.getLocalChannelItems();
        assertEquals(2, local.size());
        assertEquals("c", local.get(0).getChannelId());
        assertEquals("a", local.get(1).getChannelId());
        assertEquals(7, db.getLocalChannelMaxIndex());

        db.deleteChannelItem(local.get(0));
        assertNull(db.getChannelItem("c"));
    }

    @Test
    public void videoUpsertByVideoIdInPlaylistOrder() {
        db.insertOrUpdateVideoItem(new VideoItem().setVideoId("v1").setVId("Y1").setPlaylistId("p").setIndex(1).setTitle("one"));
        db.insertOrUpdateVideoItem(new VideoItem().setVideoId("v2").setVId("Y2").setPlaylistId("p").setIndex(0).setTitle("two"));
        // v1 again with index 2 and a new title replaces the first v1 row, so v1 now sorts after
        // v2 (index 0).
        db.insertOrUpdateVideoItem(new VideoItem().setVideoId("v1").setVId("Y1").setPlaylistId("p").setIndex(2).setTitle("one again"));
        // v3 belongs to another playlist and has no vId. It must stay out of p's list and survive
        // deleting p's videos, as the last assert checks.
        db.insertOrUpdateVideoItem(new VideoItem().setVideoId("v3").setPlaylistId("other"));

        List<VideoItem> list = db.getVideoItemsByPlaylist("p");
        assertEquals(2, list.size());
        assertEquals("Y2", list.get(0).getVId());
        assertEquals("one again", list.get(1).getTitle());
        assertEquals(2, db.getPlaylistItemCount("p"));
        // a video read again is the same video, another one with the same index is not
        assertTrue(new HashSet<>(list).contains(db.getVideoItemsByPlaylist("p").get(1)));
        assertFalse(list.contains(new VideoItem().setVideoId("v9").setVId("Y9").setIndex(2)));

        // This delete takes the videoId string, whereas the channel and playlist deletes take the
        // item.
        db.deleteVideoItem("v2");
        assertEquals(1, db.getPlaylistItemCount("p"));
        db.deleteVideoItemsByPlaylist("p");
        assertEquals(0, db.getPlaylistItemCount("p"));
        assertEquals(1, db.getVideoItems().size());
    }

    @Test
    public void playlistsLocalListAndDuplicateTitle() {
        db.insertOrUpdatePlaylistItem(new PlaylistItem().setPlaylistId("l1").setPId(Common.APP_ID_LOCAL).setTitle("Mine"));
        db.insertOrUpdatePlaylistItem(new PlaylistItem().setPlaylistId("id_kpop").setPId(Common.MAIN_PLAYLIST_KPOP).setTitle("K-POP"));
        // The same playlistId l1 with a new title replaces the row, leaving two playlists.
        db.insertOrUpdatePlaylistItem(new PlaylistItem().setPlaylistId("l1").setPId(Common.APP_ID_LOCAL).setTitle("Mine 2"));

        assertEquals(2, db.getPlaylistItems().size());
        // Only the playlist whose pId is Common.APP_ID_LOCAL is expected here; the K-POP one has
        // MAIN_PLAYLIST_KPOP.
        List<PlaylistItem> local = db.getLocalPlaylistItems();
        assertEquals(1, local.size());
        assertEquals("Mine 2", local.get(0).getTitle());
        // The check compares against stored titles, so the replaced title "Mine" no longer counts
        // as taken.
        assertTrue(db.checkDuplicatePlaylistTitle("Mine 2"));
        assertFalse(db.checkDuplicatePlaylistTitle("Mine"));

        db.deletePlaylistItem(local.get(0));
        assertNull(db.getPlaylistItem("l1"));
    }

    @Test
    public void keywordUpsertByKeyAndType() {
        // The key is the pair of keywordKey and type. "bts" with type 0 and with type 1 are two
        // rows, and the third write updates the type-0 row to keywordAt 3.
        db.insertOrUpdateKeywordItem(new KeywordItem().setKeywordKey("bts").setType(0).setKeywordAt(1));
        db.insertOrUpdateKeywordItem(new KeywordItem().setKeywordKey("bts").setType(1).setKeywordAt(2));
        db.insertOrUpdateKeywordItem(new KeywordItem().setKeywordKey("bts").setType(0).setKeywordAt(3));

        assertEquals(2, db.getKeywordItems().size());
        List<KeywordItem> type0 = db.getKeywordItemsByType(0);
        assertEquals(1, type0.size());
        assertEquals(3, type0.get(0).getKeywordAt());

        db.deleteKeywordItem(type0.get(0));
        assertEquals(0, db.getKeywordItemsByType(0).size());
        db.deleteAllKeywordItems();
        assertEquals(0, db.getKeywordItems().size());
    }

    @Test
    public void todayVideoUpsertByVideoIdNewestFirst() {
        // Rows are keyed by the video's vId, so the third write with Y1 replaces the first. With
        // historyAt 30 it sorts first. The test expects getVideoId to return the vId, "Y2" for the
        // second row.
        db.insertOrUpdateTodayVideoItem(new TodayVideoItem(new VideoItem().setVId("Y1").setTitle("a")).setHistoryAt(10));
        db.insertOrUpdateTodayVideoItem(new TodayVideoItem(new VideoItem().setVId("Y2").setTitle("b")).setHistoryAt(20));
        db.insertOrUpdateTodayVideoItem(new TodayVideoItem(new VideoItem().setVId("Y1").setTitle("a2")).setHistoryAt(30));

        List<TodayVideoItem> list = db.getTodayVideoItems();
        assertEquals(2, list.size());
        assertEquals("a2", list.get(0).getTitle());
        assertEquals("Y2", list.get(1).getVideoId());

        db.deleteTodayVideoItems(list.get(0));
        assertEquals(1, db.getTodayVideoItems().size());
    }

    @Test
    public void activitiesOneRowPerEventNewestFirst() {
        ActivitiesItem first = new ActivitiesItem(new PlaylistItem().setTitle("P")).setType(ActivitiesItem.TYPE_PLAYLIST).setAction(ActivitiesItem.ACTION_CREATE).setAt(100);
        db.insertOrUpdateActivitiesItem(first);
        db.insertOrUpdateActivitiesItem(new ActivitiesItem(new ChannelItem().setTitle("C")).setType(ActivitiesItem.TYPE_CHANNEL).setAction(ActivitiesItem.ACTION_ADD).setAt(300));
        db.insertOrUpdateActivitiesItem(new ActivitiesItem().setTitle("kpop").setType(ActivitiesItem.TYPE_CHANNEL).setAction(ActivitiesItem.ACTION_SEARCH).setAt(200));
        // The same instance is saved again with only its action changed. It keeps its activitiesId
        // and so updates its row, while the two items built separately add rows, giving 3.
        db.insertOrUpdateActivitiesItem(first.setAction(ActivitiesItem.ACTION_PLAY));

        // The expected order is by at, descending: C at 300, kpop at 200, then the playlist at 100
        // with its updated action.
        List<ActivitiesItem> list = db.geteActivitiesItems();
        assertEquals(3, list.size());
        assertEquals("C", list.get(0).getTitle());
        assertEquals("kpop", list.get(1).getTitle());
        assertEquals(ActivitiesItem.ACTION_PLAY, list.get(2).getAction());

        db.deleteActivitiesItem(list.get(0));
        assertEquals(2, db.geteActivitiesItems().size());
        db.deleteAllActivitiesItems();
        assertTrue(db.geteActivitiesItems().isEmpty());
    }

    @Test
    public void appInfoFromMapByAppId() {
        // The table may hold rows before this test writes any, so the count is checked relative to
        // them.
        int shipped = db.getAppInfoItems().size();
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_kstream", "1");
        map.put("name", "K-POP");
        map.put("version", "3");
        map.put("list_url", "gs://b/kpop.json");
        map.put("tag", "ktest");
        map.put("category", new java.util.ArrayList<>());
        db.insertOrUpdateAppInfoItem(new AppInfoItem(map));
        map.put("version", "4");
        // The same map with version 4. The id is derived from the tag, with ktest becoming
        // app_ktest as the lookups below show, so this updates the row rather than adding one.
        db.insertOrUpdateAppInfoItem(new AppInfoItem(map));

        assertEquals(shipped + 1, db.getAppInfoItems().size());
        assertEquals("4", db.getAppInfoItem("app_ktest").getVersion());
        db.deleteAppInfoItem("app_ktest");
        assertNull(db.getAppInfoItem("app_ktest"));
    }
}
