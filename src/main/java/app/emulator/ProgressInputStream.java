/*
 * Counts the bytes passing through bulk reads and posts a ProgressTextTask on the listener's
 * activity UI thread whenever the whole percentage changes, so there is at most one post per
 * distinct percent. Nothing is reported when the total is unknown (0 or less) or there is no
 * listener.
 */
package app.emulator;

import android.app.Activity;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ProgressInputStream extends FilterInputStream {

    public final long totalLength;
    public final GameActivityRef listener;
    public long bytesRead;
    public int lastPercent = -1;

    public ProgressInputStream(InputStream in, long totalLength, GameActivityRef listener) {
        super(in);
        this.totalLength = totalLength;
        this.listener = listener;
    }

    @Override public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0 && totalLength > 0 && listener != null) {
            bytesRead += n;
            // Example: 1,010,000 of 2,000,000 bytes gives 50. FilterInputStream.read(byte[])
            // delegates here, but single-byte read() is not counted.
            int percent = (int)(bytesRead * 100L / totalLength);
            if (percent != lastPercent) {
                lastPercent = percent;
                Activity activity = listener.activity;
                activity.runOnUiThread(new ProgressTextTask(activity, percent, 0));
            }
        }
        return n;
    }

}
