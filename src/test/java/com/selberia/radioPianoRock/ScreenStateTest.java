/*
 * Drives the radio screen through colour changes, menu selections and recreation, and checks what
 * the views show before and after. open() keeps the ActivityController so that rotate() can
 * recreate the same activity; both call host.settle() before returning the current instance.
 * rotate() returns a new activity object, so tests reassign screen and look views up again instead
 * of keeping references from before.
 */
package com.selberia.radioPianoRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The radio screen's theme colours, its Up navigation, and what comes back after a rotation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStateTest {
    private final Host host = new Host();
    /**
     * Set by open() and needed by rotate(), so open() must come first in every test.
     */
    private ActivityController<Radio169666> controller;

    private Radio169666 open() {
        controller = Robolectric.buildActivity(Radio169666.class).setup();
        host.settle();
        return controller.get();
    }

    private Radio169666 rotate() {
        controller.recreate();
        host.settle();
        return controller.get();
    }

    private static View spinner(Activity screen) {
        // The refresh item's action view stands for the spinner: non-null while a refresh runs,
        // null otherwise.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView();
    }

    private static void assertControls(Radio169666 screen, int color, int background) {
        // Each transport button must carry an SRC_IN filter of the given colour, which keeps the
        // icon's alpha and replaces its colour.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop}) {
            assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(id)).getColorFilter());
        }
        assertEquals(color, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(color, ((TextView) screen.findViewById(R.id.time_current)).getCurrentTextColor());
        assertEquals(background, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void controlsTakeTheToolbarThemeColours() {
        Radio169666 screen = open();
        int primary = ContextCompat.getColor(screen, R.color.primary);
        // #F5F5F5: opaque white is -1, which means "no colour" to onToolbarSwatchReady.
        assertControls(screen, ContextCompat.getColor(screen, R.color.on_primary), primary);

        // A full swatch replaces both colours: every control takes the second value and the
        // controls bar takes the first.
        screen.onToolbarSwatchReady(0xFF000080, 0xFF00FF00);
        assertControls(screen, 0xFF00FF00, 0xFF000080);
        // With -1 for both, the controls return to the primary colour while the bar keeps
        // 0xFF000080 from the previous call, so -1 leaves the background as it was instead of
        // resetting it.
        screen.onToolbarSwatchReady(-1, -1);
        assertControls(screen, primary, 0xFF000080);
    }

    @Test
    public void upIsNotShownOnTheAppsOnlyScreen() {
        Radio169666 screen = open();
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getNavigationIcon());
        // Returning false shows the screen does not handle Up itself.
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }

    @Test
    public void rotationWhilePlayingAndRefreshingKeepsTitleListAndNoSpinner() {
        Radio169666 screen = open();
        // Gives the shadow player 60 seconds of media for the first item's URI, so the row click
        // below can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Radio169666_PlaylistManager.getLoadedPlaylist().getUri(0)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.settle();
        // Starts a refresh, which puts the spinner into the toolbar before the rotation.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertNotNull(spinner(screen));

        // After recreation the playing title, the pause button and the three default rows come
        // back, but the refresh does not bring back its spinner.
        screen = rotate();
        assertEquals("Piano Rock Live", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        assertNull(spinner(screen));
    }

    @Test
    public void rotationWhileTrackInfoShowsBringsItBackAtItsScrollPosition() throws Exception {
        // Port 0 lets the system choose a free port; the screen's status lookup asks this server
        // for /7.html.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<body>3,1,15,500,2,128,Keys - Rocking Song</body>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            Radio169666 screen = open();
            // Points the second station at the local server, so its track info reads this page.
            Radio169666_PlaylistManager.getLoadedPlaylist().getItem(1).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            RoboMenuItem info = new RoboMenuItem(1);
            // Group 6 with item id 1 asks for track info on row 1.
            info.setGroupId(6);
            screen.onContextItemSelected(info);
            host.settle();
            Dialog shown = ShadowDialog.getLatestDialog();
            shown.findViewById(R.id.scrollview).scrollTo(0, 40);
            // Robolectric keeps showDialog's dialogs in a map of its own; Android keeps them in
            // Activity.mManagedDialogs, which it saves and restores. Put the dialog there.
            Object managed = ReflectionHelpers.callConstructor(Class.forName("android.app.Activity$ManagedDialog"));
            ReflectionHelpers.setField(managed, "mDialog", shown);
            SparseArray<Object> dialogs = new SparseArray<>();
            // The key becomes the dialog id that recreation hands back to the screen to rebuild
            // the dialog.
            dialogs.put(2, managed);
            ReflectionHelpers.setField(Activity.class, screen, "mManagedDialogs", dialogs);

            screen = rotate();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertSame(screen, dialog.getOwnerActivity());
            assertTrue(dialog.isShowing());
            // The restored dialog joins the station title and the song from the page's seventh
            // field, with a blank line between them.
            assertEquals("Classic Rock Keys\n\nKeys - Rocking Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals(40, dialog.findViewById(R.id.scrollview).getScrollY());
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }
}
