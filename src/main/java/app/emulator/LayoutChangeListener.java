/*
 * Watches a view's layout and posts MainActivityTask code 0 when its width changes, so the grid
 * gets reworked for the new width.
 */
package app.emulator;

import android.view.View;

import com.lanverix.tv.MainActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;

    public LayoutChangeListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        MainActivity mainActivity = this.activity;
        // Only a width change needs the grid to be laid out again
        if (right - left != oldRight - oldLeft) {
            // An empty grid is skipped, because there is nothing to lay out again.
            if (mainActivity.gridAdapter.items.size() > 0) {
                view.post(new MainActivityTask(mainActivity, 0));
            }
        }
    }
}
