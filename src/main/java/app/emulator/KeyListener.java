/*
 * Handles gamepad and remote keys on the game grid: Y toggles the selected game's favorite, and
 * left from the first column or back returns focus to the console sidebar.
 */
package app.emulator;

import android.view.KeyEvent;
import android.view.View;

import com.lanverix.tv.MainActivity;

public final class KeyListener implements View.OnKeyListener {
    public final MainActivity activity;

    public KeyListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        MainActivity mainActivity = this.activity;
        // Y button toggles the selected game's favorite state when released
        if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
            int selectedItemPosition = mainActivity.gameGrid.getSelectedItemPosition();
            GameEntry entry = mainActivity.gridAdapter.getEntry(selectedItemPosition);
            // The toggle runs only on key release, but true is returned for both press and release
            // so that neither reaches other handlers; a null entry is skipped.
            if (event.getAction() == KeyEvent.ACTION_UP && entry != null) {
                mainActivity.toggleFavorite(entry);
            }
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The max guards against a zero or negative column count before the grid has measured.
            // Example: with 4 columns, position 8 gives 8 % 4 = 0, which is the first column;
            // position -1 gives -1, which is not.
            boolean firstColumn = mainActivity.gameGrid.getSelectedItemPosition() % Math.max(1, mainActivity.gameGrid.getNumColumns()) == 0;
            // D-pad left on the first column, or back, moves focus to the console list
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && firstColumn || keyCode == KeyEvent.KEYCODE_BACK) {
                // The sidebar entry for the current category is found by its view tag; if none
                // matches, the key falls through unhandled.
                View findViewWithTag = mainActivity.consoleList.findViewWithTag(mainActivity.currentCategory);
                if (findViewWithTag != null) {
                    findViewWithTag.requestFocus();
                    return true;
                }
            }
        }
        // False lets the grid's default key handling, such as D-pad movement, run.
        return false;
    }
}
