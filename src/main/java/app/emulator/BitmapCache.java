package app.emulator;

import android.graphics.Bitmap;
import android.util.LruCache;

// LRU cache of bitmaps, sized by their byte count.
public final class BitmapCache extends LruCache {
    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Entries are measured in bytes, so maxSize is a byte budget.
     */
    @Override
    public final int sizeOf(Object key, Object value) {
        return ((Bitmap) value).getByteCount();
    }
}
