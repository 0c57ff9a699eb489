/*
 * Runs a game session: onCreate builds a black root with a full-screen SurfaceView and a centred
 * message, then hands the intent's system, ROM and title to GameBootTask on a worker thread. Key
 * events are folded into player 0's bitmask and pushed through Engine.applyInput. BACK, MENU and
 * MODE instead toggle a bottom menu strip that pauses the engine. The flags destroyed,
 * engineReady, paused and saving are shared with the boot and exit tasks and decide who stops the
 * engine: onDestroy does, unless saveAndExit already handed that to GameExitTask.
 */
package com.lanverix.tv;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.emulator.Console;
import app.emulator.ConsoleCatalog;
import app.emulator.FocusHighlightListener;
import app.emulator.GameActivityTask;
import app.emulator.GameHost;
import app.emulator.OverlayToggleListener;

import java.io.File;

/** O jogo. */
public class GameActivity extends Activity implements GameHost {

    public FrameLayout rootLayout;
    public SurfaceView surfaceView;
    public TextView messageView;
    public LinearLayout menuLayout;
    public LinearLayout controlsLayout;
    public volatile boolean destroyed;  // onDestroy já passou; a thread de boot checa antes de ligar o engine
    /**
     * Gates the menu, pause, save and stop calls to Engine; this class only reads it, so while it
     * is false BACK simply finishes the activity.
     */
    public boolean engineReady;
    /**
     * True while the in-game menu is open; onResume uses it so coming back to the foreground keeps
     * the engine paused under the menu.
     */
    public boolean paused;
    public boolean saving;  // saída em andamento; onDestroy não para o engine de novo
    public float density;
    public int padState;                                          // teclas do jogador 0

    /**
     * Deletes depth first: listFiles returns null for plain files or missing paths, so those go
     * straight to delete, and failed deletions are ignored.
     */
    public static void deleteRecursively(File f) {
        File[] c = f.listFiles();
        if (c != null) for (File x : c) deleteRecursively(x);
        f.delete();
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        density = getResources().getDisplayMetrics().density;

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(0xFF000000);

        surfaceView = new SurfaceView(this);
        rootLayout.addView(surfaceView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        messageView = createTextView("", 18, 0xFFEEE9DF, true);
        messageView.setGravity(Gravity.CENTER);
        // Added after the surface so the text draws on top of the video; it carries the boot and
        // save messages.
        rootLayout.addView(messageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(rootLayout);

        // Registered before the boot thread starts, so the surface reaches Engine.setSurface as
        // soon as it exists, whenever the core finishes loading.
        surfaceView.getHolder().addCallback(new SurfaceCallback());

        // Boot do engine num worker; o resultado volta via runOnUiThread.
        String system = getIntent().getStringExtra("sys");
        String rom = getIntent().getStringExtra("rom");
        String title = getIntent().getStringExtra("title");
        Console console = ConsoleCatalog.findById(system);
        messageView.setText("Ligando " + (console != null ? console.shortName : "") + "\u2026");

        // GameBootTask checks destroyed before Engine.launch, and stops the engine itself if
        // destroyed is set after a successful launch.
        new Thread(new GameBootTask(this, system, rom, title), "game-boot").start();
    }

    @Override
    public final void onDestroy() {
        // Marca antes de tudo: a thread de boot checa isso antes e depois de ligar o engine.
        destroyed = true;
        PadService.activeGame = null;  // desconecta
        // When saving is set, GameExitTask owns the stop on its worker; Engine.stopGame also
        // returns early once running is false, so a repeated call does nothing.
        if (engineReady && !saving) Engine.stopGame();
        PadService.refresh();
        super.onDestroy();
    }

    public final TextView createTextView(String txt, float sp, int color, boolean bold) {
        TextView v = new TextView(this);
        v.setText(txt);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return v;
    }

    /** Pausa e grava o estado ao sair de primeiro plano. */
    @Override
    public final void onPause() {
        super.onPause();
        // Saving happens only once the engine is ready; paused is left as it is, so onResume can
        // still tell a menu pause from a background one.
        if (engineReady) {
            Engine.setPaused(true);
            Engine.save();  // disco
        }
        // solta as teclas do jogador 0
        padState = 0;
        Engine.keyInput = 0;
        Engine.applyInput(0);
    }

    /** Retoma, mantendo pausado se o menu estiver aberto. */
    @Override
    public final void onResume() {
        super.onResume();
        if (engineReady) Engine.setPaused(paused);
    }

    // ----------------------------------------------------------------- input

    @Override
    public final boolean dispatchKeyEvent(KeyEvent e) {
        int kc = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;

        // BACK / MENU / MODE abrem e fecham o menu; antes do jogo ligar, saem.
        if (kc == KeyEvent.KEYCODE_BACK
                || kc == KeyEvent.KEYCODE_MENU
                || kc == KeyEvent.KEYCODE_BUTTON_MODE) {
            // Filtering repeats means a held BACK toggles the menu only once.
            if (down && e.getRepeatCount() <= 0) {
                if (!engineReady) { finish(); return true; }
                if (controlsLayout != null) {
                    // BACK fecha a ajuda de controles e volta ao menu
                    if (controlsLayout != null) rootLayout.removeView(controlsLayout);
                    controlsLayout = null;
                    return true;
                }
                // The key is consumed on both down and up, so the platform's default BACK handling
                // does not finish the activity while a game runs.
                if (paused) hideMenu(); else showMenu();
            }
            return true;
        }

        // Enquanto o jogo está pausado (menu aberto) as teclas vão pro foco do menu, não
        // pro jogo.
        if (paused || !engineReady) return super.dispatchKeyEvent(e);

        // Each key maps to one bit of the layout Engine.setPlayerInput builds; BUTTON_A sets bit 0
        // and BUTTON_B bit 8, the bits that method labels B and A, and X and Y land on bits 1 and
        // 9.
        int mask;
        switch (kc) {
            case KeyEvent.KEYCODE_DPAD_UP:     mask = 1 << 4; break;
            case KeyEvent.KEYCODE_DPAD_DOWN:   mask = 1 << 5; break;
            case KeyEvent.KEYCODE_DPAD_LEFT:   mask = 1 << 6; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:  mask = 1 << 7; break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:    mask = 1; break;
            case KeyEvent.KEYCODE_BUTTON_B:    mask = 1 << 8; break;
            case KeyEvent.KEYCODE_BUTTON_X:    mask = 1 << 1; break;
            case KeyEvent.KEYCODE_BUTTON_Y:    mask = 1 << 9; break;
            case KeyEvent.KEYCODE_BUTTON_L1:   mask = 1 << 10; break;
            case KeyEvent.KEYCODE_BUTTON_R1:   mask = 1 << 11; break;
            case KeyEvent.KEYCODE_BUTTON_START:  mask = 1 << 3; break;
            case KeyEvent.KEYCODE_BUTTON_SELECT: mask = 1 << 2; break;
            default: return super.dispatchKeyEvent(e);
        }
        // Down sets and up clears only that key's bit, so chords accumulate: UP down gives 16, A
        // down then gives 17, UP up leaves 1.
        padState = down ? (padState | mask) : (padState & ~mask);
        Engine.keyInput = padState;
        Engine.applyInput(0);
        return true;
    }

    // --------------------------------------------------------------- layout

    public final int dp(float v) {
        return Math.round(v * density);
    }

    /**
     * Builds a focusable, clickable pill whose transparent rounded background is handed to
     * FocusHighlightListener together with the view; the 14 dp side margins space the buttons in
     * the strip.
     */
    public final TextView createMenuButton(String label) {
        TextView b = createTextView(label, 17, 0xFFFFFFFF, true);
        b.setPadding(dp(26), dp(12), dp(26), dp(12));
        b.setFocusable(true);
        b.setClickable(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(30));
        bg.setColor(0x00000000);
        b.setBackground(bg);
        b.setOnFocusChangeListener(new FocusHighlightListener(bg, b, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(14), 0, dp(14), 0);
        b.setLayoutParams(lp);
        return b;
    }

    // Menu em jogo: pausa o engine e mostra uma faixa de botões sobre a imagem.
    public final void showMenu() {
        // Without this guard a second call while already paused would stack another panel.
        if (!engineReady || paused) return;
        paused = true;
        Engine.setPaused(true);

        LinearLayout panel = new LinearLayout(this);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(0, dp(60), 0, dp(36));
        GradientDrawable grad = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0xB0300A3A, 0xE0D8197A});
        panel.setBackground(grad);

        TextView btnResume = createMenuButton("\u21A9  Jogar");
        btnResume.setOnClickListener(new OverlayToggleListener(this, 0));
        TextView btnHelp   = createMenuButton("\uD83C\uDFAE  Controles");
        btnHelp.setOnClickListener(new OverlayToggleListener(this, 1));
        TextView btnQuit   = createMenuButton("\u2715  Sair do jogo");
        btnQuit.setOnClickListener(new OverlayToggleListener(this, 2));

        panel.addView(btnResume);
        panel.addView(btnHelp);
        panel.addView(btnQuit);

        rootLayout.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        menuLayout = panel;
        // Focus starts on Jogar so the D-pad and confirm key work at once; while paused,
        // dispatchKeyEvent hands keys to this focus.
        btnResume.requestFocus();
    }

    public final void hideMenu() {
        if (controlsLayout != null) { rootLayout.removeView(controlsLayout); }
        controlsLayout = null;
        if (menuLayout != null) {
            rootLayout.removeView(menuLayout);
            menuLayout = null;
        }
        paused = false;
        Engine.setPaused(false);
    }

    // Ajusta a SurfaceView ao aspecto do jogo; sem tamanho ainda, tenta de novo depois.
    public final void updateSurfaceSize() {
        int rw = rootLayout.getWidth(), rh = rootLayout.getHeight();
        if (rw == 0 || rh == 0) {
            rootLayout.post(new GameActivityTask(this, 1));
            return;
        }
        float aspect = Engine.aspect();
        // Fits width first, then height if too tall: a 1920x1080 root with aspect 4/3 gives sh
        // 1440, above 1080, so sh becomes 1080 and sw round(1080 × 4/3) = 1440.
        int sw = rw, sh = Math.round(rw / aspect);
        if (sh > rh) { sh = rh; sw = Math.round(rh * aspect); }
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(sw, sh, Gravity.CENTER));
    }


    // Encerra o jogo numa thread e mostra o aviso enquanto grava.


    public final void saveAndExit() {
        // Um único encerramento por saída.
        if (saving) return;
        // Set on the UI thread before the worker starts, so onDestroy sees it and leaves the stop
        // to GameExitTask.
        saving = true;
        if (controlsLayout != null) rootLayout.removeView(controlsLayout);
        controlsLayout = null;
        if (menuLayout != null) rootLayout.removeView(menuLayout);
        messageView.setText("Salvando\u2026");
        messageView.setVisibility(View.VISIBLE);
        // The worker runs Engine.stopGame, then PadService.refresh, then posts
        // GameActivityTask(ga, 0) back to the UI thread.
        new Thread(new GameExitTask(this), "game-save").start();
    }
}
