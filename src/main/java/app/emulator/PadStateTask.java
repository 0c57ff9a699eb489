package app.emulator;

import com.lanverix.tv.PadService;

/** Envia a todos os controles um informe com o bit 32 dos botões ligado ou desligado. */
public final class PadStateTask implements Runnable {

    public final boolean pressed;
    
    public PadStateTask(boolean pressed) {
        this.pressed = pressed;
    }

    @Override
    public void run() {
        for (GamepadSlot slot : PadService.slots()) {
            if (slot != null) {
                // Bit 32 is the only button sent; the hat is cleared and both axes are centred at
                // 128.
                slot.getPad().sendReport(pressed ? 32 : 0, 0, 128, 128);
            }
        }
    }
}
