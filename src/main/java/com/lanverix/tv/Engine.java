package com.lanverix.tv;

import android.view.Surface;

/** Chamadas JNI para o emulador nativo. */
abstract class Engine {
    static { System.loadLibrary("lanverix"); }

    private static native int start(String core, String rom, String system,
                                    String saves, String sram, String state);
    private static native void stop();
    public static native void save();
    public static native void setSurface(Surface s);
    public static native void setPaused(boolean p);
    public static native float aspect();

    /**
     * Synchronized with stopGame. running is true only when native start returns 0, so stopGame
     * after a failed launch never calls native stop.
     */
    public static synchronized int launch(String core, String rom, String system,
                                          String saves, String sram, String state) {
        int r = start(core, rom, system, saves, sram, state);
        running = r == 0;
        return r;
    }

    public static synchronized void stopGame() {
        // Guard so the several callers (onDestroy, exit task, boot thread) run native stop at most
        // once per successful launch.
        if (!running) return;
        running = false;
        stop();
    }

    private static native void setInput(int player, int mask);
    // analógico: setStick(jogador, lx, ly, rx, ry)
    private static native void setStick(int player, int lx, int ly, int rx, int ry);

    public static volatile boolean running;

    public static volatile int keyInput;                 // teclas do jogador 0
    public static final int[] inputs = new int[4];       // botões de controle, por jogador
    public static volatile boolean useStick;             // n64: direcionais viram analógico

    /** Converte os botões de um controle (e os direcionais extras) na máscara do jogador p. */
    public static void setPlayerInput(int p, int js, int extra) {
        // Only players 0 to 3; inputs has four slots.
        if (p < 0 || p > 3) return;
        int m = 0;
        if ((js & 1) != 0) m |= 1;          // -> B
        if ((js & 2) != 0) m |= 1 << 8;     // -> A
        if ((js & 8) != 0) m |= 1 << 1;     // -> Y
        if ((js & 0x10) != 0) m |= 1 << 9;  // -> X
        if ((js & 0x40) != 0) m |= 1 << 10; // -> L
        if ((js & 0x80) != 0) m |= 1 << 11; // -> R
        if ((js & 0x100) != 0) m |= 1 << 12;// -> L2
        if ((js & 0x200) != 0) m |= 1 << 13;// -> R2
        if ((js & 0x400) != 0) m |= 1 << 2; // select
        if ((js & 0x800) != 0) m |= 1 << 3; // start
        if ((extra & 1) != 0) m |= 1 << 4;  // cima
        if ((extra & 2) != 0) m |= 1 << 5;  // baixo
        if ((extra & 4) != 0) m |= 1 << 6;  // esquerda
        if ((extra & 8) != 0) m |= 1 << 7;  // direita
        // The whole mask is replaced, so released buttons clear too.
        inputs[p] = m;
        applyInput(p);
    }

    public static void applyInput(int p) {
        // Player 0 ORs the key mask from dispatchKeyEvent with its controller mask. Other players
        // use the controller mask only.
        int b = (p == 0) ? (keyInput | inputs[0]) : inputs[p];

        if (!useStick) {
            setInput(p, b);
            return;
        }

        // analógico esquerdo = direcionais
        int lx = (b & (1 << 6)) != 0 ? -32767 : ((b & (1 << 7)) != 0 ? 32767 : 0);
        // Left wins over right and up over down. Deflection is full, ±32767.
        int ly = (b & (1 << 4)) != 0 ? -32767 : ((b & (1 << 5)) != 0 ? 32767 : 0);
        // analógico direito (vertical) = A / X
        int ry = 0;
        if ((b & (1 << 8)) != 0) ry = 32767;
        else if ((b & (1 << 9)) != 0) ry = -32767;
        setStick(p, lx, ly, 0, ry);

        // direcionais e A/X saem dos botões; L vira L2
        int rb = b & ~0x3f0;
        // 0x3f0 clears bits 4-9 (directions, bit 8, bit 9), which already went to the sticks. With
        // L (bit 10), 0x7f0 also clears L and sets bit 12. Example: b = 0x411 gives rb = 0x1001.
        if ((b & (1 << 10)) != 0) rb = (b & ~0x7f0) | (1 << 12);
        setInput(p, rb);
    }
}
