package com.zalberex.towerraiders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: finds views in the panels the entry screens build in code. */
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

    /** All the text the tree shows, one line per TextView. */
    static String text(View root) {
        StringBuilder b = new StringBuilder();
        for (TextView t : all(root, TextView.class)) b.append(t.getText()).append('\n');
        return b.toString();
    }
}
