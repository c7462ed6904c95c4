/*
 * Resets the static fields of the listed app classes by reflection before MyApplication's own
 * onCreate. Static collections and maps are emptied in place. Other non-final static references
 * are set to null, while primitive fields and final non-collection fields are left as they are.
 */
package com.telrelia.treeofwords;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * Robolectric keeps static state between tests, but each test gets a fresh application and
 * database: the app's singletons are dropped before MyApplication starts again.
 */
public class TestMyApplication extends MyApplication {

    /**
     * Names are relative to com.telrelia.treeofwords; one that does not resolve makes onCreate
     * throw IllegalStateException.
     */
    private static final String[] CLASSES = {"util.LanguageLoader", "util.Vol", "util.FontCache",
            "util.KeywordLoader", "util.ScorePointLoader", "core.GameWorld", "core.DecisionMaker",
            "core.GameProperties", "service.ScoreAnimationGenerator"};

    @Override
    public void onCreate() {
        try {
            for (String name : CLASSES) {
                for (Field field : Class.forName("com.telrelia.treeofwords." + name).getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(null);
                    // Final collections and maps cannot be reassigned, so they are emptied
                    // instead, which keeps the same instance.
                    if (value instanceof Collection) {
                        ((Collection<?>) value).clear();
                    } else if (value instanceof Map) {
                        ((Map<?, ?>) value).clear();
                    } else if (!Modifier.isFinal(field.getModifiers())) {
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        // The parent start-up runs only after every reset, so the singletons are built again from
        // empty state.
        super.onCreate();
    }
}
