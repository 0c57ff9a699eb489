/*
 * Holds one player's pad state received from a phone and routes it to an output sender. onPadEvent
 * stores buttons, hat and stick and stamps both times. It then asks the owning PadService, which
 * context must be, to send this slot's report. getPad creates the PadReportSender on the first
 * call, numbered index + 1, under the object lock, so only one sender and its thread are made.
 */
package app.emulator;

import android.content.Context;
import android.os.SystemClock;

import app.session.WsSession;

import com.lanverix.tv.PadService;

public final class GamepadSlot implements PadEventListener {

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
     * Sticks start at 128, the centre of the 0..255 range.
     */
    public int stickX = 128;
    public int stickY = 128;
    public int deadZone;

    public int rumbleStrong;
    public int rumbleWeak;

    public GamepadSlot(Context context, int index, String name, String token) {
        this.context = context;
        this.index = index;
        this.name = name;
        this.token = token;
    }

    public final synchronized PadReportSender getPad() {
        if (pad == null) pad = new PadReportSender(context, index + 1);
        return pad;
    }

    /**
     * One input message of the phone, on the main thread: buttons (Engine.setPlayerInput's js
     * bits), hat (its extra bits) and the stick, 0..255 with 128 centred.
     */
    @Override
    public void onPadEvent(int buttons, int hat, int x, int y) {
        this.buttons = buttons;
        this.hat = hat;
        stickX = x;
        stickY = y;
        lastPollTime = lastReportTime = SystemClock.uptimeMillis();
        ((PadService) context).sendSlotReport(this);
    }
}
