package io.tm.k.stream.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import io.tm.k.stream.R;
import io.tm.k.stream.base.BaseApplication;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.network.KTV_RestfulAdapter;
import io.tm.k.stream.ui.IntroActivity;
import io.tm.k.stream.ui.MainActivity;

/**
 * Stand-in for the device that hosts the app (a host program is not rebuilt): Robolectric starts
 * the app with its own application class, BaseApplication (as the manifest names it), and the
 * launcher activity, IntroActivity, as Android would, with the web stand-in running and the app's
 * settings pointing at it. The splash plays to its end and hands over to MainActivity; PNGs
 * of the main screen and of each tab are written to target/screens/.
 * Run: mvn -B test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = BaseApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        WebStandIn web = WebStandIn.start();
        try {
            Common.URL_Y = web.url();
            Common.URL_Y_IMG = web.url();
            KTV_RestfulAdapter.BASE_URL = web.url() + "/";
            System.out.println("web stand-in: " + web.url());

            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            run(() -> intro.isFinishing());
            Intent next = shadowOf(intro).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            run(() -> false);
            shoot(main, "main_home.png");
            main.findViewById(R.id.layout_menu_search).performClick();
            run(() -> false);
            shoot(main, "main_search.png");
            main.findViewById(R.id.layout_menu_library).performClick();
            run(() -> false);
            shoot(main, "main_library.png");
        } finally {
            web.stop();
        }
    }

    /** Runs the main looper on real time until done, or for 3 s when nothing is awaited. */
    private static void run(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + (done.getAsBoolean() ? 0 : 3000);
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static void shoot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/screens/" + name);
    }
}
