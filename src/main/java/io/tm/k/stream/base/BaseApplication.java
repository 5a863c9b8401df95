/*
 * Runs at each process start. It reads the raw JSON resource into a byte buffer, decodes it as
 * UTF-8 and converts it to nested HashMap and ArrayList values. It then saves each entry of "apps"
 * through DBController and builds the two channel lists the getters return. Any failure stops the
 * rest of the loading, and lists not yet built stay null.
 */
package io.tm.k.stream.base;

import android.app.Application;

import io.tm.k.stream.R;
import io.tm.k.stream.common.DBController;
import io.tm.k.stream.data.AppInfoItem;
import io.tm.k.stream.data.ChannelItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The application. At start it reads the shipped data (res/raw/app_data.json): it stores the four
 * theme apps in the app_info table and keeps the recommended and trend channels.
 */
public class BaseApplication extends Application {
    private List<ChannelItem> recommendItems;
    private List<ChannelItem> trendItems;

    @Override
    public void onCreate() {
        super.onCreate();
        try (InputStream in = getResources().openRawResource(R.raw.app_data)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads 4096 bytes at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            HashMap<String, Object> data = toMap(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));

            DBController db = new DBController(this);
            // A missing key gives null and fails in this loop or in toChannels. Apps are saved
            // before the channel lists are built, so a failure here leaves both lists null.
            for (Object app : (List) data.get("apps")) {
                db.insertOrUpdateAppInfoItem(new AppInfoItem((HashMap<String, Object>) app));
            }
            recommendItems = toChannels((List) data.get("recommend"));
            trendItems = toChannels((List) data.get("trend"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<ChannelItem> getRecommendItems() {
        return recommendItems;
    }

    public List<ChannelItem> getTrendItems() {
        return trendItems;
    }

    private static List<ChannelItem> toChannels(List list) {
        List<ChannelItem> items = new ArrayList<>();
        // Each element must be a JSON object that toMap turned into a HashMap; anything else
        // throws ClassCastException.
        for (Object o : list) items.add(new ChannelItem((HashMap<String, Object>) o));
        return items;
    }

    /** JSON as the HashMap and ArrayList shapes that AppInfoItem and ChannelItem take. */
    private static HashMap<String, Object> toMap(JSONObject o) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toJava(o.get(key)));
        }
        return map;
    }

    private static Object toJava(Object value) throws Exception {
        // Recurses through nesting: {"a":[{"b":1}]} becomes a map whose key a holds a list of one
        // map from b to 1.
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
            return list;
        }
        // Strings, numbers, booleans and JSONObject.NULL pass through as org.json gave them.
        return value;
    }
}
