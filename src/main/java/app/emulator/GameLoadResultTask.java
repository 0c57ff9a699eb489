package app.emulator;

import com.lanverix.tv.GameActivity;
import com.lanverix.tv.PadService;

public final class GameLoadResultTask implements Runnable {
  public final GameActivity activity;
  public final boolean loaded;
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
    final GameActivity gameActivity = this.activity;
    final boolean z = this.loaded;
    final int i = this.status;
    final Console p4 = this.console;
    final String r = this.gamePath;
    final String name = this.gameName;
    if (z) {
      // On success the activity is marked ready, the message is hidden and the surface resized.
      // Only then is the activity published to PadService and the game launched.
      gameActivity.engineReady = true;
      gameActivity.messageView.setVisibility(0x8);
      gameActivity.updateSurfaceSize();
      PadService.activeGame = gameActivity;
      PadService.launchGame(r, name, false);
    } else {
      // Status 2 gives the wrong-file message, naming the console's shortName or "console" when no
      // Console was given. Every other status gets the generic retry message.
      gameActivity.messageView.setText(
              (i == 2)
              ? "Esse arquivo não abriu como jogo de " + ((p4 == null)
              ? "console"
              : p4.shortName) + ".\nConfira se está na pasta certa. Aperte VOLTAR."
              : "O emulador não carregou.\nTente de novo. Aperte VOLTAR.");
    }
  }
}
