/*
 * Runs the whole app once on the JVM. It starts RadioStandIn, brings HomeActivity up to resumed,
 * prints each adapter item, draws the decor view into a bitmap and writes that bitmap as a PNG.
 * The server runs for the whole test and is stopped in finally, so its port is freed even when a
 * step throws.
 */
package com.galravik.californiaradio;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.RadioStandIn;

/**
 * Starts the app: the stand-in radio server on this machine and the home screen under Robolectric (the Android host).
 * Prints the titles the home screen lists and saves a screenshot of it to target/home-screen.png.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Binds the fixed RadioStandIn.PORT, so two runs at once on one machine would collide on
        // it.
        RadioStandIn server = RadioStandIn.start(RadioStandIn.PORT);
        try {
            HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
            // Runs whatever the activity posted to the main looper during setup, so the list is
            // filled before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = (ListView) home.findViewById(android.R.id.list);
            System.out.println("Home screen of " + home.getString(R.string.app_name) + " lists:");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  " + list.getAdapter().getItem(i));
            }
            View root = home.getWindow().getDecorView();
            // Width and height come from the layout setupActivity performed under the
            // w360dp-h640dp qualifier. NATIVE graphics mode is what makes draw produce real
            // pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/home-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // The quality value of 100 has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
