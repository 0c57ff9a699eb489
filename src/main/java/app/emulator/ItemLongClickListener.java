/*
 * Opens an options dialog on a long press of a grid cell, offering play, a favorite toggle and the
 * file name.
 */
package app.emulator;

import android.view.View;
import android.widget.AdapterView;

import com.lanverix.tv.MainActivity;

import java.util.Arrays;

public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final MainActivity activity;

    public ItemLongClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        MainActivity mainActivity = this.activity;
        GameEntry gameEntry = mainActivity.gridAdapter.getEntry(position);
        // Favorites are keyed by the file's absolute path, so the second label reads remove or add
        // depending on whether that path is already stored.
        boolean contains = mainActivity.loadFavorites().contains(gameEntry.file.getAbsolutePath());
        Console console = gameEntry.platform;
        // Labels and runnables pair by index, so both lists must stay in the same order and have
        // the same length; the third, informational file-name row gets ScreenRefreshRunnable(0).
        mainActivity.showOptionsDialog(gameEntry.title, console.name + "  ·  core " + console.core, Arrays.asList("▶  Jogar", contains ? "☆  Remover dos favoritos" : "★  Adicionar aos favoritos", "Arquivo: ".concat(gameEntry.file.getName())), Arrays.asList(new Runnable[]{new EntryActionRunnable(mainActivity, gameEntry, 0), new EntryActionRunnable(mainActivity, gameEntry, 1), new ScreenRefreshRunnable(0)}));
        // Returning true consumes the long press, so the grid does not also deliver a click for
        // it.
        return true;
    }
}
