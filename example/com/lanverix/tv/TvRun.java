/*
 * Runs the app under Robolectric as a TV for tv.seconds. run() prepares storage, the all-files
 * switch, optional packages and any missing core zips, starts a folder server and an adb daemon,
 * then launches MainActivity and advances the main looper in step with the wall clock. On each
 * pass, manage() plays the system's part: it mounts or removes the pendrive, prints new toasts,
 * creates PadService once and moves the activity stack as the app starts or finishes screens or
 * hands off to another package. Keys from PadService threads reach the front screen through the
 * main looper and deliver().
 */
package com.lanverix.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import adbd.AdbDaemon;

import app.emulator.CoreDownloader;
import app.emulator.GameFileUtils;

import mirror.FolderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the app as a TV would (mvn test -Dtest=TvRun): MainActivity on a 1920x1080 screen, the
 * services and activities it starts, the stand-ins of stubs/ with the settings pointed at them.
 * The phone page at the printed address is the remote. Properties: tv.seconds (how long it runs,
 * 120), tv.pendrive (a folder mounted as the pendrive while it exists), tv.mirror (the folder the
 * update mirror and the core buildbot serve, target/mirror), tv.device (the TV's shared storage
 * for adbd, target/device/sdcard), tv.retroarch (a RetroArch package installed on the TV),
 * tv.settings=none (a TV whose Settings has no all-files access screen), tv.arcade.seconds (how
 * long RetroArch stays in front before the player quits it, 60). The front screen is written to
 * target/tv.png about once a second; each toast is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class TvRun {
    /**
     * Activity stack with the front screen on top; MainActivity sits at the bottom, and manage()
     * never pops it because it only pops while more than one screen is held.
     */
    final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Runnables posted here run only when run() advances the main looper with idleFor, so a posted
     * key waits for the next pass of the loop.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Created from the first started-service intent; later service intents are still taken off the
     * queue in manage() but build nothing.
     */
    PadService pads;
    File pendrive;
    /**
     * Whether the pendrive volume is mounted now, so plug() acts only when the folder's existence
     * changes.
     */
    boolean plugged;
    /**
     * How many entries of the shown-toast list have been printed; the list only grows, so this
     * index resumes where the last pass stopped.
     */
    int toasts;
    /** The other app (RetroArch) in front of the TV's screens until outsideUntil; null while the app is in front. */
    String outside;
    long outsideUntil;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        ShadowEnvironment.addExternalDir("sdcard");
        if (System.getProperty("tv.pendrive") != null) pendrive = new File(System.getProperty("tv.pendrive")).getAbsoluteFile();
        // Mounts at start when the folder already exists; otherwise the TV begins without a
        // pendrive until the folder appears.
        plug(app);
        // A TV where the app was just installed: all-files access off, the switch in its Settings unless tv.settings=none.
        allFilesAccess(app, AppOpsManager.MODE_IGNORED);
        // Only the general all-files action is made to resolve, so on API 30 and above
        // MainActivity.findAllFilesIntent misses the per-app action and falls back to the general
        // one; with tv.settings=none both miss and it returns null.
        if (!"none".equals(System.getProperty("tv.settings"))) allFilesScreen(app);
        if (System.getProperty("tv.retroarch") != null) {
            PackageInfo retroarch = new PackageInfo();
            retroarch.packageName = System.getProperty("tv.retroarch");
            shadowOf(app.getPackageManager()).installPackage(retroarch);
        }
        File mirror = new File(System.getProperty("tv.mirror", "target/mirror")).getAbsoluteFile();
        for (Object core : new HashSet<>(CoreDownloader.coresBySystem.values())) {
            for (String abi : new String[]{"arm64-v8a", "armeabi-v7a"}) {
                File zip = new File(mirror, abi + "/" + core + "_libretro_android.so.zip");
                if (zip.exists()) continue;
                zip.getParentFile().mkdirs();
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                    out.putNextEntry(new ZipEntry(core + "_libretro_android.so"));
                    // Each zip holds one entry of 64 KiB of zero bytes named after the core; a
                    // core named X gives arm64-v8a/X_libretro_android.so.zip holding
                    // X_libretro_android.so.
                    out.write(new byte[64 * 1024]);
                }
            }
        }
        File device = new File(System.getProperty("tv.device", "target/device/sdcard")).getAbsoluteFile();
        device.mkdirs();
        try (FolderServer server = new FolderServer(mirror); AdbDaemon adbd = new AdbDaemon(device, 5555)) {
            Arrays.fill(GameFileUtils.mirrorUrls, server.url());
            CoreDownloader.baseUrl = server.url();
            screens.push(show(Robolectric.buildActivity(MainActivity.class)));
            System.out.println("Controle no celular: " + PadService.getJoinUrl() + " (nesta máquina: http://127.0.0.1:8090/)");
            // clock is when the looper was last advanced and end is the start plus tv.seconds,
            // 120000 ms by default; nextShot 0 makes the first pass take a screenshot.
            long clock = System.currentTimeMillis(), end = clock + 1000L * Long.getLong("tv.seconds", 120L), nextShot = 0;
            File shot = new File("target/tv.png").getAbsoluteFile();
            while (System.currentTimeMillis() < end) {
                // The TV's clock keeps pace with the real one, the time each pass takes included.
                long now = System.currentTimeMillis();
                // Advancing the looper by exactly the real time since the last pass runs every
                // task that has come due, so app timers fire about when they would on a device.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
                clock = now;
                Thread.sleep(50);
                manage(app);
                // No screenshot while another package is in front, so tv.png keeps the app's last
                // frame.
                if (outside == null && System.currentTimeMillis() >= nextShot) {
                    screenshot(screens.peek().get(), shot);
                    nextShot = System.currentTimeMillis() + 1000;
                }
            }
            while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
            if (pads != null) pads.onDestroy();
        }
    }

    /** The TV's storage: the pendrive is mounted while its folder is there, and the app is told. */
    void plug(Application app) {
        // Returns when there is no pendrive or nothing changed; with plugged false and the folder
        // now present, isDirectory() differs and the mount goes ahead.
        if (pendrive == null || pendrive.isDirectory() == plugged) return;
        plugged = !plugged;
        if (plugged) {
            mount(app, pendrive);
        } else {
            // mount() is the only place a volume is added, so clearing the list removes just the
            // pendrive.
            shadowOf(app.getSystemService(StorageManager.class)).resetStorageVolumeList();
        }
        // A file URI with MEDIA_MOUNTED or MEDIA_REMOVED matches the filter MainActivity registers
        // for its mount receiver.
        app.sendBroadcast(new Intent(plugged ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(pendrive)));
        System.out.println((plugged ? "Pendrive conectado: " : "Pendrive removido: ") + pendrive);
    }

    /** A removable volume, mounted, as a pendrive plugged into the TV. */
    static void mount(Application app, File usb) {
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "usb", usb, "Pendrive", Process.myUserHandle(), "mounted").setIsRemovable(true).build());
    }

    /** The all-files access screen in the TV's Settings. */
    static void allFilesScreen(Application app) {
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.tv.settings";
        settings.activityInfo.name = "AllFilesAccess";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), settings);
    }

    /** The all-files access switch in the TV's Settings. */
    static void allFilesAccess(Application app, int mode) {
        // Keyed by the app's uid and package; run() starts it at MODE_IGNORED and manage() sets
        // MODE_ALLOWED when the app starts the general Settings action.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** The TV's activity manager: starts what the app asks for and closes what it finishes; its screen shows the toasts. */
    void manage(Application app) {
        // Runs every pass, so creating or deleting the pendrive folder mid-run mounts or removes
        // it within one pass.
        plug(app);
        for (List<Toast> shown = shadowOf(app).getShownToasts(); toasts < shown.size(); toasts++) {
            System.out.println("Aviso na TV: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null && pads == null) {
            pads = Robolectric.buildService(PadService.class, service).create().startCommand(0, 1).get();
            // Replacing the instrumentation catches the keys PadService would inject and routes
            // them to this TV's front screen.
            pads.instrumentation = new Instrumentation() {
                @Override
                public void sendKeySync(KeyEvent event) {
                    CountDownLatch done = new CountDownLatch(1);
                    main.post(() -> {
                        // Keys are dropped while another package is in front, since the app's
                        // screens are stopped.
                        if (outside == null) deliver(screens.peek().get(), event);
                        done.countDown();
                    });
                    try {
                        // The caller waits for the next looper pass but never longer than two
                        // seconds; an interrupt ends the wait quietly.
                        done.await(2, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
            };
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        // One started activity is taken per pass; an intent naming a class of the app's own
        // package becomes a new screen.
        if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // Pausing the front before building the next screen and stopping it afterwards
                // follows the order the platform uses when one activity starts another.
                screens.peek().pause();
                ActivityController<? extends Activity> screen = show(Robolectric.buildActivity(type, next));
                screens.peek().stop();
                screens.push(screen);
            } catch (ClassNotFoundException e) {
                System.out.println("Sem essa tela: " + next);
            }
        } else if (next != null && Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION.equals(next.getAction())) {
            // The TV's Settings: the user turns the app's all-files access on and comes back to it.
            allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
            System.out.println("Configurações da TV: acesso a todos os arquivos ativado para " + app.getPackageName());
            // Pausing and resuming runs the front screen's onResume again, as when the user comes
            // back from Settings.
            screens.peek().pause().resume();
        } else if (next != null && next.getComponent() != null) {
            // Another app (RetroArch with the game) comes to the front: the app's screen pauses and stops.
            System.out.println("RetroArch na frente: " + next + " " + next.getExtras());
            screens.peek().pause().stop();
            outside = next.getComponent().getPackageName();
            // With the default tv.arcade.seconds of 60, the app comes back 60000 ms after this.
            outsideUntil = System.currentTimeMillis() + 1000L * Long.getLong("tv.arcade.seconds", 60L);
        } else if (next != null) {
            System.out.println("A TV abriria: " + next + " " + next.getExtras());
        }
        if (outside != null && System.currentTimeMillis() >= outsideUntil) {
            // The player quits RetroArch; the TV brings the app back, as when any other app closes.
            System.out.println("RetroArch fechado: " + outside + "; o app volta à frente");
            outside = null;
            // restart() then resume() runs onRestart, onStart and onResume; when the front is
            // MainActivity, its onResume tells PadService the external game is over.
            screens.peek().restart().resume();
        }
        if (screens.size() > 1 && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().restart().resume();
        }
    }

    /** A window that comes up without touch mode gets its first focus, as the TV's window system gives it. */
    static <T extends Activity> ActivityController<T> show(ActivityController<T> screen) {
        View decor = screen.setup().get().getWindow().getDecorView();
        // Without touch mode a new window may come up with nothing focused, and arrow keys would
        // then have no view to start from.
        if (!decor.hasFocus()) decor.restoreDefaultFocus();
        return screen;
    }

    /** The TV's input: the key goes to the front screen; unhandled arrows move the focus. */
    static void deliver(Activity front, KeyEvent event) {
        // The front screen handles the key first; a handled key or a key-up ends here, so focus
        // moves once per press.
        if (front.dispatchKeyEvent(event) || event.getAction() != KeyEvent.ACTION_DOWN) return;
        int code = event.getKeyCode();
        // Up, down and left map to their own directions; any other key code maps to FOCUS_RIGHT.
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN
                ? View.FOCUS_DOWN : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
        View focused = front.getWindow().getDecorView().findFocus();
        View next = focused == null ? null : focused.focusSearch(direction);
        if (next != null) next.requestFocus(direction);
    }

    /**
     * Draws the front screen's decor view into an ARGB bitmap and writes it as PNG; a view that is
     * not laid out yet, width 0, is skipped.
     */
    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Writing to a .part file and renaming it means a reader of tv.png sees a whole image
        // rather than one still being written.
        File part = new File(file.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        part.renameTo(file);
    }
}
