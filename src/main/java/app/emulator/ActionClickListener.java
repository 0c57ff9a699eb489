/*
 * Handles a click in one of two ways, chosen by kind: 0 selects the category named by the payload,
 * and any other kind closes the overlay and then runs the payload as a Runnable.
 */
package app.emulator;

import android.view.View;

import com.lanverix.tv.MainActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;

    public ActionClickListener(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override public final void onClick(View _v) {
        switch (kind) {
            case 0:
                activity.selectCategory((String) payload);
                // Focus moves into the grid only when the grid is visible and holds at least one
                // entry.
                if (activity.gameGrid.getVisibility() == View.VISIBLE && activity.gridAdapter.items.size() > 0)
                    activity.gameGrid.requestFocus();
                break;
            default:
                activity.hideOverlay();
                ((Runnable) payload).run();
                break;
        }
    }
}
