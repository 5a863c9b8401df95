package io.tm.k.stream;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import io.tm.k.stream.base.BaseApplication;
import io.tm.k.stream.common.DBController;

/**
 * The application under test (robolectric.properties): DBController keeps one static database,
 * so each test's application starts it afresh, as a new install would; and the app talks to the
 * stand-ins, never to the internet.
 */
public class TestApp extends BaseApplication implements TestLifecycleApplication {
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

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /** Background tasks a test started end within it, so none writes into the next test's database. */
    @Override
    public void afterTest(Method method) {
        TestEnv.waitForTasks();
    }
}
