/*
 * Builds the TV home screen in code: a sidebar of category rows beside a game grid, with a
 * full-screen overlay above both for dialogs. startScan() runs StorageScanRunnable on its own
 * thread. rebuildSidebar() and selectCategory() redraw rows and grid from library and from the
 * preferences, which hold the chosen category, recent paths, favourite games, pinned consoles and
 * first-run flags. Every dialog goes through showOverlay() and hideOverlay(), which lock focus
 * inside the dialog and then hand it back. A game starts either GameActivity, for systems in
 * CoreDownloader.coresBySystem, or an installed package from retroArchPackages, and PadService is
 * told which.
 */
package com.lanverix.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.emulator.ActionClickListener;
import app.emulator.ActivityHolder;
import app.emulator.Console;
import app.emulator.ConsoleCatalog;
import app.emulator.CoreDownloader;
import app.emulator.FocusChangeListener;
import app.emulator.FocusHighlightListener;
import app.emulator.FocusStyleListener;
import app.emulator.GameCardView;
import app.emulator.GameEntry;
import app.emulator.GameFileUtils;
import app.emulator.GameGridAdapter;
import app.emulator.GamepadSlot;
import app.emulator.GradientBackground;
import app.emulator.HttpRequest;
import app.emulator.InstallClickListener;
import app.emulator.ItemClickListener;
import app.emulator.ItemLongClickListener;
import app.emulator.KeyListener;
import app.emulator.LayoutChangeListener;
import app.emulator.MainActivityTask;
import app.emulator.MenuClickListener;
import app.emulator.MountReceiver;
import app.emulator.PixelIcons;
import app.emulator.RomLongClickListener;
import app.emulator.RoundOutlineProvider;
import app.emulator.SavedPathRunnable;
import app.emulator.SelectionListener;
import app.emulator.SelectorFrame;
import app.emulator.StorageScanRunnable;
import app.emulator.UsbStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** A tela inicial da TV: biblioteca de jogos por categoria, diálogos e a página dos controles. */
public class MainActivity extends Activity {

    /** Pacotes do RetroArch, na ordem em que são procurados. */
    public static final String[] retroArchPackages = {"com.retroarch", "com.retroarch.aarch64", "com.retroarch.ra32"};

    /** Um por core de CoreDownloader.coresBySystem: {core, licença, código-fonte}. */
    public static final String[][] coreSources = {
        {"fceumm", "GPLv2", "github.com/libretro/libretro-fceumm"},
        {"mednafen_supafaust", "GPLv2", "github.com/libretro/supafaust"},
        {"gambatte", "GPLv2", "github.com/libretro/gambatte-libretro"},
        {"gpsp", "GPLv2", "github.com/libretro/gpsp"},
        {"gearsystem", "GPLv3", "github.com/drhelius/Gearsystem"},
        {"stella", "GPLv2", "github.com/stella-emu/stella"},
        {"mednafen_pce_fast", "GPLv2", "github.com/libretro/beetle-pce-fast-libretro"},
        {"mednafen_ngp", "GPLv2", "github.com/libretro/beetle-ngp-libretro"},
        {"pcsx_rearmed", "GPLv2", "github.com/libretro/pcsx_rearmed"},
        {"clownmdemu", "AGPLv3", "github.com/libretro/clownmdemu-libretro"},
        {"mupen64plus_next_gles3", "GPLv2", "github.com/libretro/mupen64plus-libretro-nx"}
    };

    /** Minimum time between two update checks; "later" pushes the next one about an hour away. */
    public static final long UPDATE_INTERVAL = 60000L;

    /**
     * Handler on the main looper; onCreate posts its first-run dialog task through it so the task
     * runs after onCreate returns.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Added to PadService.activities in onCreate and removed in onDestroy, so it is listed only
     * between the two.
     */
    public final ActivityHolder holder = new ActivityHolder(this);
    public final Runnable openFocusedCategory = new SavedPathRunnable(this);
    public SharedPreferences prefs;
    public UsbStorage library = new UsbStorage();
    public GridView gameGrid;
    public GameGridAdapter gridAdapter;
    public GameCardView selectedTile;
    public LinearLayout consoleList;
    public LinearLayout mainLayout;
    public LinearLayout padsPanel;
    public FrameLayout overlay;
    /**
     * The view that had focus when the overlay first opened; hideOverlay() returns focus to it and
     * then clears it.
     */
    public View focusBeforeOverlay;
    /**
     * Category shown in the grid; a first rebuildSidebar() replaces it with the one saved under
     * category in the preferences.
     */
    public String currentCategory = "todos";
    public String focusedCategory;
    public TextView pendriveBadge;
    public TextView retroarchBadge;
    public TextView padsTile;
    public TextView emptyText;
    public MountReceiver mountReceiver;
    /**
     * Starting one interval in the past makes the first onResume check at once: with now at 5000
     * ms, 5000 - (-60000) = 65000, which reaches the 60000 ms interval.
     */
    public long lastUpdateCheck = -UPDATE_INTERVAL;
    /**
     * True while the update dialog is up; onResume starts no check then, and BACK on the overlay
     * clears it.
     */
    public boolean updateShowing;
    /**
     * Checked and cleared by onResume, which then closes the overlay and rescans, so a later
     * resume does not repeat that.
     */
    public boolean returnedFromSettings;
    /**
     * Keeps checkAllFilesPermission() from opening its dialog again until a permission result,
     * BACK or the return from Settings clears it.
     */
    public boolean permissionRequested;
    /**
     * Screen density; dp() multiplies by it, so it must be set before any view is sized.
     */
    public float density;

    /** The first of retroArchPackages that is installed, or null. */
    public static String installedRetroArch(Context context) {
        // The array order decides which package wins when more than one is installed.
        for (String pkg : retroArchPackages) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which moves the loop on to the next name.
                context.getPackageManager().getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Read first, since every dp() call below depends on it.
        density = getResources().getDisplayMetrics().density;
        prefs = getSharedPreferences("sofa_play", MODE_PRIVATE);

        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientBackground(density));
        mainLayout = new LinearLayout(this);
        root.addView(mainLayout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout sidebar = new LinearLayout(this);
        sidebar.setOrientation(LinearLayout.VERTICAL);
        sidebar.setPadding(dp(16), dp(20), dp(8), dp(12));
        LinearLayout brand = new LinearLayout(this);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        brand.addView(createLogo(36), new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView name = createTextView("Sofá Play", 20, 0xFFF1EEF8, true);
        name.setPadding(dp(10), 0, 0, 0);
        brand.addView(name);
        sidebar.addView(brand);
        pendriveBadge = createMonoText("● PROCURANDO JOGOS", 10, 0xFF6D6FA0, true);
        pendriveBadge.setPadding(0, dp(12), 0, dp(2));
        sidebar.addView(pendriveBadge);
        retroarchBadge = createMonoText("", 10, 0xFF6D6FA0, true);
        retroarchBadge.setPadding(0, 0, 0, dp(8));
        sidebar.addView(retroarchBadge);
        consoleList = new LinearLayout(this);
        consoleList.setOrientation(LinearLayout.VERTICAL);
        ScrollView sideScroll = new ScrollView(this);
        sideScroll.addView(consoleList);
        // Zero height with weight 1 gives the scroll all the sidebar height left below the brand
        // and the badges.
        sidebar.addView(sideScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // The sidebar is a fixed 226 dp wide and as tall as the layout, -1 being MATCH_PARENT.
        mainLayout.addView(sidebar, new LinearLayout.LayoutParams(dp(226), -1));

        FrameLayout content = new FrameLayout(this);
        gridAdapter = new GameGridAdapter(this);
        gameGrid = new GridView(this);
        gameGrid.setNumColumns(gridAdapter.columns);
        gameGrid.setHorizontalSpacing(dp(6));
        gameGrid.setVerticalSpacing(dp(6));
        gameGrid.setPadding(dp(16), dp(24), dp(16), dp(24));
        gameGrid.setClipToPadding(false);
        // A transparent selector hides the grid's own highlight; the chosen card is highlighted by
        // setSelectedTile() instead.
        gameGrid.setSelector(new ColorDrawable(0));
        gameGrid.setAdapter(gridAdapter);
        gameGrid.setOnItemClickListener(new ItemClickListener(this));
        gameGrid.setOnItemLongClickListener(new ItemLongClickListener(this));
        gameGrid.setOnItemSelectedListener(new SelectionListener(this));
        gameGrid.setOnKeyListener(new KeyListener(this));
        gameGrid.setOnFocusChangeListener(new FocusChangeListener(this));
        gameGrid.addOnLayoutChangeListener(new LayoutChangeListener(this));
        content.addView(gameGrid, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        emptyText = createTextView("", 16, 0xFFABAEED, false);
        emptyText.setGravity(Gravity.CENTER);
        content.addView(emptyText, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        padsPanel = new LinearLayout(this);
        padsPanel.setOrientation(LinearLayout.VERTICAL);
        padsPanel.setGravity(Gravity.CENTER);
        padsPanel.setVisibility(View.GONE);
        content.addView(padsPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Zero width with weight 1 lets the content fill whatever width the sidebar leaves.
        mainLayout.addView(content, new LinearLayout.LayoutParams(0, -1, 1));

        overlay = new FrameLayout(this);
        overlay.setBackgroundColor(0xCC07061A);
        // Clickable so touches don't pass through to the views under a dialog; not focusable
        // itself, so focus goes to the dialog's buttons.
        overlay.setClickable(true);
        overlay.setFocusable(false);
        overlay.setVisibility(View.GONE);
        // Added after mainLayout so it draws above it.
        root.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);

        mountReceiver = new MountReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file URI, and a filter with no data scheme would not match an
        // intent that has data.
        filter.addDataScheme("file");
        registerReceiver(mountReceiver, filter, RECEIVER_EXPORTED);
        // Registered before the service is started, so it is already in PadService.activities when
        // the service first runs.
        PadService.activities.add(holder);
        startForegroundService(new Intent(this, PadService.class));

        startScan(true, false);
        // Primeira vez: boas-vindas até welcomed_sofa; depois, a checagem do acesso aos arquivos.
        mainHandler.post(new MainActivityTask(this, prefs.getBoolean("welcomed_sofa", false) ? 3 : 2));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back on the home screen: no RetroArch game holds the phones any more.
        if (PadService.externalGame) PadService.launchGame(null, null, false);
        if (returnedFromSettings) {
            returnedFromSettings = false;
            permissionRequested = false;
            // Any dialog left from before Settings is closed, and storage is scanned again without
            // an announcement.
            hideOverlay();
            startScan(false, false);
        }
        long now = SystemClock.elapsedRealtime();
        // No check runs while the update dialog is showing or before UPDATE_INTERVAL has passed; a
        // resume 30000 ms after a check does nothing.
        if (!updateShowing && now - lastUpdateCheck >= UPDATE_INTERVAL) {
            lastUpdateCheck = now;
            // The check runs on its own thread, off the main thread.
            new Thread(new MainActivityTask(this, 4), "update-check").start();
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the two registrations made in onCreate.
        unregisterReceiver(mountReceiver);
        PadService.activities.remove(holder);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The results are not read: whatever the user chose, the flag is cleared, the dialog is
        // closed and storage is scanned again.
        permissionRequested = false;
        hideOverlay();
        startScan(false, false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // VOLTAR fecha o diálogo aberto.
        if (overlay.getVisibility() == View.VISIBLE && e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The dialog closes on key-up, but the key-down is consumed too, so no BACK reaches
            // the views under the dialog.
            if (e.getAction() == KeyEvent.ACTION_UP) {
                updateShowing = false;
                permissionRequested = false;
                hideOverlay();
            }
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    // ---------------------------------------------------------------- library

    public void startScan(boolean first, boolean announce) {
        // The runnable's constructor takes announce before first, the reverse of this method's
        // order.
        new Thread(new StorageScanRunnable(this, announce, first), "scan").start();
    }

    /** Rows: todos, favoritos, recentes, the consoles with games (pinned first), the phone page, the menu. */
    public void rebuildSidebar(boolean first) {
        // Read before the rows are removed, since removing them drops the focus.
        boolean hadFocus = consoleList.hasFocus();
        consoleList.removeAllViews();
        addCategoryRow("todos", "Todos os jogos", String.valueOf(library.totalCount()));
        addCategoryRow("favoritos", "Favoritos", String.valueOf(entriesFor("favoritos").size()));
        addCategoryRow("recentes", "Recentes", String.valueOf(entriesFor("recentes").size()));
        List<String> pinned = loadFavoriteConsoles();
        // Pass 0 adds pinned consoles with a star and pass 1 adds the rest, each in catalog order,
        // skipping consoles with no games; with catalog A, B, C and B pinned, the rows come out B,
        // A, C.
        for (int pass = 0; pass < 2; pass++) {
            for (Console c : ConsoleCatalog.consoles) {
                int count = library.countFor(c.id);
                if (count == 0 || pinned.contains(c.id) != (pass == 0)) continue;
                addCategoryRow(c.id, (pass == 0 ? "★ " : "") + c.name, String.valueOf(count))
                        .setOnLongClickListener(new RomLongClickListener(this, c.id));
            }
        }
        // Child 2 of a row's content is the count text, after the icon and the title, so the pads
        // count can be updated in place.
        padsTile = (TextView) addCategoryRow("__pads", "Celular como controle", "QR").content.getChildAt(2);
        updatePadCount();
        addButton(consoleList, "☆  Consoles favoritos", new MenuClickListener(this, 0));
        addButton(consoleList, "ⓘ  Sobre", new MenuClickListener(this, 1));
        // A first build restores the saved category; later builds keep the current one.
        String category = first ? prefs.getString("category", "todos") : currentCategory;
        if (consoleList.findViewWithTag(category) == null) category = "todos";
        selectCategory(category);
        // Focus moves only on a first build or when the sidebar held it, so a rebuild while the
        // grid has focus does not take focus away.
        if (first || hadFocus) consoleList.findViewWithTag(category).requestFocus();
    }

    public SelectorFrame addCategoryRow(String category, String name, String count) {
        SelectorFrame row = new SelectorFrame(this);
        // The tag is the row's category; rebuildSidebar(), selectCategory() and hideOverlay() find
        // and compare rows by it.
        row.setTag(category);
        row.content.setGravity(Gravity.CENTER_VERTICAL);
        row.content.setPadding(dp(10), 0, dp(10), 0);
        // The pads row uses the icon named celular; every other row uses an icon named after its
        // category.
        String iconName = "__pads".equals(category) ? "celular" : category;
        ImageView icon = new ImageView(this);
        icon.setImageBitmap(PixelIcons.renderBitmap(iconName, PixelIcons.computeScale(dp(26), dp(26), iconName)));
        row.content.addView(icon, new LinearLayout.LayoutParams(dp(26), dp(26)));
        TextView title = createTextView(name, 14, 0xFFF1EEF8, true);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(dp(10), 0, dp(6), 0);
        row.content.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        row.content.addView(createMonoText(count, 11, 0xFF36E2FF, true));
        row.setOnClickListener(new ActionClickListener(this, category, 0));
        row.setOnFocusChangeListener(new FocusStyleListener(row, density, new FocusHighlightListener(this, category, 1)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(44));
        lp.topMargin = dp(4);
        consoleList.addView(row, lp);
        return row;
    }

    public List<GameEntry> entriesFor(String category) {
        List<GameEntry> list = new ArrayList<>();
        if ("recentes".equals(category)) {
            for (String path : prefs.getString("recent", "").split("\n")) {
                GameEntry e = library.findByPath(path);
                if (e != null) list.add(e);
            }
            return list;
        }
        Set<String> favorites = loadFavorites();
        boolean all = "todos".equals(category), favs = "favoritos".equals(category);
        for (Console c : ConsoleCatalog.consoles) {
            List<GameEntry> games = (List<GameEntry>) library.entriesByPlatform.get(c.id);
            if (games == null || !(all || favs || c.id.equals(category))) continue;
            for (GameEntry e : games) if (!favs || favorites.contains(e.file.getAbsolutePath())) list.add(e);
        }
        return list;
    }

    public void selectCategory(String category) {
        currentCategory = category;
        // Saved so the next first build of the sidebar opens on it.
        prefs.edit().putString("category", category).apply();
        for (int i = 0; i < consoleList.getChildCount(); i++) {
            View row = consoleList.getChildAt(i);
            // Rows without a tag, the menu buttons, stay opaque; category rows dim to 0.62 unless
            // they are the selected one.
            row.setAlpha(row.getTag() == null || category.equals(row.getTag()) ? 1f : 0.62f);
        }
        // The pads category swaps the grid for the phone page and skips the grid update.
        boolean pads = "__pads".equals(category);
        padsPanel.setVisibility(pads ? View.VISIBLE : View.GONE);
        gameGrid.setVisibility(pads ? View.GONE : View.VISIBLE);
        if (pads) {
            emptyText.setVisibility(View.GONE);
            showPads();
            return;
        }
        // Items and favourites are set before the tile size is updated and the adapter is
        // notified, so both steps see the new list.
        gridAdapter.items = entriesFor(category);
        gridAdapter.favoritePaths = loadFavorites();
        gridAdapter.updateTileSize();
        gridAdapter.notifyDataSetChanged();
        emptyText.setText("favoritos".equals(category)
                ? "Nenhum favorito ainda.\nAperte Y num jogo para favoritar."
                : "Nenhum jogo aqui ainda.\nColoque jogos no pendrive ou envie pelo celular.");
        emptyText.setVisibility(gridAdapter.items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** The phone page: the join QR, its address and the connected pads. */
    public void showPads() {
        // Rebuilt from scratch on each call, so it can be called again whenever the pads change.
        padsPanel.removeAllViews();
        padsPanel.addView(createTextView("Use o celular como controle", 24, 0xFFF1EEF8, true));
        TextView hint = createTextView("Escaneie com a câmera do celular, na mesma rede Wi-Fi. Até 4 jogadores.", 14, 0xFFABAEED, false);
        hint.setPadding(0, dp(6), 0, dp(14));
        padsPanel.addView(hint);
        String url = PadService.getJoinUrl();
        ImageView qr = new ImageView(this);
        qr.setImageBitmap(GameFileUtils.renderQrBitmap(url, dp(200)));
        qr.setBackgroundColor(0xFFFFFFFF);
        qr.setPadding(dp(10), dp(10), dp(10), dp(10));
        padsPanel.addView(qr, new LinearLayout.LayoutParams(dp(220), dp(220)));
        TextView address = createMonoText(url, 14, 0xFF36E2FF, true);
        address.setPadding(0, dp(10), 0, dp(10));
        padsPanel.addView(address);
        // Empty slots are skipped; a slot with no binding is listed as reconnecting.
        for (GamepadSlot slot : PadService.slots()) {
            if (slot == null) continue;
            boolean on = slot.binding != null;
            padsPanel.addView(createTextView("\uD83C\uDFAE  " + slot.name + (on ? "  ·  conectado" : "  ·  reconectando…"),
                    15, on ? 0xFFC9FF43 : 0xFFABAEED, true));
        }
        if (PadService.pendingLabel != null) padsPanel.addView(createTextView(PadService.pendingLabel, 14, 0xFFFF5F54, true));
    }

    public void updatePadCount() {
        if (padsTile == null) return;
        int n = PadService.padCount();
        // Shows QR while no pad is connected and otherwise the count out of four; for example, 2
        // pads give 2/4.
        padsTile.setText(n == 0 ? "QR" : n + "/4");
        padsTile.setTextColor(n == 0 ? 0xFF36E2FF : 0xFFC9FF43);
    }

    public void setSelectedTile(View view) {
        GameCardView card = view instanceof GameCardView ? (GameCardView) view : null;
        // The old card is cleared only when it differs from the new one, so reselecting the same
        // card keeps it highlighted.
        if (selectedTile != null && selectedTile != card) selectedTile.setHighlighted(false);
        selectedTile = card;
        if (card != null) card.setHighlighted(true);
    }

    public void launchGame(GameEntry entry) {
        if (entry == null) return;
        String path = entry.file.getAbsolutePath();
        // The path moves to the front of the recent list, with no duplicates or blank entries, and
        // the list keeps at most 20; with a then b stored and b launched, the list becomes b, a.
        List<String> recent = new ArrayList<>(Arrays.asList(prefs.getString("recent", "").split("\n")));
        recent.remove(path);
        recent.remove("");
        recent.add(0, path);
        prefs.edit().putString("recent", TextUtils.join("\n", recent.subList(0, Math.min(20, recent.size())))).apply();
        // Rebuilt so the Recentes count and list reflect this launch.
        rebuildSidebar(false);
        Console console = entry.platform;
        // Systems with a downloadable core run in GameActivity; any other console needs one of
        // retroArchPackages.
        if (CoreDownloader.coresBySystem.containsKey(console.id)) {
            startActivity(new Intent(this, GameActivity.class).putExtra("sys", console.id)
                    .putExtra("rom", path).putExtra("title", entry.title));
            return;
        }
        // Arcade roda no RetroArch instalado, com o core e a configuração que o PadTask 0 ajusta.
        String pkg = installedRetroArch(this);
        if (pkg == null) {
            showToast("Para jogar " + console.shortName + ", instale o RetroArch na TV.");
            return;
        }
        // Starts that package's game activity by class name with the ROM path, a core library path
        // built from console.core under the package's data folder, and a config file path;
        // NEW_TASK puts it in its own task.
        startActivity(new Intent(Intent.ACTION_MAIN)
                .setClassName(pkg, "com.retroarch.browser.retroactivity.RetroActivityFuture")
                .putExtra("ROM", path)
                .putExtra("LIBRETRO", "/data/data/" + pkg + "/cores/" + console.core + "_libretro_android.so")
                .putExtra("CONFIGFILE", "/storage/emulated/0/Android/data/" + pkg + "/files/retroarch.cfg")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // PadService is told the console, the title and that the game runs outside this app;
        // onResume tells it the game ended when this screen comes back.
        PadService.launchGame(console.id, entry.title, true);
    }

    // ------------------------------------------------------------- favourites

    public Set<String> loadFavorites() {
        // Copied, because callers must not change the set that getStringSet returns.
        return new HashSet<>(prefs.getStringSet("favorites", Collections.emptySet()));
    }

    public List<String> loadFavoriteConsoles() {
        return new ArrayList<>(prefs.getStringSet("favorite_consoles", Collections.emptySet()));
    }

    public void toggleFavorite(GameEntry entry) {
        Set<String> favorites = loadFavorites();
        String path = entry.file.getAbsolutePath();
        // add() returns false for a path already present, which then removes it, so each call
        // flips the state.
        boolean added = favorites.add(path);
        if (!added) favorites.remove(path);
        prefs.edit().putStringSet("favorites", favorites).apply();
        showToast(added ? "★  " + entry.title + " nos favoritos" : entry.title + " saiu dos favoritos");
        rebuildSidebar(false);
    }

    public void togglePinned(String id) {
        Set<String> pinned = new HashSet<>(loadFavoriteConsoles());
        boolean added = pinned.add(id);
        if (!added) pinned.remove(id);
        prefs.edit().putStringSet("favorite_consoles", pinned).apply();
        // An unknown id is shown as it is in the toast.
        Console console = ConsoleCatalog.findById(id);
        showToast((added ? "No topo: " : "Fora do topo: ") + (console != null ? console.name : id));
        rebuildSidebar(false);
    }

    // ------------------------------------------------------------- storage access

    /** The all-files access screen for this app, or the general one, or null when the TV has neither. */
    public Intent findAllFilesIntent() {
        // Below API 30 there is no all-files access setting, so the method returns null.
        if (Build.VERSION.SDK_INT < 30) return null;
        Intent own = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName()));
        // The per-app screen is preferred, since it opens straight on this package.
        if (own.resolveActivity(getPackageManager()) != null) return own;
        Intent general = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
        return general.resolveActivity(getPackageManager()) != null ? general : null;
    }

    public void checkAllFilesPermission() {
        // Nothing to do when access is held, or when the dialog was already opened and not yet
        // answered.
        if (UsbStorage.hasStorageAccess(this) || permissionRequested) return;
        // From API 30, a TV with no all-files switch, whether remembered in no_all_files_switch or
        // found now, gets the folder guide instead, shown until folder_info is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (prefs.getBoolean("no_all_files_switch", false) || findAllFilesIntent() == null)) {
            if (!prefs.getBoolean("folder_info", false)) showSetupGuide();
            return;
        }
        permissionRequested = true;
        LinearLayout box = dialogBox();
        box.addView(createTextView("Permita o acesso aos arquivos", 24, 0xFFF1EEF8, true));
        addParagraph(box, "Assim o Sofá Play acha os jogos em qualquer pasta do pendrive. Na próxima tela, ative o acesso a todos os arquivos e volte.");
        SelectorFrame allow = addButton(box, "Permitir", new MenuClickListener(this, 5));
        addButton(box, "Agora não", new MenuClickListener(this, 6));
        showOverlay(box, 620);
        // Focus is requested after showOverlay(), once the dialog is in the visible overlay.
        allow.requestFocus();
    }

    /** Where the games go when the TV gives no access to every folder: the app's folder. */
    public void showSetupGuide() {
        File[] dirs = getExternalFilesDirs(null);
        // Prefers the app folder of a second storage when there is one, and otherwise uses the
        // first.
        File appDir = dirs.length > 1 && dirs[1] != null ? dirs[1] : dirs[0];
        LinearLayout box = dialogBox();
        box.addView(createTextView("Onde colocar os jogos", 24, 0xFFF1EEF8, true));
        addParagraph(box, "Esta TV não deixa o Sofá Play abrir qualquer pasta. Copie os jogos para a pasta do Sofá Play, uma pasta por console:");
        TextView folder = createMonoText(new File(appDir, "roms").getPath() + "/<console>", 13, 0xFF36E2FF, true);
        folder.setPadding(0, dp(10), 0, dp(4));
        box.addView(folder);
        box.addView(createStepRow("1", "Use o nome do console", "Por exemplo roms/nes, roms/snes, roms/megadrive, roms/psx."));
        box.addView(createStepRow("2", "Ou envie pelo celular", "Escaneie o QR code em \"Celular como controle\"."));
        SelectorFrame ok = addButton(box, "Entendi", new MenuClickListener(this, 4));
        showOverlay(box, 680);
        ok.requestFocus();
    }

    // ------------------------------------------------------------- dialogs

    public void showOverlay(View view, int widthDp) {
        // Focus is saved only when no dialog is up, so replacing one dialog with another still
        // returns to the view focused before the first dialog.
        if (overlay.getVisibility() != View.VISIBLE) focusBeforeOverlay = getWindow().getDecorView().findFocus();
        overlay.removeAllViews();
        overlay.addView(view, new FrameLayout.LayoutParams(dp(widthDp), WRAP_CONTENT, Gravity.CENTER));
        overlay.setVisibility(View.VISIBLE);
        // Blocking the main layout's descendants keeps D-pad focus inside the dialog.
        mainLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    public void hideOverlay() {
        overlay.removeAllViews();
        overlay.setVisibility(View.GONE);
        mainLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // The saved view may have been removed by a sidebar rebuild in the meantime; the current
        // category's row is used then.
        View back = focusBeforeOverlay != null && focusBeforeOverlay.isAttachedToWindow()
                ? focusBeforeOverlay : consoleList.findViewWithTag(currentCategory);
        focusBeforeOverlay = null;
        if (back != null) back.requestFocus();
    }

    /**
     * labels and runnables are parallel lists: button i runs runnables.get(i).
     */
    public void showOptionsDialog(String title, String subtitle, List labels, List runnables) {
        LinearLayout box = dialogBox();
        box.addView(createTextView(title, 22, 0xFFF1EEF8, true));
        TextView sub = createMonoText(subtitle, 11, 0xFFABAEED, false);
        sub.setPadding(0, dp(4), 0, dp(8));
        box.addView(sub);
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < labels.size(); i++) {
            addButton(rows, (String) labels.get(i), new ActionClickListener(this, runnables.get(i), 1));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        // The list takes 56 dp per option up to 336 dp, so 3 options take 168 dp and more than 6
        // scroll.
        box.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, dp(Math.min(labels.size() * 56, 336))));
        showOverlay(box, 560);
        rows.getChildAt(0).requestFocus();
    }

    /** Another open dialog (welcome, storage access, guide, About) stays; the update waits for a later check. */
    public void showUpdateDialog(HttpRequest update, int mode) {
        // Returns before setting updateShowing, so onResume keeps running its interval checks.
        if (overlay.getVisibility() == View.VISIBLE) return;
        updateShowing = true;
        LinearLayout box = dialogBox();
        box.addView(createMonoText("ATUALIZAÇÃO DISPONÍVEL", 11, 0xFFC9FF43, true));
        // update.method is shown after the app name in the title, and update.path is shown as the
        // notes.
        box.addView(createTextView("Sofá Play " + update.method, 24, 0xFFF1EEF8, true));
        TextView notes = createTextView(String.valueOf(update.path), 14, 0xFFABAEED, false);
        notes.setPadding(0, dp(8), 0, dp(6));
        box.addView(notes);
        SelectorFrame install = addButton(box, "Instalar agora", null);
        // The listener takes the button's label view and the notes view along with the update.
        install.setOnClickListener(new InstallClickListener((TextView) install.content.getChildAt(0), notes, this, install, update));
        addButton(box, "Depois", new MenuClickListener(this, 3));
        showOverlay(box, 560);
        install.requestFocus();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // ------------------------------------------------------------- views

    public int dp(float v) {
        // Rounds to the nearest pixel; at density 1.5, dp(26) is 39.
        return Math.round(v * density);
    }

    public TextView createTextView(String txt, float sp, int color, boolean bold) {
        TextView v = new TextView(this);
        v.setText(txt);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return v;
    }

    public TextView createMonoText(String txt, float sp, int color, boolean bold) {
        TextView v = createTextView(txt, sp, color, bold);
        // The monospace face replaces the sans-serif one set by createTextView.
        v.setTypeface(Typeface.create(Typeface.MONOSPACE, bold ? Typeface.BOLD : Typeface.NORMAL));
        return v;
    }

    /** The launcher icon, its corners rounded. */
    public ImageView createLogo(int sizeDp) {
        ImageView logo = new ImageView(this);
        logo.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setOutlineProvider(new RoundOutlineProvider(this, sizeDp));
        logo.setClipToOutline(true);
        return logo;
    }

    public LinearLayout createStepRow(String number, String title, String text) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, dp(12), 0, 0);
        TextView badge = createMonoText(number, 15, 0xFF07061A, true);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(0xFFC9FF43);
        badge.setBackground(dot);
        row.addView(badge, new LinearLayout.LayoutParams(dp(30), dp(30)));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(14), 0, 0, 0);
        column.addView(createTextView(title, 16, 0xFFF1EEF8, true));
        column.addView(createTextView(text, 13, 0xFFABAEED, false));
        row.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    public void addSectionTitle(LinearLayout layout, String title) {
        TextView t = createMonoText(title, 11, 0xFFC9FF43, true);
        t.setLetterSpacing(0.2f);
        t.setPadding(0, dp(18), 0, dp(4));
        layout.addView(t);
    }

    public void addParagraph(LinearLayout layout, String text) {
        TextView t = createTextView(text, 13, 0xFFD6D4E6, false);
        t.setLineSpacing(0, 1.15f);
        t.setPadding(0, dp(4), 0, dp(4));
        layout.addView(t);
    }

    public SelectorFrame addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        SelectorFrame button = new SelectorFrame(this);
        button.content.setGravity(Gravity.CENTER_VERTICAL);
        button.content.setPadding(dp(16), 0, dp(16), 0);
        button.content.addView(createTextView(text, 15, 0xFFF1EEF8, true));
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        lp.topMargin = dp(8);
        parent.addView(button, lp);
        return button;
    }

    public LinearLayout dialogBox() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(30), dp(24), dp(30), dp(24));
        box.setBackground(cardBackground());
        return box;
    }

    public GradientDrawable cardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        bg.setColor(0xFF1B1452);
        // The stroke is never thinner than one pixel, even when dp(1) rounds to 0.
        bg.setStroke(Math.max(1, dp(1)), 0x40ABAEED);
        return bg;
    }

    public GradientDrawable panelBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        bg.setColor(0xFA120C3C);
        bg.setStroke(Math.max(1, dp(1)), 0x4036E2FF);
        return bg;
    }
}
