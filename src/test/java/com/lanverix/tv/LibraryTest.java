/*
 * Robolectric tests of the game library. They cover pendrive and internal folder scans, cover
 * lookup, the sidebar and grid counts, and rescans when a pendrive is mounted or removed. They
 * also test UsbStorage's title normalising, cover index and directory scan on their own. Pendrive
 * tests write files under pendrive() and then read the results back from library.entriesByPlatform
 * and the grid adapter.
 */
package com.lanverix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.storage.StorageManager;

import app.emulator.ConsoleCatalog;
import app.emulator.GameCardView;
import app.emulator.GameEntry;
import app.emulator.UsbStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LibraryTest extends TvTest {

    /**
     * Searches the platform's list by exact title and returns null when no entry matches.
     */
    GameEntry entry(MainActivity a, String console, String title) {
        for (GameEntry e : (List<GameEntry>) a.library.entriesByPlatform.get(console)) if (e.title.equals(title)) return e;
        return null;
    }

    @Test
    public void scanFindsThePendriveGamesAndTheGridShowsThem() throws Exception {
        File usb = pendrive();
        write(new File(usb, "Jogos/Super Nintendo/Mario World (USA).sfc"), "rom");
        Bitmap art = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(usb, "Jogos/Super Nintendo/Mario World.png"))) {
            art.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        write(new File(usb, "soltos/Sonic.md"), "rom");
        zip(new File(usb, "soltos/pacote.zip"), "Metroid.gba", "rom");
        write(new File(usb, "LanveRix/roms/nes/Zelda.nes"), "rom");
        write(new File(usb, "LanveRix/roms/nes/capas/Zelda.jpg"), "jpg");
        write(new File(gamesDir("psx"), "Crash.cue"), "cue");

        MainActivity a = startMain();
        // Five games: snes, megadrive, the zip that counts as gba from its Metroid.gba entry, nes
        // from the roms folder, and psx from the internal cue.
        assertEquals(5, a.library.totalCount());
        assertEquals(1, a.library.countFor("gba"));
        assertEquals("● PENDRIVE OK", a.pendriveBadge.getText().toString());
        assertEquals("● SEM RETROARCH", a.retroarchBadge.getText().toString());
        // The cover is matched even though the ROM name carries (USA) and the image name does not;
        // for Zelda, it comes from the capas subfolder.
        assertEquals(new File(usb, "Jogos/Super Nintendo/Mario World.png"), entry(a, "snes", "Mario World").cover);
        assertEquals(new File(usb, "LanveRix/roms/nes/capas/Zelda.jpg"), entry(a, "nes", "Zelda").cover);
        assertNull(entry(a, "megadrive", "Sonic").cover);

        for (String tag : new String[]{"todos", "favoritos", "recentes", "nes", "snes", "gba", "megadrive", "psx", "__pads"}) {
            assertNotNull(tag, a.consoleList.findViewWithTag(tag));
        }
        assertEquals("5", ((android.widget.TextView) ((app.emulator.SelectorFrame) a.consoleList.findViewWithTag("todos")).content.getChildAt(2)).getText().toString());
        assertEquals(5, a.gridAdapter.getCount());

        // Starring Sonic must show on its card at once, while its cover stays null because no
        // image matches it.
        a.toggleFavorite(entry(a, "megadrive", "Sonic"));
        int sonic = a.gridAdapter.items.indexOf(entry(a, "megadrive", "Sonic"));
        GameCardView card = (GameCardView) a.gridAdapter.getView(sonic, null, a.gameGrid);
        assertTrue(card.starred);
        assertNull(card.cover);
        GameCardView mario = (GameCardView) a.gridAdapter.getView(a.gridAdapter.items.indexOf(entry(a, "snes", "Mario World")), null, a.gameGrid);
        // Mario's cover is filled in later, so the test waits for it and then checks that the red
        // 30 by 40 PNG was decoded.
        waitFor(() -> mario.cover != null);
        assertEquals(Color.RED, mario.cover.getPixel(0, 0));
    }

    @Test
    public void pluggingOrRemovingThePendriveRescansByItself() throws Exception {
        MainActivity a = startMain();
        assertEquals("● SEM PENDRIVE", a.pendriveBadge.getText().toString());
        File usb = pendrive();
        write(new File(usb, "NES/Mario.nes"), "rom");
        // The mount broadcast starts a rescan; after 1500 ms on the looper, the library must
        // report one game and toast the count.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitFor(() -> a.library.totalCount() == 1);
        assertEquals("Pendrive conectado: 1 jogo", ShadowToast.getTextOfLatestToast());

        // The volume list is cleared first so that the rescan triggered by the removal broadcast
        // no longer finds the pendrive.
        shadowOf(app.getSystemService(StorageManager.class)).resetStorageVolumeList();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(usb)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> a.library.totalCount() == 0);
        assertEquals("● SEM PENDRIVE", a.pendriveBadge.getText().toString());
    }

    @Test
    public void titleKeysAndTheCoverIndex() {
        // Normalising drops the leading or trailing The, the tags in brackets, punctuation and
        // spaces, and lowercases the rest: "Legend of Zelda, The (USA)" becomes legendofzelda.
        assertEquals("legendofzelda", UsbStorage.normalizeTitle("Legend of Zelda, The (USA)"));
        assertEquals("streetfighterii", UsbStorage.normalizeTitle("The Street Fighter II [!]"));
        assertEquals("Street Fighter II", UsbStorage.cleanTitle("Street_Fighter_II [!].sfc"));
        // When cleaning would leave nothing, the name is returned unchanged.
        assertEquals("(USA).zip", UsbStorage.cleanTitle("(USA).zip"));
        HashMap index = new HashMap();
        // Zelda-2.png and zelda.jpg share the key zelda under "*", and the first one added stays;
        // !!!.png yields no key and Zelda.nes is no image, so the nes map stays empty.
        UsbStorage.addToIndex(new File("Zelda-2.png"), null, index);
        UsbStorage.addToIndex(new File("zelda.jpg"), null, index);
        UsbStorage.addToIndex(new File("!!!.png"), ConsoleCatalog.findById("nes"), index);
        UsbStorage.addToIndex(new File("Zelda.nes"), ConsoleCatalog.findById("nes"), index);
        assertEquals(new File("Zelda-2.png"), ((Map) index.get("*")).get("zelda"));
        assertTrue(((Map) index.get("nes")).isEmpty());
    }

    @Test
    public void consolesComeFromFolderAliasesExtensionsAndArchiveContent() throws Exception {
        File root = tmp.newFolder("root");
        write(new File(root, "Mega Drive/Sonic.bin"), "rom");
        write(new File(root, "Mega Drive/Sonic CD.bin"), "rom");
        write(new File(root, "Mega Drive/Sonic CD.cue"), "cue");
        write(new File(root, "Mega Drive/.oculto.md"), "rom");
        write(new File(root, "Android/Zelda.nes"), "rom");
        write(new File(root, "misc/Kirby.sfc"), "rom");
        write(new File(root, "misc/leia.bin"), "rom");
        zip(new File(root, "misc/pacote.zip"), "docs/", "", "Pokemon.gbc", "rom");
        zip(new File(root, "misc/vazio.zip"), "leia.txt", "x");
        HashMap found = new HashMap(), covers = new HashMap();
        // Consoles come from the Mega Drive folder name, from the file extension in misc, or from
        // the content of a zip; files under Android are not counted at all.
        UsbStorage.scanDirectory(root, 0, null, found, covers);
        assertEquals(2, ((List) found.get("megadrive")).size());
        assertEquals(1, ((List) found.get("psx")).size());
        assertEquals(1, ((List) found.get("snes")).size());
        // For an archive, the list holds the zip file itself rather than its Pokemon.gbc entry,
        // and the empty folder entry inside is ignored.
        assertEquals(new File(root, "misc/pacote.zip"), ((List) found.get("gb")).get(0));
        assertFalse(found.containsKey("nes"));

        // In the library, a bin with a cue of the same name drops out of megadrive, so only Sonic
        // 2 is left.
        write(new File(gamesDir("megadrive"), "Sonic CD.bin"), "rom");
        write(new File(gamesDir("megadrive"), "Sonic CD.cue"), "cue");
        write(new File(gamesDir("megadrive"), "Sonic 2.bin"), "rom");
        MainActivity a = startMain();
        assertEquals(1, a.library.countFor("megadrive"));
        assertEquals("Sonic 2", ((GameEntry) ((List) a.library.entriesByPlatform.get("megadrive")).get(0)).title);
    }
}
