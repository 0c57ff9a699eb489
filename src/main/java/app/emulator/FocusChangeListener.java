/*
 * Posts a MainActivityTask with code 1 to the focused view's queue on every focus change, whether
 * focus was gained or lost, so that the work runs after the current focus event finishes.
 */
package app.emulator;

import android.view.View;

import com.lanverix.tv.MainActivity;

public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final MainActivity activity;

    public FocusChangeListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        MainActivity mainActivity = this.activity;
        view.post(new MainActivityTask(mainActivity, 1));
    }
}
