/*
 * Writes a download percentage as text when run. Mode 0 casts the target to GameActivity and sets
 * its messageView, and any other mode casts it straight to TextView. The object passed in must
 * match the mode, or the cast fails.
 */
package app.emulator;

import android.view.KeyEvent;
import android.widget.TextView;

import com.lanverix.tv.GameActivity;

public final class ProgressTextTask implements Runnable {
  public final int mode;
  public final KeyEvent.Callback target;
  public final int percent;

  public ProgressTextTask(final KeyEvent.Callback callback, final int percent, final int mode) {
    this.mode = mode;
    this.target = callback;
    this.percent = percent;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 0:
        {
          ((GameActivity) this.target).messageView.setText("Baixando o emulador\u2026 " + this.percent + "%");
          return;
        }
      default:
        {
          ((TextView) this.target).setText("Baixando\u2026 " + this.percent + "%");
          return;
        }
    }
  }
}
