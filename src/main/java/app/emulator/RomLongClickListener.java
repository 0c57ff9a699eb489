package app.emulator;

import android.view.View;

import com.lanverix.tv.MainActivity;

public final class RomLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final String romName;

    public RomLongClickListener(MainActivity activity, String romName) {
        this.activity = activity;
        this.romName = romName;
    }

    @Override public final boolean onLongClick(View ignoredView) {
        MainActivity a=activity;String name=romName;
        // Returning true consumes the long press, so no ordinary click follows it.
        a.togglePinned(name);return true;
    }
}
