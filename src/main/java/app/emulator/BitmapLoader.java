package app.emulator;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BitmapLoader {
    /** LRU bitmap cache, at most 24 MiB or 1/8 of the heap, whichever is smaller. */
    public static final BitmapCache bitmapCache = new BitmapCache((int) Math.min(25165824L, Runtime.getRuntime().maxMemory() / 8));

    /** A single background worker thread */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new CoverThreadFactory());
    /**
     * Main-looper handler for UI-thread work.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Size is part of the key, so one file at two sizes is cached twice, e.g. path@320x180.
     */
    public static String cacheKey(File file, int width, int height) {
        return file.getPath() + "@" + width + "x" + height;
    }
}
