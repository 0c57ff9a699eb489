/*
 * Long-pressing a console entry toggles its pinned state; returning true consumes the event, so no
 * regular click follows.
 */
package app.emulator;

import android.view.View;

import com.lanverix.tv.MainActivity;

public final class RomLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final String consoleId;

    public RomLongClickListener(MainActivity activity, String consoleId) {
        this.activity = activity;
        this.consoleId = consoleId;
    }

    @Override public final boolean onLongClick(View ignoredView) {
        activity.togglePinned(consoleId);
        return true;
    }
}
