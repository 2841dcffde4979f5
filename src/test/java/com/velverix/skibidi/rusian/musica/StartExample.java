/*
 * Opens one screen chosen by the screen system property (default Audio476717) under Robolectric
 * with native graphics. It prints the toolbar title and each laid-out row's title, description and
 * status, then draws the window's decor view into a 480x800 bitmap and writes it as a PNG under
 * target. A second test prints Host.measure results for widthRatio 0.5 and 1.0 on a plain
 * Activity.
 */
package com.velverix.skibidi.rusian.musica;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens one screen as a device would (mvn -B test -Dtest=StartExample#start -Dscreen=Audio476724),
 * prints its title and track rows and saves a picture of its window to target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio476717");
        Host.start();
        // Host.P is put before the given simple name, and asSubclass throws ClassCastException if
        // that class is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(Host.P + screen).asSubclass(Activity.class)).setup().get();
        Host.pump();

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = Host.list(activity, 800);
        View root = activity.getWindow().getDecorView();
        // Only the children laid out in the 800 px list are printed, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.row_description)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.row_status)).getText());
        }
        // Matches the 800 px height given to Host.list; the NATIVE graphics mode is what makes
        // drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist or this throws; quality 100 has no effect on
        // lossless PNG.
        FileOutputStream out = new FileOutputStream("target/" + screen + ".png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved target/" + screen + ".png");
    }

    /** adjust="width|height", a widthRatio of a 400 px reference view, a 200x100 image, 300x300 offered. */
    @Test
    public void aspectRatioImageView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String ratio : new String[] {"0.5", "1.0"}) {
            System.out.println("widthRatio " + ratio + ": " + Host.measure(activity, "width|height", ratio, 300, 300, true));
        }
    }
}
