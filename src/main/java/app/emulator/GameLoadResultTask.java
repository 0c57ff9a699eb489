/*
 * Applies the result of a game load to a GameActivity when run. On success it marks the engine
 * ready, hides the message view, resizes the surface, records the activity as PadService's active
 * game and starts the game through PadService. On failure it only replaces the message text and
 * leaves the engine flag untouched. All inputs are captured at construction, so the task acts on
 * values as they were when it was built.
 */
package app.emulator;

import android.view.View;

import com.lanverix.tv.GameActivity;
import com.lanverix.tv.PadService;

public final class GameLoadResultTask implements Runnable {
  public final GameActivity activity;
  public final boolean loaded;
  /**
   * status and console are read only on failure, while gamePath and gameName are read only on
   * success.
   */
  public final int status;
  public final Console console;
  public final String gamePath;
  public final String gameName;

  public GameLoadResultTask(final GameActivity activity, final boolean loaded, final int status, final Console console, final String gamePath, final String gameName) {
    this.activity = activity;
    this.loaded = loaded;
    this.status = status;
    this.console = console;
    this.gamePath = gamePath;
    this.gameName = gameName;
  }

  @Override
  public final void run() {
    if (loaded) {
      activity.engineReady = true;
      activity.messageView.setVisibility(View.GONE);
      activity.updateSurfaceSize();
      PadService.activeGame = activity;
      PadService.launchGame(gamePath, gameName, false);
    } else {
      // Status 2 gives the wrong-file message, naming the console's shortName or "console" when no
      // Console was given. Every other status gets the generic retry message.
      activity.messageView.setText(
              (status == 2)
              ? "Esse arquivo não abriu como jogo de " + ((console == null)
              ? "console"
              : console.shortName) + ".\nConfira se está na pasta certa. Aperte VOLTAR."
              : "O emulador não carregou.\nTente de novo. Aperte VOLTAR.");
    }
  }
}
