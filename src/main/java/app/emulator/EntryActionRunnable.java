/*
 * Defers an action on one game entry: kind 0 launches the game, and any other kind toggles its
 * favorite state, so one class backs both actions.
 */
package app.emulator;

import com.lanverix.tv.MainActivity;

public final class EntryActionRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final GameEntry entry;

    public EntryActionRunnable(MainActivity activity, GameEntry entry, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.entry = entry;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:
                activity.launchGame(entry);
                break;
            default:
                activity.toggleFavorite(entry);
                break;
        }
    }
}
