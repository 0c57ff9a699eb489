/*
 * Runs one action on a GameActivity, picked by an integer code, so the action can be passed around
 * as a Runnable. Code 0 finishes the activity, 1 updates the surface size, 2 saves and exits, and
 * 3 shows an unpacking message.
 */
package app.emulator;

import com.lanverix.tv.GameActivity;

public final class GameActivityTask implements Runnable {
    public final int action;
    public final GameActivity activity;

    public GameActivityTask(GameActivity gameActivity, int action) {
        this.action = action;
        this.activity = gameActivity;
    }

    @Override
    public final void run() {
        GameActivity gameActivity = this.activity;
        switch (this.action) {
            case 0:
                gameActivity.finish();
                return;
            case 1: {
                gameActivity.updateSurfaceSize();
                return;
            }
            case 2: {
                gameActivity.saveAndExit();
                return;
            }
            case 3:
                gameActivity.messageView.setText("Descompactando…");
                return;
            // Any other code, including negative ones, toggles the menu: it is hidden while the
            // game is paused and shown otherwise.
            default:
                if (gameActivity.paused) {
                    gameActivity.hideMenu();
                    return;
                } else {
                    gameActivity.showMenu();
                    return;
                }
        }
    }
}
