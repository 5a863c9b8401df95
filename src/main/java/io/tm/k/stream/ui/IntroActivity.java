/*
 * Splash screen that plays a full-screen Lottie animation and then opens MainActivity and finishes
 * itself. When the animation ends, it hands off if start is true and otherwise plays the animation
 * again. getChannelThumbnail downloads a channel's video page with Jsoup, finds the script that
 * holds the ytInitialData JSON, and reads a banner image URL from the channel header.
 */
package io.tm.k.stream.ui;

import android.animation.Animator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.airbnb.lottie.LottieAnimationView;

import io.tm.k.stream.R;
import io.tm.k.stream.base.BaseActivity;
import io.tm.k.stream.common.Common;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class IntroActivity extends BaseActivity {
    LottieAnimationView lottieAnimationView;

    /**
     * Read when the animation ends: true hands off to MainActivity, false replays the animation.
     */
    boolean start = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature is requested before getDecorView installs the decor, which it must precede.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(R.layout.activity_intro);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        lottieAnimationView = fv(R.id.lottie_splash);
        lottieAnimationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (start) {
                    startStream();
                    // Removing the listeners stops any later end event from starting MainActivity
                    // a second time.
                    lottieAnimationView.removeAllAnimatorListeners();
                } else {
                    lottieAnimationView.playAnimation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        lottieAnimationView.playAnimation();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE
    ////////////////////////////////////////////////////////////////////////////////////////////////
    class getChannelThumbnail extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            String id = strings[0];
            // The channel id from the single argument is placed in the path, e.g. id "abc" gives
            // Common.URL_Y + "/channel/abc/videos?view=0&flow=list".
            String url = Common.URL_Y + "/channel/" +
                    id + "/videos?view=0&flow=list";

            try {
                Document document = Jsoup.connect(url).get();
                if(document == null) return null;
                // The page data is inline JavaScript, so each script element is scanned as text
                // until one holds the ytInitialData marker.
                Elements eList = document.select("script");
                for(Element e : eList) {
                    String jsonText = "";
                    String text = e.toString();
                    if(text.indexOf("var ytInitialData") >= 0 || text.indexOf("window[\"ytInitialData\"]") >= 0) {
                        if(text.indexOf("window[\"ytInitialData\"]") >= 0) {
                            // In the window form, the JSON runs from the first brace up to the
                            // ytInitialPlayerResponse assignment; in the var form it runs from the
                            // first brace to the end of the script.
                            text = text.substring(text.indexOf("{"), text.indexOf("window[\"ytInitialPlayerResponse\"]"));
                        } else {
                            text = text.substring(text.indexOf("{"));
                        }
                        if(!TextUtils.isEmpty(text)) {
                            text = text.trim();
                            // Cutting at the last semicolon drops the statement end and anything
                            // after it; when the text has no semicolon, lastIndexOf gives -1,
                            // substring throws, and the catch returns null.
                            jsonText = text.substring(0, text.lastIndexOf(";"));
                        }
                        if(!TextUtils.isEmpty(jsonText)) {
                            JSONObject obj = new JSONObject(jsonText);
                            // Missing header keys throw, which ends the scan with null rather than
                            // trying later scripts.
                            JSONObject headerObj = obj.getJSONObject("header").getJSONObject("c4TabbedHeaderRenderer");

                            String mobileBanner = "";
                            if(headerObj.has("mobileBanner")) {
                                JSONObject tempObj = headerObj.getJSONObject("mobileBanner");
                                JSONArray array = tempObj.getJSONArray("thumbnails");
                                if(array != null && array.length() > 0) {
                                    // The last thumbnail entry is taken, e.g. index 2 of a
                                    // three-entry array.
                                    JSONObject imgObj = array.getJSONObject(array.length() - 1);
                                    if(imgObj != null) {
                                        mobileBanner = imgObj.has("url") ? imgObj.getString("url") : "";
                                    }
                                    if(!TextUtils.isEmpty(mobileBanner) && mobileBanner.indexOf("https:") < 0) {
                                        mobileBanner = "https:" + mobileBanner;
                                    }
                                }
                            }
                            String avatar = "";
                            if(headerObj.has("avatar")) {
                                JSONObject tempObj = headerObj.getJSONObject("avatar");
                                JSONArray array = tempObj.getJSONArray("thumbnails");
                                if(array != null && array.length() > 0) {
                                    JSONObject imgObj = array.getJSONObject(array.length() - 1);
                                    if(imgObj != null) {
                                        avatar = imgObj.has("url") ? imgObj.getString("url") : "";
                                    }
                                    if(!TextUtils.isEmpty(avatar) && avatar.indexOf("https:") < 0) {

                                    }
                                }
                            }
                            // Returns from the first matching script; this is an empty string when
                            // the header has no mobileBanner, while null means the fetch or parse
                            // failed.
                            return mobileBanner;
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String banner) {
            super.onPostExecute(banner);

        }
    }

    private void startStream() {
        Intent intent = new Intent(IntroActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back in MainActivity does not
        // return here.
        finish();
    }
}
