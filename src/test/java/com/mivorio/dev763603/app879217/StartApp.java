/*
 * Opens one screen Activity in Robolectric, with ScreenHost answering its service binds and
 * starts. It prints the title, the list rows and the play, pause and seek bar state to standard
 * output, then draws the window into a PNG. NATIVE graphics mode is what lets the draw produce
 * real pixels.
 */
package com.mivorio.dev763603.app879217;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts a screen under Robolectric (not a test; its name is outside surefire's patterns):
 * Audio452650 by default, another with -Dscreen=Audio452648. The host's part comes from
 * ScreenHost. Prints the title, the rows and the controls, and saves target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio452650");
        // A bare name gets ScreenHost.P in front, so -Dscreen=Audio452648 loads that class in the
        // app package. asSubclass fails at once with ClassCastException if the class is not an
        // Activity.
        Class<? extends Activity> screen = Class.forName(name.contains(".") ? name : ScreenHost.P + name).asSubclass(Activity.class);
        // The host must exist before setup runs the activity's lifecycle, so that the binds and
        // MediaPlayer info are already in place.
        ScreenHost host = new ScreenHost();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Delivers the intents the screen started during setup, then idles again for work those
        // deliveries posted.
        host.run();
        ScreenHost.idle();

        System.out.println("Screen:   " + screen.getName());
        System.out.println("Title:    " + activity.getTitle());
        int n = 0;
        for (String row : ScreenHost.rows(activity)) {
            System.out.println("Row " + (n++) + ":    " + row);
        }
        // n counts the printed rows; zero means the list has no laid-out children.
        if (n == 0) {
            System.out.println("Rows:     none");
        }
        System.out.println("Controls: " + ScreenHost.texts(activity.findViewById(R.id.music_controls))
                + "; play " + shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause)
                + ", seek bar " + (((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled"));

        View root = activity.getWindow().getDecorView();
        // The size comes from the qualifiers: 360x640 dp at mdpi is 360x640 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "screen-" + screen.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static String shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A view that is absent from the layout counts as hidden.
        return view != null && view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
