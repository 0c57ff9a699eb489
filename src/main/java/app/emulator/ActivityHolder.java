package app.emulator;

import com.lanverix.tv.MainActivity;

/**
 * Wraps one activity so it can sit in PadService.activities and be refreshed by
 * ScreenRefreshRunnable.
 */
public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
