/*
 * Decodes one cover image file into a bitmap no larger than maxWidth by maxHeight, caches it under
 * key in BitmapLoader.bitmapCache and posts a ViewUpdateTask carrying it to
 * BitmapLoader.mainHandler. Meant for a worker thread, it first checks that the card still wants
 * this key. It then uses the cached bitmap if there is one, and otherwise decodes with
 * power-of-two subsampling and a final exact downscale. A decode failure, out-of-memory or
 * unreadable file ends the run with nothing posted.
 */
package app.emulator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;

public final class CoverLoader implements Runnable {

    public final String key;
    public final BaseImageHolder target;
    public final File file;
    public final int maxWidth, maxHeight;

    public CoverLoader(String key, GameCardView target, File file,
                                int maxWidth, int maxHeight) {
        this.key = key;
        this.target = target;
        this.file = file;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override public void run() {
        GameCardView cardView = (GameCardView) target;
        // The card may have been rebound to another game while this task waited; its current
        // coverKey decides whether the work is still needed.
        if (!key.equals(cardView.coverKey)) return;
        LruCache cache = BitmapLoader.bitmapCache;
        Bitmap cached = (Bitmap) cache.get(key);
        if (cached == null) {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // A bounds-only pass reads the size without allocating pixels; a file that can't
                // be decoded leaves the sizes non-positive and stops the run on the next line.
                BitmapFactory.decodeFile(file.getPath(), bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return;
                int sample = 1;
                // Doubles the sample size while both dimensions divided by the next sample would
                // still reach the limits. Example: 2000x3000 with limits 200x300 passes 2, 4 and 8
                // and stops at 16 (125 < 200); it decodes at 250x375, then scales by 0.8 to
                // 200x300.
                for (;;) {
                    int nextSample = sample * 2;
                    boolean stillTooBig = bounds.outWidth / nextSample >= maxWidth && bounds.outHeight / nextSample >= maxHeight;
                    if (!stillTooBig) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = sample;
                        // RGB_565 uses two bytes per pixel and drops alpha.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap decoded = BitmapFactory.decodeFile(file.getPath(), options);
                        if (decoded == null) return;
                        float scale = Math.min((float) maxWidth / decoded.getWidth(),
                                (float) maxHeight / decoded.getHeight());
                        if (scale >= 1f) {
                            bitmap = decoded;
                        } else {
                            Bitmap scaled = Bitmap.createScaledBitmap(decoded,
                                    Math.max(1, Math.round(decoded.getWidth() * scale)),
                                    Math.max(1, Math.round(decoded.getHeight() * scale)), true);
                            // createScaledBitmap can return its input unchanged, so the source is
                            // recycled only when a new bitmap was made.
                            if (scaled != decoded) decoded.recycle();
                            bitmap = scaled;
                        }
                        break;
                    }
                    sample = nextSample;
                }
            } catch (OutOfMemoryError | RuntimeException e) {
                return;
            }
            if (bitmap == null) return;
            cache.put(key, bitmap);
            cached = bitmap;
        }
        ViewUpdateTask task = new ViewUpdateTask(key, cardView, cached, 0);
        BitmapLoader.mainHandler.post(task);
    }

}
