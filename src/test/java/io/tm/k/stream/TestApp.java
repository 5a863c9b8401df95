package io.tm.k.stream;

import java.lang.reflect.Field;

import io.tm.k.stream.base.BaseApplication;
import io.tm.k.stream.common.DBController;

/**
 * The application under test (robolectric.properties): DBController keeps one static database,
 * so each test's application starts it afresh, as a new install would; and the app talks to the
 * stand-ins, never to the internet.
 */
public class TestApp extends BaseApplication {
    @Override
    public void onCreate() {
        try {
            for (String name : new String[]{"helper", "db"}) {
                Field f = DBController.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        TestEnv.web();
        super.onCreate();
    }
}
