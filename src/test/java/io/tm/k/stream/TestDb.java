package io.tm.k.stream;

import java.lang.reflect.Field;

import io.tm.k.stream.common.DBController;

/** DBController keeps one static database; each Robolectric test starts on a fresh one. */
public final class TestDb {
    public static void reset() {
        try {
            for (String name : new String[]{"helper", "db"}) {
                Field f = DBController.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
