package app.emulator;

import android.os.SystemClock;
import android.view.KeyEvent;

import com.lanverix.tv.PadService;

/** Injeta uma tecla, pressionada ou solta, pelo serviço. */
public final class KeyInjectTask implements Runnable {

    public final PadService service;
    public final boolean pressed;
    public final int keyCode;
    
    public KeyInjectTask(PadService service, boolean pressed, int keyCode) {
        this.service = service;
        this.pressed = pressed;
        this.keyCode = keyCode;
    }

    @Override
    public void run() {
        // Injection failures are swallowed, so the task simply ends.
        try {
            long now = SystemClock.uptimeMillis();
            // sendKeySync blocks and must not run on the main thread.
            service.instrumentation.sendKeySync(new KeyEvent(now, now, pressed ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode, 0));
        } catch (Exception ignored) {
        }
    }
}
