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
        int action = pressed ? 1 : 0;
        int key = keyCode;
        PadService self = service;
        // Injection failures are swallowed, so the task simply ends.
        try {
            long now = SystemClock.uptimeMillis();
            // action ^ 1 maps pressed to 0 (ACTION_DOWN) and released to 1 (ACTION_UP).
            // sendKeySync blocks and must not run on the main thread.
            self.instrumentation.sendKeySync(new KeyEvent(now, now, action ^ 1, key, 0));
        } catch (Exception ignored) {
        }
    }
}
