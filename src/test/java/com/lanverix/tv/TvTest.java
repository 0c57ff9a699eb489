/*
 * Starts the app under Robolectric with every static field that outlives a test reset first.
 * Mirror and core-download URLs point at a dead port, gamepad slots and engine input are cleared,
 * touch mode is off, and all-files access is granted. Activities and services started through
 * start and startPads are recorded, so closeApp can tear them down afterwards. The remaining
 * helpers build game files, folders and intents, poll the main looper until a condition holds, and
 * find or click views by their leading text.
 */
package com.lanverix.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.emulator.AdbConnection;
import app.emulator.CoreDownloader;
import app.emulator.GameFileUtils;
import app.emulator.GamepadSlot;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The app as it starts under Robolectric; every test runs in the one sandbox that loads the engine. */
@RunWith(RobolectricTestRunner.class)
public abstract class TvTest {
    /** A port where nothing answers, for the servers a test does not stand in for. */
    static final String NOWHERE = "http://127.0.0.1:9/";

    /**
     * This gives a fresh folder per test, which JUnit deletes afterwards; pendrive and the
     * UpdateTest mirrors are made inside it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    /**
     * These lists are filled only by start and startPads, so closeApp reaches only what was
     * started through them.
     */
    final List<ActivityController<?>> activities = new ArrayList<>();
    final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // With every mirror and the core base pointing at NOWHERE, no test reaches a real server;
        // a test that needs one overwrites a single slot, as UpdateTest does with mirrorUrls[0] or
        // [1].
        Arrays.fill(GameFileUtils.mirrorUrls, NOWHERE);
        CoreDownloader.baseUrl = NOWHERE;
        // The slots are static, so a pad left running by the previous test is told to stop before
        // its slot is dropped.
        for (GamepadSlot slot : PadService.padSlots) if (slot != null && slot.pad != null) slot.pad.stopped = true;
        Arrays.fill(PadService.padSlots, null);
        PadService.activeGame = null;
        PadService.externalGame = false;
        PadService.pendingLabel = null;
        AdbConnection.instance = null;
        // Engine input is static too; a key or axis left set would carry over into the next test.
        Engine.keyInput = 0;
        Arrays.fill(Engine.inputs, 0);
        // A TV has no touch screen: focus moves with the remote.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // This registers an external storage dir, so getExternalFilesDir(s) gives the app's roms
        // folders a path.
        ShadowEnvironment.addExternalDir("sdcard");
        // Access is granted by default; tests that need it refused call allFilesAccess(false)
        // themselves.
        allFilesAccess(true);
    }

    @After
    public void closeApp() {
        // Each activity is taken down in lifecycle order before it is destroyed.
        for (ActivityController<?> c : activities) c.pause().stop().destroy();
        for (ServiceController<?> s : services) s.destroy();
    }

    /** The all-files access switch in the TV's settings. */
    void allFilesAccess(boolean granted) {
        TvRun.allFilesAccess(app, granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** The home screen after its first scan, welcome already seen. */
    MainActivity startMain() {
        // The flag is written before the activity is built, so the welcome overlay never shows;
        // StartTest's first test checks that "Começar" sets the same key.
        app.getSharedPreferences("sofa_play", 0).edit().putBoolean("welcomed_sofa", true).apply();
        MainActivity a = start(Robolectric.buildActivity(MainActivity.class));
        // The badge stops reading "PROCURANDO" once the first scan has finished.
        waitFor(() -> !a.pendriveBadge.getText().toString().contains("PROCURANDO"));
        return a;
    }

    <T extends android.app.Activity> T start(ActivityController<T> controller) {
        activities.add(controller);
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // fully shown.
        return controller.setup().get();
    }

    PadService startPads() {
        ServiceController<PadService> controller = Robolectric.buildService(PadService.class);
        services.add(controller);
        PadService service = controller.create().get();
        // The server socket is polled rather than read once, because it may be set or bound only
        // after create returns.
        waitFor(() -> service.serverSocket != null && service.serverSocket.isBound());
        return service;
    }

    /** The TV's input system, as TvRun has it: the keys the service injects go to that screen. */
    static void keysTo(PadService service, Activity screen) {
        // Keys the service injects are posted to the main looper instead of being delivered
        // inline, so they reach the screen when waitFor or click idles that looper.
        service.instrumentation = new Instrumentation() {
            @Override
            public void sendKeySync(KeyEvent event) {
                new Handler(Looper.getMainLooper()).post(() -> TvRun.deliver(screen, event));
            }
        };
    }

    static void waitFor(BooleanSupplier done) {
        // There is a 20-second deadline; each round idles the main looper so posted work runs,
        // then sleeps 10 ms so background threads can advance.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A file with the given bytes, its folders made. */
    static File write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    /** A zip of name/content pairs. */
    static File zip(File file, String... entries) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // The entries are read in name/content pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException at entries[i + 1]; for example, zip(f, "sf2.rom",
            // "x") holds one entry, sf2.rom, containing the byte "x".
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        return file;
    }

    /** A removable volume, mounted, as a pendrive plugged into the TV. */
    File pendrive() throws IOException {
        File usb = tmp.newFolder("usb");
        // The new folder is mounted through TvRun as a removable volume.
        TvRun.mount(app, usb);
        return usb;
    }

    File cachedCore(String core) throws IOException {
        // For example, cachedCore("fbneo") writes "core" to files/cores/fbneo_libretro_android.so.
        return write(new File(app.getFilesDir(), "cores/" + core + "_libretro_android.so"), "core");
    }

    GameActivity play(Intent intent) {
        GameActivity game = start(Robolectric.buildActivity(GameActivity.class, intent));
        // This waits until the engine is ready or the message view shows text containing a line
        // break, whichever happens first.
        waitFor(() -> game.engineReady || game.messageView.getText().toString().contains("\n"));
        return game;
    }

    Intent gameIntent(String sys, File rom) {
        return new Intent(app, GameActivity.class).putExtra("sys", sys).putExtra("rom", rom.getPath()).putExtra("title", "Jogo");
    }

    /** The TextView under root whose text starts so. */
    static TextView findText(View root, String start) {
        // The search is depth-first in child order and returns the first prefix match, so
        // "Permita" matches "Permita o acesso aos arquivos".
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(start)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), start);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the button that holds that text. */
    static void click(View root, String start) {
        View v = findText(root, start);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Idling afterwards lets the work the click posts finish before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    File gamesDir(String console) {
        return new File(app.getExternalFilesDir(null), "roms/" + console);
    }
}
