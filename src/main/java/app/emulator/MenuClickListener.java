/*
 * Handles clicks for several overlay and menu buttons, choosing the behavior by the action code
 * fixed at construction. Code 0 builds the favorite-consoles picker, and code 1 builds and shows
 * the scrollable about and license panel. Codes 2 through 5 finish the welcome, update,
 * folder-info and storage-permission prompts, and any other code cancels the permission prompt.
 * Most branches end by calling hideOverlay, and some also persist a flag in prefs so the prompt is
 * not shown again.
 */
package app.emulator;

import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanverix.tv.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class MenuClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MenuClickListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0: {
                // Builds one row per catalog console, with a filled star if its id is among the
                // favorites and the number of games the current library counts for it; each row's
                // DispatchTask (code 2) sits at the same index as its label.
                List favorites = mainActivity.loadFavoriteConsoles();
                ArrayList labels = new ArrayList<>();
                ArrayList actions = new ArrayList<>();
                for (Console console : ConsoleCatalog.consoles) {
                    boolean contains = favorites.contains(console.id);
                    labels.add((contains ? "★  " : "☆  ") + console.name + "   (" + mainActivity.library.countFor(console.id) + ")");
                    actions.add(new DispatchTask(mainActivity, console, 2));
                }
                mainActivity.showOptionsDialog("Consoles favoritos", "Escolha quais aparecem no topo da lista", labels, actions);
                return;
            }
            case 1: {
                LinearLayout layout = new LinearLayout(mainActivity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(mainActivity.dp(30.0f), mainActivity.dp(24.0f), mainActivity.dp(30.0f), mainActivity.dp(24.0f));
                // If the package lookup fails, the version stays empty and the line reads "Versão
                // ·".
                String versionName = "";
                try {
                    versionName = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
                } catch (Exception unused) {
                }
                LinearLayout header = new LinearLayout(mainActivity);
                header.setGravity(Gravity.CENTER_VERTICAL);
                header.addView(mainActivity.createLogo(56), new LinearLayout.LayoutParams(mainActivity.dp(56.0f), mainActivity.dp(56.0f)));
                LinearLayout titles = new LinearLayout(mainActivity);
                titles.setOrientation(LinearLayout.VERTICAL);
                titles.setPadding(mainActivity.dp(16.0f), 0, 0, 0);
                titles.addView(mainActivity.createTextView("Sofá Play", 24.0f, -921864, true));
                titles.addView(mainActivity.createTextView("Versão " + versionName + "  ·  © Example Labs", 11.0f, -7499836, false));
                header.addView(titles);
                layout.addView(header);
                mainActivity.addSectionTitle(layout, "AVISO LEGAL");
                mainActivity.addParagraph(layout, "O Sofá Play não inclui jogos nem BIOS. Use apenas cópias de jogos e BIOS que você possui legalmente. O Sofá Play não é afiliado, patrocinado ou aprovado pela Nintendo, Sega, Sony, Atari, NEC ou SNK; nomes de consoles são marcas de seus respectivos donos e aparecem só para indicar compatibilidade.");
                mainActivity.addSectionTitle(layout, "PRIVACIDADE");
                mainActivity.addParagraph(layout, "O Sofá Play não coleta nem envia dados pessoais. O controle pelo celular funciona só na sua rede Wi-Fi. A internet é usada apenas para baixar os emuladores do servidor oficial do libretro (buildbot.libretro.com).");
                mainActivity.addSectionTitle(layout, "EMULADORES");
                mainActivity.addParagraph(layout, "Cada emulador é um programa independente, baixado na primeira vez que o console é usado, e segue a sua própria licença. Código-fonte:");
                String[][] coreSources = MainActivity.coreSources;
                // Exactly 11 rows are read, so coreSources must hold at least 11 arrays of at
                // least three strings each; every row is shown as first — second · third.
                for (int index = 0; index < 11; index++) {
                    String[] core = coreSources[index];
                    TextView coreLine = mainActivity.createTextView("· " + core[0] + "  —  " + core[1] + "  ·  " + core[2], 11.0f, -921864, false);
                    coreLine.setPadding(0, mainActivity.dp(3.0f), 0, 0);
                    layout.addView(coreLine);
                }
                mainActivity.addSectionTitle(layout, "BIBLIOTECAS");
                mainActivity.addParagraph(layout, "ZXing (QR code) e Apache Commons Compress / IO / Lang — Apache License 2.0.  XZ for Java — domínio público.  API libretro — MIT.");
                mainActivity.addParagraph(layout, "Texto da Apache License 2.0:");
                String licenseText;
                // Try-with-resources closes the asset stream on every path, and any failure while
                // opening or reading falls back to showing the license URL instead of the text.
                try (InputStream stream = mainActivity.getAssets().open("licenses/apache-2.0.txt")) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    while (true) {
                        int read = stream.read(chunk);
                        // read returns -1 at end of stream; stopping on 0 as well keeps the loop
                        // from spinning on an empty read.
                        if (read <= 0) {
                            break;
                        }
                        buffer.write(chunk, 0, read);
                    }
                    // The collected bytes are decoded as UTF-8 only after the whole asset is read,
                    // so a multi-byte character split across two 8192-byte chunks is still decoded
                    // correctly.
                    licenseText = buffer.toString("UTF-8");
                } catch (Exception unused) {
                    licenseText = "https://www.apache.org/licenses/LICENSE-2.0";
                }
                TextView licenseView = mainActivity.createTextView(licenseText.trim(), 9.0f, -7499836, false);
                licenseView.setPadding(0, mainActivity.dp(6.0f), 0, 0);
                layout.addView(licenseView);
                ScrollView scrollView = new ScrollView(mainActivity);
                // Making the scroll view focusable lets a D-pad scroll the long text; otherwise,
                // with no focusable children, the panel could not be scrolled from a remote.
                scrollView.setFocusable(true);
                scrollView.setVerticalScrollBarEnabled(true);
                scrollView.addView(layout);
                scrollView.setBackground(mainActivity.panelBackground());
                ViewGroup frame = new FrameLayout(mainActivity);
                // The scroll view's height is fixed at 560 dp, and longer content scrolls inside
                // it.
                frame.addView(scrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mainActivity.dp(560.0f)));
                mainActivity.showOverlay(frame, 820);
                // Focus is requested only after showOverlay has been given the frame.
                scrollView.requestFocus();
                return;
            }
            case 2:
                // The welcome flag is saved before the overlay closes, and the all-files
                // permission check follows straight after.
                mainActivity.prefs.edit().putBoolean("welcomed_sofa", true).apply();
                mainActivity.hideOverlay();
                mainActivity.checkAllFilesPermission();
                return;
            case 3:
                mainActivity.hideOverlay();
                // Clearing updateShowing lets a later update check show the prompt again.
                mainActivity.updateShowing = false;
                // Postpone the next update prompt by 59 minutes
                mainActivity.lastUpdateCheck = SystemClock.elapsedRealtime() + 3540000;
                return;
            case 4:
                // Saving folder_info keeps the folder explanation from showing again.
                mainActivity.prefs.edit().putBoolean("folder_info", true).apply();
                mainActivity.hideOverlay();
                return;
            case 5:
                // On Android 11 and later, all-files access is granted through a settings screen
                // rather than a runtime dialog, so that screen is opened.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Intent findAllFilesIntent = mainActivity.findAllFilesIntent();
                    try {
                        if (findAllFilesIntent == null) {
                            // Turning a missing intent into an exception sends it down the same
                            // fallback path as a failed startActivity.
                            throw new IllegalStateException("no settings screen");
                        }
                        mainActivity.startActivity(findAllFilesIntent);
                        // The flag is set only after startActivity returns without throwing.
                        mainActivity.returnedFromSettings = true;
                    } catch (Exception unused) {
                        // The fallback saves that the device has no all-files switch, clears the
                        // pending-request flag and shows the setup guide in place of the prompt.
                        mainActivity.prefs.edit().putBoolean("no_all_files_switch", true).apply();
                        mainActivity.permissionRequested = false;
                        mainActivity.hideOverlay();
                        mainActivity.showSetupGuide();
                    }
                    return;
                }
                // Before Android 11, read and write storage are asked for through the runtime
                // dialog with request code 1.
                mainActivity.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                return;
            default:
                // Any unlisted action code cancels the permission prompt by clearing
                // permissionRequested and closing the overlay.
                mainActivity.permissionRequested = false;
                mainActivity.hideOverlay();
                return;
        }
    }
}
