package com.zalberex.towerraiders;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Test helper: finds views in the panels the entry screens build in code, and hears screens resume. */
final class Views {
    private Views() {}

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, found);
        }
    }

    /** The screens that from now on tell the application they resumed, as the system hears it. */
    static List<Activity> resumes() {
        List<Activity> resumed = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)
                Proxy.newProxyInstance(Views.class.getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("onActivityResumed")) resumed.add((Activity) args[0]);
                            return null;
                        }));
        return resumed;
    }

    /** All the text the tree shows, one line per TextView. */
    static String text(View root) {
        StringBuilder b = new StringBuilder();
        for (TextView t : all(root, TextView.class)) b.append(t.getText()).append('\n');
        return b.toString();
    }
}
