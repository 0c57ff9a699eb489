/*
 * Drives the home screen through its first-run and storage-access overlays and through launching
 * an arcade game in RetroArch. Each test builds MainActivity through the TvTest helpers, switches
 * all-files access with allFilesAccess, and then finds and clicks overlay views by their leading
 * text. The first test starts the activity directly instead of through startMain, so the welcome
 * is not yet marked as seen. The permission overlays depend on whether TvRun.allFilesScreen has
 * been called: with it the app asks for access, and without it the app shows the app-folder guide.
 */
package com.lanverix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** First run, storage access, and arcade in RetroArch. */
public class StartTest extends TvTest {

    @Test
    public void firstRunWelcomesThenAsksForAllFilesAccess() {
        allFilesAccess(false);
        // This makes the settings screen for all-files access available, so the home asks for the
        // permission; without this call, the second test gets the folder guide instead.
        TvRun.allFilesScreen(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity a = start(controller);
        assertNotNull(findText(a.overlay, "Jogue em 3 passos"));
        // This is the second child of the second child of the overlay's first child, so any change
        // to the welcome layout's nesting breaks this cast chain.
        ImageView qr = (ImageView) ((LinearLayout) ((LinearLayout) a.overlay.getChildAt(0)).getChildAt(1)).getChildAt(1);
        assertNotNull(qr.getDrawable());

        click(a.overlay, "Começar");
        assertTrue(a.prefs.getBoolean("welcomed_sofa", false));
        assertNotNull(findText(a.overlay, "Permita o acesso aos arquivos"));
        click(a.overlay, "Permitir");
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(a.returnedFromSettings);

        // The access is granted while the activity is away in settings, so the resume that follows
        // must find it and hide the overlay.
        allFilesAccess(true);
        controller.pause().resume();
        assertEquals(View.GONE, a.overlay.getVisibility());
        // A second resume checks that the permission prompt does not come back once access is
        // held.
        controller.pause().resume();
        assertNull(findText(a.overlay, "Permita"));
    }

    @Test
    public void withoutTheSettingsScreenTheGuideShowsTheAppFolder() {
        allFilesAccess(false);
        MainActivity a = startMain();
        // This is the first external files dir plus "roms", the same folder that gamesDir builds
        // from getExternalFilesDir.
        File appFolder = new File(app.getExternalFilesDirs(null)[0], "roms");
        assertNotNull(findText(a.overlay, appFolder.getPath() + "/<console>"));
        click(a.overlay, "Entendi");
        assertTrue(a.prefs.getBoolean("folder_info", false));
        assertEquals(View.GONE, a.overlay.getVisibility());

        TvRun.allFilesScreen(app);
        // The check is called directly, since the activity is already running when the screen
        // becomes available; "Agora não" closes the prompt without sending a request.
        a.checkAllFilesPermission();
        click(a.overlay, "Agora não");
        assertFalse(a.permissionRequested);
        allFilesAccess(true);
        a.checkAllFilesPermission();
        assertEquals(View.GONE, a.overlay.getVisibility());
    }

    @Test
    public void arcadeRunsInTheInstalledRetroArch() throws Exception {
        // The zip is the only game in the arcade folder, so it is grid entry 0.
        File sf2 = zip(new File(gamesDir("arcade"), "sf2.zip"), "sf2.rom", "x");
        MainActivity a = startMain();
        a.launchGame(a.gridAdapter.getEntry(0));
        assertEquals("Para jogar ARCADE, instale o RetroArch na TV.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        PackageInfo retroArch = new PackageInfo();
        retroArch.packageName = "com.retroarch.aarch64";
        shadowOf(app.getPackageManager()).installPackage(retroArch);
        // A rescan is needed because the installed package is only picked up by a scan; the badge
        // text tells when that scan is done.
        a.startScan(false, false);
        waitFor(() -> a.retroarchBadge.getText().toString().equals("● RETROARCH OK"));
        a.launchGame(a.gridAdapter.getEntry(0));
        Intent launch = shadowOf(a).getNextStartedActivity();
        assertEquals("com.retroarch.aarch64", launch.getComponent().getPackageName());
        assertEquals(sf2.getAbsolutePath(), launch.getStringExtra("ROM"));
        // The core path is taken from RetroArch's own data folder, not from the app's cached
        // cores.
        assertEquals("/data/data/com.retroarch.aarch64/cores/fbneo_libretro_android.so", launch.getStringExtra("LIBRETRO"));
        assertTrue(PadService.externalGame);
        // Launching the game also records it, so the "recentes" list shows sf2 first.
        a.consoleList.findViewWithTag("recentes").performClick();
        assertEquals(sf2.getAbsolutePath(), a.gridAdapter.getEntry(0).file.getAbsolutePath());
    }
}
