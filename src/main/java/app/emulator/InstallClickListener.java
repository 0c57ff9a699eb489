/*
 * Starts an update install from a button. It disables the button so it can't be pressed again,
 * shows a downloading status, and runs the work on a background thread named update-install so the
 * download doesn't block the UI thread.
 */
package app.emulator;

import android.view.View;
import android.widget.TextView;

import com.lanverix.tv.MainActivity;

public final class InstallClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final SelectorFrame button;
    public final TextView statusText;
    public final HttpRequest info;
    public final TextView progressText;

    public InstallClickListener(TextView statusText, TextView progressText, MainActivity activity, SelectorFrame button, HttpRequest info) {
        this.activity = activity;
        this.button = button;
        this.statusText = statusText;
        this.info = info;
        this.progressText = progressText;
    }

    @Override public final void onClick(View view){MainActivity a=activity;SelectorFrame b=button;b.setEnabled(false);
        statusText.setText("Baixando…");new Thread(new InstallRunnable(statusText,progressText,a,b,info),"update-install").start();}
}
