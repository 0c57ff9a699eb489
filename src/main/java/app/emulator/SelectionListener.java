/*
 * Keeps the activity's selected tile in step with the grid: a newly selected view becomes the tile
 * only while the grid has focus, and losing all selection clears it.
 */
package app.emulator;

import android.view.View;
import android.widget.AdapterView;

import com.lanverix.tv.MainActivity;

public final class SelectionListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;

    public SelectionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public final void onItemSelected(AdapterView p,View v,int pos,long id){
        MainActivity a=activity;a.setSelectedTile(a.gameGrid.isFocused()?v:null);}
    @Override public final void onNothingSelected(AdapterView p){activity.setSelectedTile(null);}
}
