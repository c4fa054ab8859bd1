package com.zalberex.towerraiders;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalberex.towerraiders.Entry.TowerEntry;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the host's part by launching TowerEntry as Android would, then draws the
 * window into target/screen.png. Run it with: mvn -B test -Dtest=ShowMenu
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class ShowMenu {
    @Test
    public void show() throws Exception {
        TowerEntry entry = Robolectric.buildActivity(TowerEntry.class).setup().get();
        View root = entry.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
