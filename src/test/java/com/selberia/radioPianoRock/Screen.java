/*
 * Renders an activity's window into a PNG file and returns the same bitmap, so a test can keep the
 * image and also inspect its pixels.
 */
package com.selberia.radioPianoRock;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A PNG of an activity's window (needs -Drobolectric.graphicsMode=NATIVE). */
final class Screen {
    private Screen() {}

    /** Draws the activity's decor view into a bitmap and writes it as a PNG. */
    static Bitmap capture(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The size comes from the decor's current layout; before the window is laid out it is
        // zero, and createBitmap throws on a zero size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("PNG encoding failed: " + png);
            }
        }
        return bitmap;
    }
}
