package com.lanverix.tv;

import app.emulator.GameActivityTask;

// Worker: para o engine fora da main e depois volta pra UI.
public final class GameExitTask implements Runnable {
    public final GameActivity activity;

    public GameExitTask(GameActivity activity) { this.activity = activity; }

    @Override
    public final void run() {
        GameActivity ga = activity;
        // The stop runs here, off the main thread. onDestroy skips it because saving is set.
        if (ga.engineReady) Engine.stopGame();
        PadService.refresh();
        // The UI step is posted only after the stop returns.
        ga.runOnUiThread(new GameActivityTask(ga, 0));
    }
}
