/*
 * Applies a freshly scanned USB library to the activity's UI. It toasts the game count when an
 * announcement is wanted, swaps in the new library, sets the pendrive and RetroArch status badges,
 * and finally rebuilds the sidebar. The RetroArch badge is OK when any of the first three package
 * names in retroArchPackages is installed.
 */
package app.emulator;

import android.content.pm.PackageManager;

import com.lanverix.tv.MainActivity;

public final class StatusUpdater implements Runnable {
    public final MainActivity activity;
    public final boolean announce;
    public final boolean autoLaunch;
    public final UsbStorage fresh;
    public final boolean pendriveOk;

    public StatusUpdater(MainActivity mainActivity, boolean announce, boolean pendriveOk, UsbStorage usbStorage, boolean autoLaunch) {
        this.activity = mainActivity;
        this.announce = announce;
        this.pendriveOk = pendriveOk;
        this.fresh = usbStorage;
        this.autoLaunch = autoLaunch;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        boolean announce = this.announce;
        boolean pendriveOk = this.pendriveOk;
        UsbStorage usbStorage = this.fresh;
        // The toast needs both flags; for example, 1 game reads "Pendrive conectado: 1 jogo", and
        // 0 reads the no-games message.
        if (announce && pendriveOk) {
            int totalCount = usbStorage.totalCount();
            mainActivity.showToast(totalCount == 0 ? "Pendrive conectado, mas sem jogos reconhecidos" : "Pendrive conectado: " + totalCount + (totalCount == 1 ? " jogo" : " jogos"));
        }
        mainActivity.library = usbStorage;
        boolean hasGames = usbStorage.totalCount() > 0;
        // There are three badge states: no pendrive, a pendrive without recognized games, or OK;
        // only OK uses the first color.
        mainActivity.pendriveBadge.setText(pendriveOk ? hasGames ? "● PENDRIVE OK" : "● PENDRIVE SEM JOGOS" : "● SEM PENDRIVE");
        mainActivity.pendriveBadge.setTextColor(pendriveOk && hasGames ? -3539133 : -41132);
        PackageManager packageManager = mainActivity.getPackageManager();
        String[] packages = MainActivity.retroArchPackages;
        boolean retroArchFound = false;
        // Exactly three names are checked, so retroArchPackages must hold at least three. A
        // NameNotFoundException moves on to the next name, and the first installed one ends the
        // search.
        for (int index = 0; index < 3; index++) {
            try {
                packageManager.getPackageInfo(packages[index], 0);
            } catch (PackageManager.NameNotFoundException unused) {
                continue;
            }
            retroArchFound = true;
            break;
        }
        mainActivity.retroarchBadge.setText(retroArchFound ? "● RETROARCH OK" : "● SEM RETROARCH");
        mainActivity.retroarchBadge.setTextColor(retroArchFound ? -3539133 : -41132);
        // The sidebar is rebuilt last, after library has been replaced, so it is built from the
        // new scan.
        mainActivity.rebuildSidebar(this.autoLaunch);
    }
}
