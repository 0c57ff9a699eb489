/*
 * Starts the game behind a tapped grid cell by looking up the clicked position in the activity's
 * grid adapter and passing that entry to launchGame.
 */
package app.emulator;

import android.view.View;
import android.widget.AdapterView;

import com.lanverix.tv.MainActivity;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;

    public ItemClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        MainActivity mainActivity = this.activity;
        mainActivity.launchGame(mainActivity.gridAdapter.getEntry(position));
    }
}
