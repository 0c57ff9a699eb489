/*
 * Robolectric tests of GameActivity and the Engine. They cover launching from the grid, key
 * mapping into Engine.keyInput, the pause menu, and saving state and SRAM on quit or on leaving
 * the foreground. They also cover downloading a core from a local FolderServer mirror, unpacking
 * archives, the error messages shown on failure, and how phone buttons map into the per-player
 * input masks.
 */
package com.lanverix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import app.emulator.ConsoleCatalog;
import app.emulator.CoreDownloader;
import app.emulator.GameFileUtils;

import mirror.FolderServer;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Test;

import java.io.File;

public class GameTest extends TvTest {

    @Test
    public void gameOpensFromTheLibraryPlaysPausesAndSavesOnQuit() throws Exception {
        cachedCore("fceumm");
        write(new File(gamesDir("nes"), "Mario.nes"), "rom");
        MainActivity home = startMain();
        home.gameGrid.performItemClick(null, 0, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("nes", intent.getStringExtra("sys"));

        GameActivity game = play(intent);
        assertTrue(game.engineReady);
        assertEquals(game, PadService.activeGame);
        // Holding the right D-pad key sets bit 7, which is 128, in Engine.keyInput, and releasing
        // it clears the mask back to 0.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1 << 7, Engine.keyInput);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0, Engine.keyInput);

        // Back pauses the game and builds menuLayout; its child 2 is the entry that finishes the
        // activity and writes both save files.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(game.paused);
        assertNotNull(game.menuLayout);
        game.menuLayout.getChildAt(2).performClick();
        waitFor(game::isFinishing);
        File saves = new File(app.getFilesDir(), "saves");
        assertTrue(new File(saves, "Mario.nes.state").isFile());
        assertTrue(new File(saves, "Mario.nes.srm").isFile());
    }

    @Test
    public void leavingTheForegroundPausesAndSaves() throws Exception {
        cachedCore("gambatte");
        GameActivity game = play(gameIntent("gb", write(tmp.newFile("Tetris.gb"), "rom")));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // Pausing the activity while A is still held must release every key, leaving the mask at
        // 0, and write the state file.
        game.onPause();
        assertEquals(0, Engine.keyInput);
        assertTrue(new File(app.getFilesDir(), "saves/Tetris.gb.state").isFile());
    }

    @Test
    public void coreIsDownloadedWithProgressIntoFilesCores() throws Exception {
        File mirror = tmp.newFolder("buildbot");
        // Each ABI gets its own zip of 200000 bytes in the mirror, so the download succeeds
        // whichever ABI the downloader picks.
        for (String abi : new String[]{"arm64-v8a", "armeabi-v7a"}) {
            zip(new File(mirror, abi + "/gpsp_libretro_android.so.zip"), "gpsp_libretro_android.so", "x".repeat(200000));
        }
        try (FolderServer server = new FolderServer(mirror)) {
            CoreDownloader.baseUrl = server.url();
            GameActivity game = play(gameIntent("gba", write(tmp.newFile("Zelda.gba"), "rom")));
            assertTrue(game.engineReady);
            assertEquals(200000, new File(app.getFilesDir(), "cores/gpsp_libretro_android.so").length());
        }
    }

    @Test
    public void archivesUnpackToTheGameThePickerChooses() throws Exception {
        cachedCore("fceumm");
        // The zip also holds a text file, and the game sits in a subfolder; it must still be
        // unpacked flat as unpacked/Mario.nes.
        File zip = zip(tmp.newFile("Mario.zip"), "leia.txt", "x", "jogos/Mario.nes", "rom");
        play(gameIntent("nes", zip));
        assertTrue(new File(app.getCacheDir(), "unpacked/Mario.nes").isFile());

        File sevenZ = tmp.newFile("Crash.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(sevenZ)) {
            for (String name : new String[]{"Crash.bin", "Crash.cue", "Crash.txt"}) {
                SevenZArchiveEntry entry = out.createArchiveEntry(new File(name), name);
                out.putArchiveEntry(entry);
                out.write(name.getBytes("UTF-8"));
                out.closeArchiveEntry();
            }
        }
        // Given a bin, a cue and a text file for psx, the picker must choose the cue;
        // detectConsole must also reach psx from the archive contents.
        File picked = GameFileUtils.extractArchive(sevenZ, ConsoleCatalog.findById("psx"), tmp.newFolder("out"));
        assertEquals("Crash.cue", picked.getName());
        assertEquals(ConsoleCatalog.findById("psx"), GameFileUtils.detectConsole(sevenZ));
    }

    @Test
    public void failuresTellWhatWentWrong() throws Exception {
        cachedCore("fceumm");
        GameActivity noGame = play(gameIntent("nes", zip(tmp.newFile("Docs.zip"), "leia.txt", "x")));
        assertTrue(noGame.messageView.getText().toString().startsWith("Esse arquivo compactado não tem um jogo de NES"));

        // A zero-byte ROM must fail to open and leave no active game registered with PadService.
        GameActivity badRom = play(gameIntent("nes", write(tmp.newFile("Vazio.nes"), "")));
        assertTrue(badRom.messageView.getText().toString().startsWith("Esse arquivo não abriu como jogo de NES"));
        assertNull(PadService.activeGame);

        // Only fceumm is cached here, so snes has no core and must show the download failure.
        GameActivity noCore = play(gameIntent("snes", write(tmp.newFile("Mario.sfc"), "rom")));
        assertTrue(noCore.messageView.getText().toString().startsWith("Não deu para baixar o emulador"));
    }

    @Test
    public void n64DirectionsAndFaceButtonsGoToTheAnalogSticks() throws Exception {
        cachedCore("mupen64plus_next_gles3");
        GameActivity game = play(gameIntent("n64", write(tmp.newFile("Mario64.z64"), "rom")));
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_L1}) {
            game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        Engine.save();
        String state = new String(java.nio.file.Files.readAllBytes(new File(app.getFilesDir(), "saves/Mario64.z64.state").toPath()));
        // After the four presses, the saved state must show the button mask as 4096 and carry the
        // stick values -32767, -32767, 0 and 32767.
        assertTrue(state, state.startsWith("state inputs 4096 ") && state.contains(" sticks -32767 -32767 0 32767 "));
    }

    @Test
    public void phoneButtonsBecomeTheEngineMask() {
        // With buttons 2 | 0x800 and hat 1 | 8, player 2's mask must be 256 + 8 + 16 + 128 = 408;
        // zero input clears it.
        Engine.setPlayerInput(2, 2 | 0x800, 1 | 8);
        assertEquals(1 << 8 | 1 << 3 | 1 << 4 | 1 << 7, Engine.inputs[2]);
        Engine.setPlayerInput(2, 0, 0);
        assertEquals(0, Engine.inputs[2]);
    }
}
