/*
 * Holds a final reference to one GameActivity.
 */
package app.emulator;

import com.lanverix.tv.GameActivity;

public final class GameActivityRef {
  public final GameActivity activity;

  public GameActivityRef(final GameActivity activity) {
    this.activity = activity;
  }
}
