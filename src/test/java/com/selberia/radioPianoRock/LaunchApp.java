/*
 * Opens the radio activity on a fresh Host and lets the host settle. It then prints a text
 * description of the toolbar, the laid-out station rows and the playback controls. It saves a
 * screenshot only when native graphics mode is selected.
 */
package com.selberia.radioPianoRock;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: opens the radio screen on its host (Robolectric), with Host doing the host's
 * part, and prints what the screen shows. Its name matches no Surefire pattern, so `mvn test`
 * leaves it out; run it with  mvn -q test -Dtest=LaunchApp  (add -Drobolectric.graphicsMode=NATIVE
 * on x86 for a picture in target/screenshots/radio.png).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // Made before the activity, so statics are cleared and the services can be bound when the
        // screen starts.
        Host host = new Host();
        Radio169666 screen = Robolectric.buildActivity(Radio169666.class).setup().get();
        // Lets started services and background loading finish, so the rows and controls printed
        // below are filled in.
        host.settle();
        System.out.println("== " + screen.getComponentName().flattenToShortString()
                + " (Android API " + Build.VERSION.SDK_INT + ") is showing:");
        System.out.print(describe(screen));
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            // Made absolute so the printed location does not depend on the working directory of
            // whoever reads it.
            File png = new File("target/screenshots/radio.png").getAbsoluteFile();
            Screen.capture(screen, png);
            System.out.println("== Screenshot: " + png);
        }
    }

    /** The toolbar title, each row of the station list and the controls, one per line. */
    static String describe(Radio169666 screen) {
        StringBuilder out = new StringBuilder();
        out.append("Toolbar: ").append(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle()).append('\n');
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildCount counts only the rows laid out as views, not every item of the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are numbered from 1 in the output, so child 0 prints as Station 1.
            out.append("Station ").append(i + 1).append(": ")
                    .append(((TextView) row.findViewById(R.id.playlist_item_title)).getText()).append(" - ")
                    .append(((TextView) row.findViewById(R.id.playlist_item_description)).getText()).append('\n');
        }
        // The pause button is shown while playing, so its visibility decides which button is
        // reported.
        boolean playing = screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
        out.append("Controls: ").append(playing ? "Pause" : "Play").append(" button, time ")
                .append(((TextView) screen.findViewById(R.id.time_current)).getText()).append(", title line \"")
                .append(((TextView) screen.findViewById(R.id.track_title)).getText()).append("\"\n");
        return out.toString();
    }
}
