/*
 * Robolectric tests that run the TV app against an AdbDaemon rooted at a temporary storage folder.
 * The first test checks that the app rewrites the emulator config over adb and sends its key only
 * once across reconnects. It also checks that phone input and menu requests become HID reports in
 * the daemon's log. The second test checks the prompt shown when no daemon is running.
 */
package com.lanverix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import adbd.AdbDaemon;

import app.emulator.AdbConnection;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** RetroArch over the TV's adbd: its config, the phones as HID pads, the menu button. */
public class AdbTest extends TvTest {

    /**
     * Adds a bare PackageInfo for com.retroarch to the Robolectric package manager, so the package
     * counts as installed without any APK.
     */
    void installRetroArch() {
        PackageInfo retroArch = new PackageInfo();
        retroArch.packageName = "com.retroarch";
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).installPackage(retroArch);
    }

    /**
     * A missing file reads as an empty string, so the polling checks below just stay false until
     * the file exists.
     */
    static String read(File file) throws Exception {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    @Test
    public void retroArchGetsItsDefaultsAndThePhonesBecomeHidPads() throws Exception {
        File storage = tmp.newFolder("device", "sdcard");
        File cfg = write(new File(storage, "Android/data/com.retroarch/files/retroarch.cfg"),
                "input_max_users = \"1\"\nvideo_smooth = \"true\"\ninput_menu_toggle_btn = \"nul\"\n");
        installRetroArch();
        try (AdbDaemon adbd = new AdbDaemon(storage, 5555)) {
            startPads();
            // A read error counts as not yet, because the config may be rewritten while it is
            // being read.
            waitFor(() -> {
                try {
                    return read(cfg).contains("input_menu_toggle_btn = \"101\"");
                } catch (Exception e) {
                    return false;
                }
            });
            assertTrue(read(cfg).contains("input_max_users = \"4\"\nvideo_smooth = \"true\"\n"));
            assertEquals(1, adbd.keysReceived.get());

            // Clearing the shared instance makes getInstance open a new connection; the key count
            // must still be 1 afterwards.
            AdbConnection.instance = null;
            assertEquals("ok", AdbConnection.getInstance(app).shell("echo ok").trim());
            assertEquals(1, adbd.keysReceived.get());

            PadService.launchGame("arcade", "SF2", true);
            PadsTest.Phone phone = PadsTest.join("");
            phone.next("welcome");
            phone.send("{\"t\":\"in\",\"b\":1,\"h\":1}");
            waitFor(() -> {
                try {
                    return read(adbd.hidLog()).contains("\"report\":[1,0,0,128,128,128,128]");
                } catch (Exception e) {
                    return false;
                }
            });
            assertTrue(read(adbd.hidLog()).startsWith("{\"id\":1,\"command\":\"register\",\"name\":\"Sofa Play Pad 1\""));
            // The menu request must log a report with 32 in its first byte, and the log must end
            // with that byte back at 0.
            phone.send("{\"t\":\"menu\"}");
            waitFor(() -> {
                try {
                    String log = read(adbd.hidLog());
                    return log.contains("[32,0,8,128,128,128,128]") && log.endsWith("[0,0,8,128,128,128,128]}\n");
                } catch (Exception e) {
                    return false;
                }
            });
        }
    }

    @Test
    public void theTvAsksToAllowDebuggingWhileAdbdRefuses() {
        installRetroArch();
        startPads();
        // No AdbDaemon runs here, so the service must be left with a pending label before the
        // panel is opened.
        waitFor(() -> PadService.pendingLabel != null);
        MainActivity home = startMain();
        home.consoleList.findViewWithTag("__pads").performClick();
        assertNotNull(findText(home.padsPanel, "Na TV, toque em PERMITIR"));
    }
}
