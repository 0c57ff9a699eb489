/*
 * Robolectric tests of the home screen's library browsing: sidebar categories, grid key handling,
 * the game overlay, and favourite games and consoles. Each test starts a MainActivity over ROM
 * files written into the console game folders, then drives it through focus changes, key events
 * and clicks. Favourites are checked through loadFavorites and loadFavoriteConsoles, and one test
 * restarts the activity to show they persist.
 */
package com.lanverix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.emulator.GameEntry;

import org.junit.Test;

import java.io.File;
import java.time.Duration;

public class BrowseTest extends TvTest {

    /**
     * Gives nes two games and snes one; the tests below rely on those counts.
     */
    MainActivity library() throws Exception {
        write(new File(gamesDir("nes"), "Mario.nes"), "rom");
        write(new File(gamesDir("nes"), "Zelda.nes"), "rom");
        write(new File(gamesDir("snes"), "Kirby.sfc"), "rom");
        return startMain();
    }

    /**
     * Sends the event straight to the view's dispatchKeyEvent, so the grid's own key handling runs
     * without any window focus routing.
     */
    static void key(View v, int action, int code) {
        v.dispatchKeyEvent(new KeyEvent(action, code));
    }

    @Test
    public void sidebarSelectsCategoriesAndTheGridKeysWork() throws Exception {
        MainActivity a = library();
        a.consoleList.findViewWithTag("nes").requestFocus();
        // Focusing a sidebar entry alone does not switch the category until the main looper has
        // advanced 150 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("nes", a.currentCategory);
        assertEquals(2, a.gridAdapter.getCount());

        a.consoleList.findViewWithTag("snes").performClick();
        assertEquals("snes", a.currentCategory);
        assertTrue(a.gameGrid.hasFocus());
        a.gameGrid.setSelection(0);
        // Pressing left on the first grid column must hand focus back to the current console entry
        // in the sidebar.
        key(a.gameGrid, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(a.consoleList.findViewWithTag("snes").hasFocus());

        a.gameGrid.requestFocus();
        // A full press and release of Y on the selected card marks Kirby, grid entry 0, as a
        // favourite.
        key(a.gameGrid, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y);
        key(a.gameGrid, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_Y);
        GameEntry kirby = a.gridAdapter.getEntry(0);
        assertTrue(a.loadFavorites().contains(kirby.file.getAbsolutePath()));
        key(a.gameGrid, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(a.consoleList.findViewWithTag("snes").hasFocus());

        // Calls the long-click listener directly, at position 0, to open the overlay for Kirby
        // without a real touch.
        a.gameGrid.getOnItemLongClickListener().onItemLongClick(a.gameGrid, null, 0, 0);
        assertEquals(View.VISIBLE, a.overlay.getVisibility());
        assertNotNull(findText(a.overlay, "▶  Jogar"));
        assertNotNull(findText(a.overlay, "Arquivo: Kirby.sfc"));
        click(a.overlay, "☆  Remover dos favoritos");
        assertEquals(View.GONE, a.overlay.getVisibility());
        assertFalse(a.loadFavorites().contains(kirby.file.getAbsolutePath()));
    }

    @Test
    public void favouritesAreKeptAcrossRestarts() throws Exception {
        MainActivity a = library();
        a.gameGrid.getOnItemLongClickListener().onItemLongClick(a.gameGrid, null, 1, 0);
        click(a.overlay, "★  Adicionar aos favoritos");
        String zelda = a.gridAdapter.getEntry(1).file.getAbsolutePath();
        // Runs the first activity through pause, stop and destroy, so the new one can only see
        // favourites that were stored.
        activities.remove(0).pause().stop().destroy();

        MainActivity again = startMain();
        again.consoleList.findViewWithTag("favoritos").performClick();
        assertEquals(1, again.gridAdapter.getCount());
        assertEquals(zelda, again.gridAdapter.getEntry(0).file.getAbsolutePath());
        assertTrue(again.gridAdapter.favoritePaths.contains(zelda));
    }

    @Test
    public void pinnedConsolesHeadTheSidebar() throws Exception {
        MainActivity a = library();
        // Child 3 holds the first console entry; pinning snes must move it ahead of nes, and a
        // long click on the pinned entry unpins it.
        assertEquals("nes", a.consoleList.getChildAt(3).getTag());
        click(a.consoleList, "☆  Consoles favoritos");
        assertNotNull(findText(a.overlay, "☆  NES / Famicom   (2)"));
        click(a.overlay, "☆  SNES / Super Famicom   (1)");
        assertEquals("snes", a.consoleList.getChildAt(3).getTag());
        assertTrue(a.loadFavoriteConsoles().contains("snes"));

        a.consoleList.getChildAt(3).performLongClick();
        assertEquals("nes", a.consoleList.getChildAt(3).getTag());
        assertTrue(a.loadFavoriteConsoles().isEmpty());
    }

    @Test
    public void aboutListsVersionCoresLibrariesAndTheApacheLicense() throws Exception {
        MainActivity a = startMain();
        click(a.consoleList, "ⓘ  Sobre");
        assertNotNull(findText(a.overlay, "Versão 1.0"));
        // Every entry of coreSources must appear in the about overlay as a line that starts with
        // its first element.
        for (String[] core : MainActivity.coreSources) assertNotNull(findText(a.overlay, "· " + core[0] + "  —  "));
        assertNotNull(findText(a.overlay, "ZXing (QR code) e Apache Commons Compress"));
        assertNotNull(findText(a.overlay, "Apache License\n                           Version 2.0"));
    }
}
