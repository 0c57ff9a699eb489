/*
 * Checks the update offer that the home screen fetches from the first mirror that answers. Each
 * test serves a temporary folder holding version.json and an apk through FolderServer and points
 * one mirror slot at it; every other slot stays at NOWHERE. The tests then advance the main
 * looper's clock until updateShowing turns true, and drive the dialog, the installer session and
 * UpdateReceiver from there.
 */
package com.lanverix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import app.emulator.GameFileUtils;
import app.emulator.HttpRequest;

import mirror.FolderServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * TvTest resets the mirror URLs before each test, so a slot set here never leaks into the next
 * test.
 */
public class UpdateTest extends TvTest {

    /**
     * The apk is "apk" repeated 100000 times, or 300000 bytes; version.json names it under "apk"
     * and gives the version code under test.
     */
    File mirror(long versionCode) throws Exception {
        File folder = tmp.newFolder();
        write(new File(folder, "version.json"),
                "{\"versionCode\":" + versionCode + ",\"versionName\":\"2.0\",\"notes\":\"Novidades\",\"apk\":\"sofa.apk\"}");
        write(new File(folder, "sofa.apk"), "apk".repeat(100000));
        return folder;
    }

    /**
     * Each poll moves the main looper's clock 100 ms, so delayed update checks come due instead of
     * waiting in real time.
     */
    MainActivity homeWhenUpdateShows() {
        MainActivity a = startMain();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return a.updateShowing;
        });
        return a;
    }

    @Test
    public void newerVersionInstallsThroughAnInstallerSession() throws Exception {
        try (FolderServer server = new FolderServer(mirror(5))) {
            // Slot 0 stays at the dead port, so the update is found only through slot 1, after
            // slot 0 fails to answer.
            GameFileUtils.mirrorUrls[1] = server.url();
            MainActivity a = homeWhenUpdateShows();
            assertNotNull(findText(a.overlay, "Sofá Play 2.0"));
            TextView button = findText(a.overlay, "Instalar agora");
            click(a.overlay, "Instalar agora");
            // The button text changes once the apk has been handed to an installer session, which
            // is then read back from the package manager.
            waitFor(() -> button.getText().toString().equals("Confirme na tela do Android"));
            PackageInstaller installer = app.getPackageManager().getPackageInstaller();
            int session = installer.getAllSessions().get(0).getSessionId();

            // A failed session must surface as a toast rather than a silent failure.
            shadowOf(installer).setSessionFails(session);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("A atualização não foi instalada. Tente de novo pelo site.", ShadowToast.getTextOfLatestToast());

            Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            // A pending-user-action status makes the receiver start the intent carried in
            // EXTRA_INTENT, here an action-only confirm intent.
            new UpdateReceiver().onReceive(app, new Intent()
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, confirm));
            assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void theUpdateWaitsWhileTheWelcomeIsOpen() throws Exception {
        try (FolderServer server = new FolderServer(mirror(5))) {
            GameFileUtils.mirrorUrls[0] = server.url();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
            MainActivity a = start(controller);
            // This gives 30 rounds of 100 ms of looper time with 50 ms real sleeps, or 3 s of
            // looper time during which the check may run while the welcome is open; the welcome
            // must still be showing afterwards.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            assertNotNull(findText(a.overlay, "Jogue em 3 passos"));
            click(a.overlay, "Começar");
            assertEquals(View.GONE, a.overlay.getVisibility());
            // After a minute passes and the activity resumes, the dialog must appear, since the
            // offer was held back while the welcome was open.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            controller.pause().resume();
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return a.updateShowing;
            });
            assertNotNull(findText(a.overlay, "Sofá Play 2.0"));
        }
    }

    @Test
    public void theFirstAnsweringMirrorDecidesAndLaterPostpones() throws Exception {
        // Slot 0 answers with versionCode 1 and that answer stands, so no dialog appears even
        // though slot 1 offers 9.
        try (FolderServer current = new FolderServer(mirror(1)); FolderServer newer = new FolderServer(mirror(9))) {
            GameFileUtils.mirrorUrls[0] = current.url();
            GameFileUtils.mirrorUrls[1] = newer.url();
            MainActivity a = startMain();
            for (int i = 0; i < 30; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertFalse(a.updateShowing);

            a.showUpdateDialog(new HttpRequest("2.0", "", "sofa.apk", newer.url(), 1), 0);
            click(a.overlay, "Depois");
            assertEquals(View.GONE, a.overlay.getVisibility());
            assertFalse(a.updateShowing);
            // "Depois" pushes the next check more than 58 minutes ahead: if elapsedRealtime reads
            // 0, lastUpdateCheck must exceed 3480000.
            long postponed = a.lastUpdateCheck;
            assertTrue(postponed > SystemClock.elapsedRealtime() + 58 * 60000);
            // Resuming must not reset the postponed time, or the dialog would return on the next
            // resume.
            a.onResume();
            assertEquals(postponed, a.lastUpdateCheck);
        }
    }
}
