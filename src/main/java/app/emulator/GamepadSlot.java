package app.emulator;

import android.content.Context;

import app.session.WsSession;

public final class GamepadSlot {

    public volatile WsSession binding;
    public volatile String token;

    public final Context context;
    public final int index;
    public final String name;
    public PadReportSender pad;
    public long lastPollTime;
    public long lastReportTime;

    public int pollIndex = -1;
    public int buttons;
    public int hat;
    /**
     * 128 is the neutral stick value that PadReportSender sends.
     */
    public int centerX = 128;
    public int centerY = 128;
    public int deadZone;

    public int rumbleStrong;
    public int rumbleWeak;

    public GamepadSlot(Context context, int index, String name, String token) {
        this.context = context;
        this.index = index;
        this.name = name;
        this.token = token;
    }

    /**
     * Creates the sender once, on first use. It is synchronized because the constructor starts a
     * worker thread, and racing callers would start two. Index 0 becomes sender slot 1.
     */
    public final synchronized PadReportSender getPad() {
        if (pad == null) pad = new PadReportSender(context, index + 1);
        return pad;
    }
}
