/*
 * Pairs the activity with the text view that download progress is written to.
 */
package app.emulator;

import android.widget.TextView;

import com.lanverix.tv.MainActivity;

public final class ProgressReporter {
    public final MainActivity activity;
    public final TextView textView;

    public ProgressReporter(MainActivity activity, TextView textView) {
        this.activity = activity;
        this.textView = textView;
    }
}
